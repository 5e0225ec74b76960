/*
 * Robolectric tests of each ad format on the d2 source: splash, banner, simple native, reward,
 * batch list and feed. Each test starts an activity on Configs.all() or a variant, records
 * callbacks with Rec, then advances the main looper with idle or later and checks the views the ad
 * left and the exact callback sequence. The helpers build extra config items and look for text in
 * view trees.
 */
package ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.idle;
import static testsupport.TestSupport.started;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.mob.adsdk.activity.RewardVideoActivity;
import d2.data.AdData;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import sdk.adapter.D2Adapter;
import testsupport.Configs;

@RunWith(RobolectricTestRunner.class)
public class AdFormatsTest {

    /** Any callback interface: records each call as its name (onError with its code) and keeps its arguments. */
    static final class Rec implements InvocationHandler {
        /**
         * Every call in order; onError appears with its code, taken from the second argument.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Holds only the latest arguments per method name; a repeated call overwrites the earlier
         * entry.
         */
        final Map<String, Object[]> args = new HashMap<>();

        <T> T as(Class<T> type) {
            // Every interface method of the proxy lands in invoke below.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        public Object invoke(Object proxy, Method m, Object[] a) {
            if (m.getDeclaringClass() == Object.class) {
                // Object methods are not recorded: equals is identity, hashCode is 0 and toString
                // is Rec.
                return m.getName().equals("equals") ? proxy == a[0] : m.getName().equals("hashCode") ? 0 : "Rec";
            }
            calls.add(m.getName().equals("onError") ? "onError " + a[1] : m.getName());
            args.put(m.getName(), a);
            return null;
        }

        @SuppressWarnings("unchecked")
        <T> T arg(String method, int i) {
            // Throws NullPointerException if the method was never called.
            return (T) args.get(method)[i];
        }
    }

