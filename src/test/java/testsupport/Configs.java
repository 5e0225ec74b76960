package testsupport;

/** Configs for the tests: one d2 group per format, each item's ad data keyed by its pos id. */
public final class Configs {

    /** A d2 ad with a video, a cover and a download. */
    public static String ad(String id) {
        return "{\"id\":\"" + id + "\",\"title\":\"Title " + id + "\",\"description\":\"About " + id + "\","
                + "\"videoUrl\":\"http://127.0.0.1:1/" + id + ".mp4\",\"rewardTime\":15,\"skipTime\":5,"
                + "\"downloadUrl\":\"http://127.0.0.1:1/" + id + ".apk\",\"packageName\":\"com.example." + id + "\"}";
    }

    static String group(String type, String posId) {
        return "{\"type\":\"" + type + "\",\"items\":[{\"sourceId\":\"d2\",\"posId\":\"" + posId
                + "\",\"weight\":1,\"ecpm\":10}]}";
    }

    /** Placements splash, banner, native, reward, list and feed, each with one d2 item. */
    public static String all() {
        return "{\"sourceMap\":{\"d2\":{}},\"timeout\":3000,\"groups\":{"
                + "\"splash\":" + group("splash", "ps") + ",\"banner\":" + group("banner", "pb") + ","
                + "\"native\":" + group("native", "pn") + ",\"reward\":" + group("reward", "pr") + ","
                + "\"list\":" + group("list", "pl") + ",\"feed\":" + group("feed", "pf") + "},"
                + "\"adDataMap\":{\"ps\":[" + ad("s1") + "],\"pb\":[" + ad("b1") + "," + ad("b2") + "],"
                + "\"pn\":[" + ad("n1") + "],\"pr\":[" + ad("r1") + "],"
                + "\"pl\":[" + ad("l1") + "," + ad("l2") + "," + ad("l3") + "],\"pf\":[" + ad("f1") + "]}}";
    }
}
