/*
 * Robolectric tests of SDK start-up and of the close watcher. Start-up must refuse to run and
 * register no loader until a config has been stored. The watcher's dialog requests are counted on
 * GDTAdSdk.manager, and the other two tests compare that count after destroying activities.
 */
package ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;
import com.qq.e.comm.managers.GDTAdSdk;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import testsupport.Configs;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /**
     * A distinct class whose name is not on the ignore list.
     */
    public static class Other extends Activity {
    }

    @Test
    public void startsOnStoredConfigOnly() {
        TestSupport.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No stored config yet, so initialize reports false.
        assertFalse(TestSupport.initialize(activity, TestSupport.options()));
        int[] code = {0};
        AdManager.getInstance().showRewardAd(activity, "reward", false, (AdManager.RewardAdCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {AdManager.RewardAdCallback.class}, (p, m, a) -> {
                    if (m.getName().equals("onError")) {
                        code[0] = (Integer) a[1];
                    }
                    return null;
                }));
        TestSupport.idleUntil(() -> code[0] != 0);
        assertEquals(-10000, code[0]);
        assertTrue(AdManager.getInstance().loaders.isEmpty());

        TestSupport.store(activity, Configs.all(), null);
        assertTrue(TestSupport.initialize(activity, TestSupport.options()));
        assertTrue(AdManager.getInstance().loaders.containsKey("d2"));
    }

    @Test
    public void closeWatcherAsksForDialogOnListedActivities() {
        // Prepends an ignoreList naming the plain Activity class to the config object.
        TestSupport.started(Configs.all().replaceFirst("\\{", "{\"ignoreList\":[\"" + Activity.class.getName() + "\"],"), null);
        Robolectric.buildActivity(Other.class).setup().destroy();
        assertEquals(0, GDTAdSdk.manager.dialogRequests);
        Robolectric.buildActivity(Activity.class).setup().destroy();
        // Only destroying the listed class asks for the dialog.
        assertEquals(1, GDTAdSdk.manager.dialogRequests);
    }

    @Test
    public void clickOnBlockListedSourceWatchesItsActivity() {
        TestSupport.reset();
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        // Block-lists the d2 source before starting up.
        TestSupport.store(host.get(), Configs.all().replaceFirst("\\{", "{\"blockList\":[\"d2\"],"), null);
        assertTrue(TestSupport.initialize(host.get(), TestSupport.options()));
        FrameLayout box = new FrameLayout(host.get());
        // No callback is passed; the test watches the box instead.
        AdManager.getInstance().showSimpleNativeAd(host.get(), "native", box, 1, null);
        TestSupport.idleUntil(() -> box.getChildCount() > 0);
        // Clicks the rendered ad, then destroys the host; that destruction is expected to make one
        // dialog request.
        box.getChildAt(0).performClick();
        host.destroy();
        assertEquals(1, GDTAdSdk.manager.dialogRequests);
    }
}
