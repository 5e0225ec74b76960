/*
 * Robolectric tests of AdConfigManager: weighted item selection by priority tier with block
 * expiries and frequency caps, merging groups that share a placement, block rules that set an
 * expiry and send a report, and fetches that fall back to the stored config. Tests either assign
 * the singleton's config and expiries directly or store a config and let the manager load it.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ads.mediation.AlertOptions;
import android.app.Activity;
import android.content.Context;
import com.google.gson.Gson;
import d2.data.AdData;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import sdk.model.AdGroup;
import sdk.model.AdGroup.AdItem;
import sdk.model.AdGroup.AdSourceInfo;
import testsupport.TestSupport;
import testsupport.TestSupport.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class AdConfigManagerTest {

    static final int PERIOD = 1_000_000;
    final AdConfigManager m = AdConfigManager.getInstance();

    /**
     * One d2 item of group p, with all selection fields given explicitly.
     */
    static String item(String pos, int weight, int priority, int period, int cap, int fallbackCap) {
        return String.format("{\"sourceId\":\"d2\",\"posId\":\"%s\",\"weight\":%d,\"priority\":%d,\"period\":%d,"
                + "\"periodCap\":%d,\"fallbackCap\":%d}", pos, weight, priority, period, cap, fallbackCap);
    }

    static String config(String... items) {
        return "{\"sourceMap\":{\"d2\":{}},\"groups\":{\"p\":{\"type\":\"reward\",\"items\":["
                + String.join(",", items) + "]}}}";
    }

    String pick(Context ctx) {
        // Only source d2 is allowed; returns the chosen item's posId.
        return m.selectWeightedItem(ctx, "p", Set.of("d2")).getPosId();
    }

    @Test
    public void selectionKeepsTopEligibleTierThenFallsBack() {
        TestSupport.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        m.config = new Gson().fromJson(config(item("zero", 0, 3, 0, 0, 0), item("blk", 100, 3, 0, 0, 0),
                item("low", 100, 1, 0, 0, 0), item("cap", 1, 2, PERIOD, 1, 2)), AdGroup.class);
        long now = System.currentTimeMillis();
        // Expiry keys join group, source and posId, so pd2blk blocks blk for a minute.
        m.expiries.put("pd2blk", now + 60000);
        AdItem cap = m.config.getGroups().get("p").getItems().get(3);

        // Tier 3 yields nothing, weight 0 and blocked, so tier 2's cap wins and is then capped.
        assertEquals("cap", pick(ctx));
        assertTrue(m.isFrequencyCapped(ctx, "p", cap, System.currentTimeMillis()));
        // With cap spent, selection falls to low.
        assertEquals("low", pick(ctx));
        m.expiries.put("pd2low", now + 1000);
        // With low blocked for a second, cap is expected once more, and low on the next pick.
        assertEquals("cap", pick(ctx));
        assertEquals("low", pick(ctx));

        m.config = new Gson().fromJson(config(item("blk", 100, 3, 0, 0, 0), item("neg", 100, -1, 0, 0, 0)),
                AdGroup.class);
        // blk's expiry from above still holds, so the item with priority -1 is still chosen.
        assertEquals("neg", pick(ctx));
    }

    @Test
    public void duplicatesPutOneGroupUnderPlacementAndMoveAlias() {
        TestSupport.reset();
        m.config = new Gson().fromJson("{\"groups\":{"
                + "\"a\":{\"placement\":\"p\",\"weight\":1},\"b\":{\"placement\":\"p\",\"weight\":0},"
                + "\"c\":{\"placement\":\"q\",\"weight\":0},\"d\":{\"placement\":\"q\",\"weight\":2}},"
                + "\"placementGroups\":{\"p\":{\"type\":\"old\"},\"a\":{\"type\":\"alias-a\"},\"q\":{\"type\":\"old\"}}}",
                AdGroup.class);
        // a and b share placement p, c and d share q; each pair keeps its only positive-weight
        // member.
        m.selectWeightedDuplicates();
        Map<String, AdSourceInfo> groups = m.config.getGroups();
        Map<String, AdSourceInfo> aliases = m.config.getPlacementGroups();
        assertSame(groups.get("a"), groups.get("p"));
        assertSame(groups.get("d"), groups.get("q"));
        // The four named groups plus the two placement keys.
        assertEquals(6, groups.size());
        assertEquals("alias-a", aliases.get("p").getType());
        // p takes a's alias in place of its old one; q's alias goes, since d has none.
        assertFalse(aliases.containsKey("q"));
    }

    @Test
    public void blockRuleSetsMinutesReportsAndSkipsItem() throws Exception {
        TestSupport.started(config(item("x", 100, 0, 0, 0, 0), item("y", 1, 0, 0, 0, 0)),
                "{\"blockRules\":{\"d\":[{\"reasons\":[1],\"minutes\":60},{\"reasons\":[2,3],\"minutes\":5},"
                        + "{\"reasons\":[3],\"minutes\":30}]}}");
        try (LocalServer server = new LocalServer()) {
            TestSupport.reportTo(server);
            AdItem x = m.config.getGroups().get("p").getItems().get(0);
            AdItem y = m.config.getGroups().get("p").getItems().get(1);
            // Reason 9 matches no rule, so no expiry is set for y.
            m.blockItemAndReport("s", "p", y, "r0", 9, "none");
            assertFalse(m.expiries.containsKey("pd2y"));
            long before = System.currentTimeMillis();
            m.blockItemAndReport("s", "p", x, "r1", 3, "fail");
            long expiry = m.expiries.get("pd2x");
            // 5 minutes is 300000 ms, counted from a time between before and now.
            assertTrue(expiry >= before + 300_000 && expiry <= System.currentTimeMillis() + 300_000);
            // x, weight 100, stays blocked, so every pick gives y.
            for (int i = 0; i < 10; i++) {
                assertEquals("y", pick(RuntimeEnvironment.getApplication()));
            }
            TestSupport.idleUntil(() -> !server.received.isEmpty());
            String report = server.received.get(0);
            // Fragments the first report body must contain, among them the values r1, x and 3
            // passed above.
            for (String part : new String[] {"\"5\":\"r1\"", "\"()\":\"x\"", "\"9\":8", "\";\":3", "\":\":5"}) {
                assertTrue(report, report.contains(part));
            }
        }
    }

    @Test
    public void fetchWithoutConfigDrawsDuplicatesAgainFromTheStoredConfig() throws Exception {
        TestSupport.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.store(activity, "{\"groups\":{\"a\":{\"placement\":\"p\",\"weight\":1},"
                + "\"b\":{\"placement\":\"p\",\"weight\":0}},\"placementGroups\":{\"a\":{\"type\":\"alias-a\"}}}", null);
        AlertOptions options = TestSupport.options();
        options.setCancelable(true);
        // The manager reads its endpoints from ApiEndpoints, whose main URL is pointed at the
        // local server below.
        ApiEndpoints.getInstance().init(activity, options);
        try (LocalServer server = new LocalServer()) {
            ApiEndpoints.getInstance().mainUrl = server.url("/");
            // Each pass expects p to resolve through a, with a's alias.
            for (int i = 0; i < 2; i++) {
                AdGroup[] got = new AdGroup[1];
                m.fetchConfig(activity, TestSupport.APP, "", c -> got[0] = c);
                TestSupport.idleUntil(() -> got[0] != null);
                assertEquals("a", got[0].getGroups().get("p").getPlacement());
                assertEquals("alias-a", got[0].getPlacementGroups().get("p").getType());
            }
            // The stored config keeps its two groups; the merge is not written back.
            assertEquals(2, m.loadConfigFromCache(activity, TestSupport.APP, "").getGroups().size());
        }
    }

    @Test
    public void failedFetchGivesStoredConfigWithBasesAttached() {
        TestSupport.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.store(activity, "{\"groups\":{\"p\":{}},\"adDataMap\":{\"p\":["
                + "{\"id\":\"a\",\"title\":\"Own\",\"baseKey\":\"k\"},{\"id\":\"b\",\"baseKey\":\"none\"}]}}",
                "{\"adBases\":{\"k\":{\"title\":\"Shared\",\"packageName\":\"com.shared\"}}}");
        ApiEndpoints.getInstance().init(activity, TestSupport.options());
        AdGroup[] got = new AdGroup[1];
        // The fetch is expected to fail and hand back the stored config.
        m.fetchConfig(activity, TestSupport.APP, "", c -> got[0] = c);
        TestSupport.idleUntil(() -> got[0] != null);
        AdData a = got[0].getAdDataMap().get("p").get(0);
        AdData b = got[0].getAdDataMap().get("p").get(1);
        assertEquals("Own", a.getTitle());
        // a keeps its own title and gains the base's package name.
        assertEquals("com.shared", a.getPackageName());
        // b names a base that does not exist, so nothing is filled in.
        assertNull(b.getPackageName());
        assertTrue(got[0].getGroups().containsKey("p"));
    }
}
