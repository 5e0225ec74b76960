package sdk.util;

/**
 * The SDK's hidden strings pass through here. Both calls hand back what they are given.
 */
public class Strings {

    public static String get(String value) {
        return value;
    }

    public static String decode(String value) {
        return value;
    }
}
