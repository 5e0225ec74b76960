package sdk.constants;

/** The ad types a config group gives, also the scene of each report. */
public class AdTypes {
    public static final String splash = "splash";
    public static final String banner = "banner";
    public static final String nativeAd = "native";
    public static final String reward = "reward";
    public static final String feed = "feed";
    public static final String adViewList = "list";
}