    static boolean shows(View v, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Android matches the text as a case-insensitive substring of each view's text.
        v.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    static void later(long ms) {
        // Runs main-looper tasks due within the next ms milliseconds, moving the clock forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String item(String posId, int ecpm) {
        return "{\"sourceId\":\"d2\",\"posId\":\"" + posId + "\",\"weight\":1,\"ecpm\":" + ecpm + "}";
    }

    /** Configs.all() where native and reward have the candidates c1 (eCPM 50) and c2 (eCPM 5); their own item has 10. */
    static String withCandidates() {
        String items = "\"items\":[" + item("c1", 50) + "," + item("c2", 5) + "]}";
        // Inserts the placementGroups before adDataMap and prepends the c1 and c2 ads to that map,
        // ahead of its existing entries.
        return Configs.all().replace("\"adDataMap\":{", "\"placementGroups\":{\"native\":{\"type\":\"native\","
                + items + ",\"reward\":{\"type\":\"reward\"," + items + "},\"adDataMap\":{\"c1\":["
                + Configs.ad("c1") + "],\"c2\":[" + Configs.ad("c2") + "],");
    }

    @Test
    public void splashCoversTheActivityUntilItCloses() {
        Activity a = started(Configs.all(), null);
        Rec r = new Rec();
        AdManager.getInstance().showSplashAd(a, "splash", 3, r.as(AdManager.SplashAdCallback.class));
        idle();
        ViewGroup content = a.findViewById(android.R.id.content);
        assertTrue(shows(content, "Title s1"));
        assertEquals(List.of("onAdLoad", "onAdShow"), r.calls);
        // Advances exactly the splash length; the splash view is then gone and its close reported.
        later(D2Adapter.SPLASH_MILLIS);
        assertEquals(0, content.getChildCount());
        assertEquals(List.of("onAdLoad", "onAdShow", "onAdClose"), r.calls);
    }

    @Test
    public void bannerShowsInItsContainerTurnsToTheNextAdAndGoesOnDestroy() {
        Activity a = started(Configs.all(), null);
        Rec r = new Rec();
        FrameLayout box = new FrameLayout(a);
        AdManager.getInstance().showBannerAd(a, "banner", box, 320, 50, r.as(AdManager.BannerAdCallback.class));
        idle();
        assertEquals(List.of("onAdLoad", "onAdShow"), r.calls);
        assertTrue(shows(box, "Title b1"));
        // The second argument of onAdLoad is the refreshable handle.
        AdManager.RefreshableAd ad = r.arg("onAdLoad", 1);
        ad.setRefreshInterval(30);
        // One interval later, the box still holds one child, now the next ad b2.
        later(30_000);
        assertEquals(1, box.getChildCount());
        assertTrue(shows(box, "Title b2"));
        ad.destroy();
        // After destroy, another interval leaves the box empty.
        later(30_000);
        assertEquals(0, box.getChildCount());
    }

    @Test
    public void nativeShowsTheBestEcpmInTheContainerAndNothingWithoutOne() {
        Activity a = started(withCandidates(), null);
        Rec r = new Rec();
        FrameLayout box = new FrameLayout(a);
        AdManager.getInstance().showSimpleNativeAd(a, "native", box, 1, r.as(AdManager.SimpleAdCallback.class));
        idle();
        later(4000);
        assertEquals(1, box.getChildCount());
        // c1 with eCPM 50 beats c2 at 5 and the placement's own 10.
        assertTrue(shows(box, "Title c1"));
        assertEquals(List.of("onAdLoad", "onAdReady", "onAdShow"), r.calls);
        Rec none = new Rec();
        // A null container yields -10002 instead of a show.
        AdManager.getInstance().showSimpleNativeAd(a, "native", null, 1, none.as(AdManager.SimpleAdCallback.class));
        idle();
        later(4000);
        assertEquals(List.of("onError -10002"), none.calls);
    }

    @Test
    public void rewardStartsTheVideoOfTheBestEcpmAndTellsItCached() {
        Activity a = started(withCandidates(), null);
        Rec r = new Rec();
        AdManager.getInstance().showRewardAd(a, "reward", false, r.as(AdManager.RewardAdCallback.class));
        idle();
        Intent intent = shadowOf(a).getNextStartedActivity();
        // The reward video screen starts with the c1 ad as extra, and no second activity starts.
        assertEquals(RewardVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("c1", intent.<AdData>getParcelableExtra("=:Y0*5*%").getId());
        assertNull(shadowOf(a).getNextStartedActivity());
        later(4000);
        assertEquals(List.of("onAdLoad", "onVideoCached"), r.calls);
        // Both callbacks get the same first argument.
        assertEquals(r.<String>arg("onAdLoad", 0), r.arg("onVideoCached", 0));
        assertFalse(AdManager.getInstance().requesting);
    }

    @Test
    public void listGivesTheCountAskedForInOrder() {
        Activity a = started(Configs.all(), null);
        Rec r = new Rec();
        // Asks for count 2, with 3 as the preceding argument; exactly two ads must come back.
        AdManager.getInstance().loadAdBatch(a, "list", 3, 2, r.as(AdManager.AdListCallback.class));
        idle();
        List<AdManager.AdView> ads = r.arg("onAdLoad", 0);
        assertEquals(2, ads.size());
        LinearLayout box = new LinearLayout(a);
        for (AdManager.AdView ad : ads) {
            // Each render adds one child to box, in list order, and triggers its own onAdShow.
            ad.render(box);
        }
        idle();
        assertTrue(shows(box.getChildAt(0), "Title l1"));
        assertTrue(shows(box.getChildAt(1), "Title l2"));
        assertEquals(List.of("onAdLoad", "onAdShow", "onAdShow"), r.calls);
    }

    @Test
    public void feedRenderPlaysTheVideo() {
        // Robolectric's MediaPlayer needs media info for the URL: 1000 ms long, prepared without
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:1/f1.mp4"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity a = started(Configs.all(), null);
        Rec r = new Rec();
        AdManager.getInstance().loadFeedAds(a, "feed", 1, r.as(AdManager.FeedAdCallback.class));
        idle();
        AdManager.FeedAd ad = r.<List<AdManager.FeedAd>>arg("onAdLoad", 0).get(0);
        FrameLayout box = new FrameLayout(a);
        ad.render(box);
        idle();
        // Pause and resume before time moves, then the full 1000 ms so the video completes.
        ad.pauseVideo();
        ad.resumeVideo();
        later(1000);
        assertTrue(shows(box, "Title f1"));
        assertEquals(List.of("onAdLoad", "onAdShow", "onVideoStart", "onVideoPause", "onVideoResume",
                "onVideoComplete"), r.calls);
    }
}
