/*
 * Host screen that caches a config read from example/config.json, starts the mediation SDK and,
 * once the SDK reports success, runs one ad job named by the intent. The config is cached before
 * initialize so the SDK can start from it. The job runs only from onSuccess, so a failed start
 * prints one line and nothing more. Every SDK callback is a dynamic proxy built by callback, which
 * prints each call through print and renders any list of ads it receives into the vertical
 * container.
 */
import ads.mediation.AdManager;
import ads.mediation.AlertOptions;
import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import app.ads.AdConfigManager;
import app.model.ExtraConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import sdk.model.AdGroup;

/**
 * An app screen hosting the SDK: it stores the example's config (example/config.json, its files
 * served at the intent's "base" address), starts the SDK and runs the job its intent names
 * (splash, banner, native, reward, list, feed), printing each callback it gets, one line each.
 */
public class ExampleActivity extends Activity {

    public static final String APP_ID = "example-app";
    /**
     * Vertical layout that banner, native, list and feed ads are drawn into; it is the whole
     * content view.
     */
    public LinearLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        setContentView(container);
        // Read here, before initialize, because the job runs later inside the init callback.
        final String job = getIntent().getStringExtra("job");
        // storeConfig runs first so the config is already cached when the SDK starts.
        storeConfig(getIntent().getStringExtra("base"));
        AdManager.getInstance().initialize(this, new AlertOptions.Builder().withTitle(APP_ID).build(),
                new AdManager.InitCallback() {
                    public void onSuccess() {
                        print("initialize", "onSuccess", null);
                        run(job);
                    }

                    public void onFailure() {
                        print("initialize", "onFailure", null);
                    }
                });
    }

    /** A host keeps a config to start from: here the example's file, its addresses pointed at base. */
    public void storeConfig(String base) {
        try {
            String text = new String(Files.readAllBytes(Paths.get("example/config.json")), StandardCharsets.UTF_8);
            JsonObject json = JsonParser.parseString(text.replace("${base}", base)).getAsJsonObject();
            Gson gson = new Gson();
            // The "config" member is cached as the ad group for APP_ID and "extra" as the extra
            // config; Gson gives null for a missing member.
            AdConfigManager.getInstance().saveConfigToCache(this, APP_ID, "", gson.fromJson(json.get("config"), AdGroup.class));
            AdConfigManager.getInstance().saveExtraConfigToCache(this, gson.fromJson(json.get("extra"), ExtraConfig.class));
        } catch (java.io.IOException e) {
            // A missing or unreadable file ends onCreate with an exception instead of starting the
            // SDK without a config.
            throw new IllegalStateException(e);
        }
    }

    public void run(String job) {
        AdManager ads = AdManager.getInstance();
        // A null job throws NullPointerException from the string switch, and any name outside the
        // six cases throws IllegalArgumentException, both inside the init callback.
        switch (job) {
            case "splash":
                ads.showSplashAd(this, "splash", 3f, callback(AdManager.SplashAdCallback.class));
                break;
            case "banner":
                ads.showBannerAd(this, "banner", container, 320, 100, callback(AdManager.BannerAdCallback.class));
                break;
            case "native":
                ads.showSimpleNativeAd(this, "native", container, 2, callback(AdManager.SimpleAdCallback.class));
                break;
            case "reward":
                ads.showRewardAd(this, "reward", false, callback(AdManager.RewardAdCallback.class));
                break;
            case "list":
                ads.loadAdBatch(this, "list", 3f, 2, callback(AdManager.AdListCallback.class));
                break;
            case "feed":
                ads.loadFeedAds(this, "feed", 1, callback(AdManager.FeedAdCallback.class));
                break;
            default:
                throw new IllegalArgumentException("unknown job " + job);
        }
    }

    /** A callback of the given type that prints each call; the ads of a list or feed are rendered. */
    public <T> T callback(final Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Calls such as toString or hashCode are answered by the activity itself and are not
            // printed.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            print(type.getSimpleName(), method.getName(), args);
            // Only a List first argument triggers rendering; each element is drawn as an AdView if
            // it is one, otherwise it is cast to FeedAd, and both draw into container.
            if (args != null && args[0] instanceof List) {
                for (Object ad : (List<?>) args[0]) {
                    if (ad instanceof AdManager.AdView) {
                        ((AdManager.AdView) ad).render(container);
                    } else {
                        ((AdManager.FeedAd) ad).render(container);
                    }
                }
            }
            // The proxy answers every printed call with null.
            return null;
        }));
    }

    public static void print(String from, String call, Object[] args) {
        StringBuilder line = new StringBuilder("[example] " + from + "." + call + "(");
        for (int i = 0; args != null && i < args.length; i++) {
            Object arg = args[i];
            // A list prints as its size, e.g. "2 ads"; null, strings and numbers print as they
            // are; anything else prints its simple class name. So print("RewardAdCallback",
            // "onReward", {"r1", "coin"}) prints "[example] RewardAdCallback.onReward(r1, coin)".
            line.append(i > 0 ? ", " : "").append(arg instanceof List ? ((List<?>) arg).size() + " ads"
                    : arg == null || arg instanceof String || arg instanceof Number ? arg : arg.getClass().getSimpleName());
        }
        System.out.println(line.append(")"));
    }
}
