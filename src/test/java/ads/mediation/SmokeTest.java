package ads.mediation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.ads.AdConfigManager;
import com.google.gson.Gson;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import sdk.model.AdGroup;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String json = "{\"groups\":{\"r1\":{\"type\":\"reward\",\"items\":[{\"sourceId\":\"d2\",\"posId\":\"p1\",\"weight\":1}]}},"
                + "\"sourceMap\":{\"d2\":{}},\"timeout\":3000,"
                + "\"adDataMap\":{\"p1\":[{\"id\":\"a1\",\"title\":\"T\",\"videoUrl\":\"http://localhost/v.mp4\"}]}}";
        AdConfigManager.getInstance().saveConfigToCache(activity.getApplicationContext(), "app1", "", new Gson().fromJson(json, AdGroup.class));
        final boolean[] ok = new boolean[2];
        AlertOptions options = new AlertOptions.Builder().withTitle("app1").build();
        AdManager.getInstance().initialize(activity, options, new AdManager.InitCallback() {
            public void onSuccess() { ok[0] = true; }
            public void onFailure() { ok[1] = true; }
        });
        long end = System.currentTimeMillis() + 5000;
        while (!ok[0] && !ok[1] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(ok[0]);
        assertTrue(AdManager.getInstance().loaders.containsKey("d2"));
    }
}
