/*
 * Robolectric tests of the reward and other show and load paths when they fail: unknown or
 * misconfigured placements, a repeated or overlapping reward request, a blocked item, a timeout,
 * and custom data passed through to the loader and the reports. Each test starts a host activity
 * on a test config and records callbacks with AdFormatsTest.Rec.
 */
package ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.idle;
import static testsupport.TestSupport.idleUntil;
import static testsupport.TestSupport.started;

import ads.mediation.AdFormatsTest.Rec;
import android.app.Activity;
import android.widget.FrameLayout;
import d2.data.AdData;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import sdk.adapter.D2Adapter;
import sdk.model.AdGroup.AdItem;
import testsupport.Configs;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AdErrorPathsTest {

    /**
     * Shows the reward placement with the boolean argument false and routes every callback into
     * the recorder.
     */
    static void reward(Activity a, Rec r) {
        AdManager.getInstance().showRewardAd(a, "reward", false, r.as(AdManager.RewardAdCallback.class));
    }

    @Test
    public void findAdSourceErrorsReachTheHost() {
        // Adds a native group named none whose only item names a source zz, ahead of the config's
        // other groups.
        Activity a = started(Configs.all().replace("\"groups\":{", "\"groups\":{\"none\":{\"type\":\"native\","
                + "\"items\":[{\"sourceId\":\"zz\",\"posId\":\"pz\",\"weight\":1}]},"), null);
        AdManager m = AdManager.getInstance();
        Rec r = new Rec();
        m.showSplashAd(a, "nope", 3, r.as(AdManager.SplashAdCallback.class));
        m.showBannerAd(a, "splash", new FrameLayout(a), 0, 0, r.as(AdManager.BannerAdCallback.class));
        m.showSimpleNativeAd(a, "none", new FrameLayout(a), 1, r.as(AdManager.SimpleAdCallback.class));
        m.showRewardAd(a, "nope", false, r.as(AdManager.RewardAdCallback.class));
        m.loadAdBatch(a, "feed", 3, 1, r.as(AdManager.AdListCallback.class));
        m.loadFeedAds(a, "none", 1, r.as(AdManager.FeedAdCallback.class));
        idle();
        // One error per call and no loads; afterwards no request may be left marked as running.
        assertEquals(List.of("onError -10011", "onError -10012", "onError -10013", "onError -10011",
                "onError -10012", "onError -10012"), r.calls);
        assertFalse(m.requesting);
    }

    @Test
    public void rewardRefusesARepeatWithinFiveSecondsAndARunningRequest() {
        Activity a = started(Configs.all(), null);
        AdManager m = AdManager.getInstance();
        Rec r = new Rec();
        reward(a, r);
        idle();
        // The second request comes right after the first; then the test pushes the last request
        // time back ten seconds and marks a request running, then pushes it back a minute.
        reward(a, r);
        AdManager.setLastRequestTime(m, System.currentTimeMillis() - 10_000);
        AdManager.setRequesting(m, true);
        reward(a, r);
        AdManager.setLastRequestTime(m, System.currentTimeMillis() - 60_000);
        reward(a, r);
        idle();
        // Expected: the first and fourth calls load, the second ends in -10003 and the third in
        // -10004.
        assertEquals(List.of("onAdLoad", "onVideoCached", "onError -10003", "onError -10004", "onAdLoad",
                "onVideoCached"), r.calls);
        // Exactly one toast across the four calls.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void anItemBlockedByARuleIsSkippedOnTheRetry() {
        // Puts an item px with priority 1 in front of pr and adds a five-minute block rule for the
        // NO_AD reason.
        Activity a = started(Configs.all().replace("{\"sourceId\":\"d2\",\"posId\":\"pr\"",
                        "{\"sourceId\":\"d2\",\"posId\":\"px\",\"weight\":1,\"priority\":1},{\"sourceId\":\"d2\",\"posId\":\"pr\""),
                "{\"blockRules\":{\"d\":[{\"reasons\":[" + D2Adapter.NO_AD + "],\"minutes\":5}]}}");
        Rec r = new Rec();
        reward(a, r);
        idle();
        assertEquals(List.of("onAdLoad", "onVideoCached"), r.calls);
        // The started video carries the ad r1, and the host sees one load, not an error.
        assertEquals("r1", shadowOf(a).getNextStartedActivity().<AdData>getParcelableExtra("=:Y0*5*%").getId());
    }

    @Test
    public void rewardTimesOutAndDropsTheLateAnswer() {
        // A zero timeout; 3000 ms of main-looper time are then let pass before checking.
        Activity a = started(Configs.all().replace("\"timeout\":3000", "\"timeout\":0"), null);
        Rec r = new Rec();
        reward(a, r);
        AdFormatsTest.later(3000);
        assertEquals(List.of("onError -10006"), r.calls);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(AdManager.getInstance().requesting);
    }

    @Test
    public void customDataReachesTheRewardLoadAndTheReports() throws Exception {
        Activity a = started(Configs.all(), null);
        String[] userData = new String[1];
        AdManager.getInstance().loaders.put("d2", new D2Adapter() {
            @Override
            public void loadReward(Activity act, AdItem item, boolean candidate, boolean[] timedOut, String id,
                                   String data, RewardListener l) {
                userData[0] = data;
                super.loadReward(act, item, candidate, timedOut, id, data, l);
            }
        });
        try (TestSupport.LocalServer s = new TestSupport.LocalServer()) {
            TestSupport.reportTo(s);
            AdManager.getInstance().setCustomData("u7");
            reward(a, new Rec());
            idle();
            assertEquals("u7", userData[0]);
            // Waits until some report sent to the local server carries the custom data and the
            // "9":6 field.
            idleUntil(() -> s.received.stream().anyMatch(b -> b.contains("\"customData\":\"u7\"") && b.contains("\"9\":6")));
        }
    }
}
