package sdk.util;

public class Checks {

    /** Throws IllegalArgumentException with the message when the value is null. */
    public static void check(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
