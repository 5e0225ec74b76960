/*
 * Drives RewardVideoActivity under Robolectric with ad r1 from Configs, which has a 15 s reward
 * time and a 5 s skip time. open registers a fake video of a given length and starts the screen
 * through its static entry with a recording listener. play then advances the main looper's clock,
 * and the tests check views and listener events at chosen moments. They cover the countdown, the
 * skip dialog, the reward and the end card, a listener kept across screens, download button
 * labels, missing input and player errors.
 */
package com.mob.adsdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.google.gson.Gson;
import d2.data.AdData;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import sdk.adapter.AdEvents;
import sdk.util.ConfirmDialog;
import sdk.util.Strings;
import testsupport.Configs;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoActivityTest {
    /**
     * Expected labels of the bottom download button, decoded at run time; tests compare them only
     * by identity of text.
     */
    static final String DOWNLOAD = Strings.decode("\u8fe5\uaea3\ub293\u7121");
    static final String INSTALL = Strings.decode("\u85d3\uad2b\ua515\u77d9");
    static final String OPEN = Strings.decode("\u85d3\uad2b\u9e4b\ua19e");

    /**
     * Names of the AdEvents.Listener methods the activity called, in call order, filled by the
     * proxy built in open.
     */
    final List<String> events = new ArrayList<>();
    Activity host;
    AdData ad;

    @Before
    public void setUp() {
        host = TestSupport.started(Configs.all(), null);
        // Every test starts with the choreographer paused; the recreate test switches it back on.
        ShadowChoreographer.setPaused(true);
        ad = new Gson().fromJson(Configs.ad("r1"), AdData.class);
    }

    /**
     * Gives ShadowMediaPlayer a duration for the ad's video URL so the player can prepare it. It
     * then starts the screen with a listener proxy that records each called method name. It builds
     * the started intent through the full lifecycle and plays 100 ms so preparation and the first
     * tick run.
     */
    ActivityController<RewardVideoActivity> open(int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ad.videoUrl), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        RewardVideoActivity.startActivity(host, ad, (AdEvents.Listener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {AdEvents.Listener.class},
                (p, m, args) -> {
                    events.add(m.getName());
                    return null;
                }));
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<RewardVideoActivity> c = Robolectric.buildActivity(RewardVideoActivity.class, intent).setup();
        play(100);
        return c;
    }

    /**
     * Advances the main looper's clock by ms and runs everything due in that span; this is how
     * video time passes in these tests.
     */
    static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Expected countdown text for s seconds: the number wrapped between two decoded pieces.
     */
    static String countdown(long s) {
        return Strings.decode("\ua748\uaded\ua498\ub210~") + s + Strings.decode("~\u86cc\uac90\uaccd\u9b60");
    }

    /**
     * The end card is found from the download button's grandparent, the tint layer. Its parent
     * must be the last child of contentLayout, which puts the card on top of the screen.
     */
    static ViewGroup endCard(RewardVideoActivity a) {
        ViewGroup tint = (ViewGroup) a.downloadButton.getParent().getParent();
        assertSame(a.contentLayout.getChildAt(a.contentLayout.getChildCount() - 1), tint.getParent());
        return tint;
    }

    /**
     * Sends a down and an up at the same time and point, so touch handlers see a whole tap rather
     * than a direct click call.
     */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void playsCountsDownRewardsOnceAndClosesFromTheEndCard() {
        RewardVideoActivity a = open(20000).get();
        assertEquals(View.GONE, a.loadingLayer.getVisibility());
        // After 100 ms the 15 s reward time still shows 15; after 4 s more it shows 11.
        assertEquals(countdown(15), a.countdownView.getText().toString());
        play(4000);
        assertEquals(countdown(11), a.countdownView.getText().toString());
        assertEquals(View.GONE, a.skipButton.getVisibility());
        // At 5.1 s the 5 s skip time has passed, so skip appears while close stays hidden.
        play(1000);
        assertEquals(View.VISIBLE, a.skipButton.getVisibility());
        assertEquals(View.GONE, a.closeButton.getVisibility());

        a.skipButton.performClick();
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The countdown reads 10 after 5.1 s of play, and it still reads 10 after the 3 s during
        // which the dialog is up, so time spent under the dialog does not count.
        play(3000);
        assertEquals(countdown(10), a.countdownView.getText().toString());
        dialog.cancelButton.performClick();
        assertFalse(dialog.isShowing());
        play(9000);
        assertEquals(countdown(1), a.countdownView.getText().toString());
        // At 14.1 s of play only onAdShow has fired; the reward waits for the full 15 s.
        assertEquals(List.of("onAdShow"), events);
        play(1000);
        assertEquals(View.VISIBLE, a.closeButton.getVisibility());
        assertEquals(View.GONE, a.skipButton.getVisibility());
        assertEquals(List.of("onAdShow", "onReward"), events);

        // 15.1 s of play plus 5 s passes the 20 s media length, so completion fires.
        play(5000);
        assertEquals(List.of("onAdShow", "onReward", "onVideoComplete"), events);
        // Child 1 of the end card closes the screen, which reports onAdClose and finishes.
        endCard(a).getChildAt(1).performClick();
        assertEquals(List.of("onAdShow", "onReward", "onVideoComplete", "onAdClose"), events);
        assertTrue(a.isFinishing());
    }

    @Test
    public void theLiveScreenKeepsItsListenerWhenRecreatedOrWhenAnOlderScreenEnds() {
        // The older screen is recreated and the static listener must still be set. A newer screen
        // is then opened, and destroying the older one must leave the newer screen's listener in
        // place.
        ShadowChoreographer.setPaused(false);
        ActivityController<RewardVideoActivity> older = open(20000);
        older.recreate();
        assertNotNull(RewardVideoActivity.adListener);
        open(20000);
        AdEvents.Listener live = RewardVideoActivity.adListener;
        older.pause().stop().destroy();
        assertSame(live, RewardVideoActivity.adListener);
    }

    @Test
    public void downloadButtonLabelFollowsTheDownloadAndInstallState() throws Exception {
        try (TestSupport.LocalServer server = new TestSupport.LocalServer()) {
            // 200 000 zero bytes are served as the apk, and the ad's downloadUrl is pointed at
            // them before the screen opens.
            server.answers.put("/r1.apk", new byte[200_000]);
            ad.downloadUrl = server.url("/r1.apk");
            ActivityController<RewardVideoActivity> c = open(20000);
            RewardVideoActivity a = c.get();
            assertEquals(DOWNLOAD, a.downloadButtonBottom.getText().toString());
            List<String> labels = new ArrayList<>();
            // Collects every label the button shows, so the progress sequence can be checked after
            // the download.
            a.downloadButtonBottom.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    labels.add(s.toString());
                }

                public void afterTextChanged(Editable s) {
                }
            });
            tap(a.downloadButtonBottom);
            // Each pass plays 20 ms of looper time and lets the download thread run, until the
            // install label has shown.
            TestSupport.idleUntil(() -> {
                play(20);
                return labels.contains(INSTALL);
            });
            // The last label is INSTALL, the one before it is 100 with the decoded suffix, and the
            // first label is a number with that suffix.
            assertEquals(INSTALL, labels.get(labels.size() - 1));
            assertEquals("100" + Strings.decode("y"), labels.get(labels.size() - 2));
            assertTrue(labels.get(0).matches("\\d+" + Strings.decode("y")));
            Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());

            // Marks the ad's package as installed; the pause and resume make the screen check
            // again and show OPEN.
            PackageInfo pkg = new PackageInfo();
            pkg.packageName = ad.packageName;
            shadowOf(a.getPackageManager()).installPackage(pkg);
            c.pause().resume();
            assertEquals(OPEN, a.downloadButtonBottom.getText().toString());
        }
    }

    @Test
    public void finishesAtOnceWithoutAdDataOrVideoUrl() {
        // Without extras the screen finishes during create, and without a video URL it finishes
        // before creating any player.
        assertTrue(Robolectric.buildActivity(RewardVideoActivity.class).create().get().isFinishing());
        ad.videoUrl = null;
        RewardVideoActivity a = open(20000).get();
        assertTrue(a.isFinishing());
        assertEquals(null, a.videoPlayer);
    }

    @Test
    public void playerErrorGoesToTheEndCardWithoutRewardAndBackIsSwallowed() {
        RewardVideoActivity a = open(20000).get();
        play(10000);
        // The error fires at 10.1 s, before the 15 s reward. The end card shows, and 30 s later
        // only onAdShow and onError have been recorded.
        shadowOf(a.videoPlayer.player).invokeErrorListener(1, 0);
        endCard(a);
        play(30000);
        assertEquals(List.of("onAdShow", "onError"), events);
        // Back is ignored on the end card after an error: the screen does not finish.
        a.onBackPressed();
        assertFalse(a.isFinishing());

        events.clear();
        // A data source that throws IOException makes the error happen while opening, so onError
        // is the only event and onAdShow never fires.
        ShadowMediaPlayer.addException(DataSource.toDataSource(ad.videoUrl), new IOException());
        a = open(20000).get();
        endCard(a);
        assertEquals(List.of("onError"), events);
    }
}
