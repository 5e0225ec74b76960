package sdk.constants;

/** Ad source names as the config's source map gives them. */
public class SourceNames {
    /** The SDK's own ads, whose data comes in the config. */
    public static final String d2 = "d2";
    /** Sources whose error 6000 carries the network's own code after "：" in its message. */
    public static final String codeInMessagePrefix = "gdt";
}
