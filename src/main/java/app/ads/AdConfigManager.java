/*
 * Fetches the ad placement config and an extra config from the report endpoint, keeps them in
 * memory and in Prefs, and picks an ad item for a placement from them. fetchConfig stores the
 * callback and starts both requests. Each handler falls back to its cached copy, sets its fetched
 * flag and calls applyConfigIfReady, which fires the callback only after both flags are set and
 * then clears them. The main config has its duplicate groups resolved by weight before extra
 * AdBase objects are attached. selectWeightedItem filters items through the in-memory block
 * expiries written by blockItemAndReport and through per-window show counts kept in Prefs.
 */
package app.ads;

import android.content.Context;
import android.text.TextUtils;

import app.model.ApiResponse;
import app.model.BlockRule;
import app.model.ConfigEntry;
import app.model.ExtraConfig;
import app.net.HttpCallback;
import app.net.HttpClient;
import app.net.HttpRequest;
import app.net.HttpResponse;
import app.source.AdSources;
import app.util.HttpProvider;
import app.util.Prefs;

import com.google.gson.Gson;
import com.linkin.common.net.RequestParams;

import d2.data.AdData;

import sdk.log.Logger;
import sdk.model.AdGroup;
import sdk.model.AdGroup.AdItem;
import sdk.model.AdGroup.AdSourceInfo;
import sdk.unit.AdBase;
import sdk.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class AdConfigManager {
    public static final String TAG = Strings.decode("=:+:3");
    /**
     * Prefix for the cached main config. The full key also carries appId and variant, so each pair
     * is cached apart.
     */
    public static final String CONFIG_KEY_PREFIX = Strings.decode("]:N/25;%q");
    /**
     * One fixed key, so the cached extra config is shared by every variant and app id.
     */
    public static final String EXTRA_CONFIG_KEY = Strings.decode("]:[/11/0");
    /**
     * Prefix for the key holding the window index of the last recorded show. It is suffixed with
     * placement, source id and pos id.
     */
    public static final String TIME_KEY_PREFIX = Strings.decode("]:K2/*q");
    /**
     * Prefix for the show count within that window. It uses the same suffix as TIME_KEY_PREFIX,
     * and the two keys are always read and written as a pair.
     */
    public static final String COUNT_KEY_PREFIX = Strings.decode("]:[/)0*q");
    /**
     * Shared generator for selectWeightedItem; selectWeightedDuplicates makes its own Random on
     * each call.
     */
    public static final Random RANDOM = new Random();

    public AdGroup config;
    /**
     * Set when the main request ends, whether it succeeded or not. applyConfigIfReady clears it
     * once the callback has fired.
     */
    public boolean configFetched;
    public ExtraConfig extraConfig;
    /**
     * The extra-config counterpart of configFetched. Both flags must be true before the callback
     * runs.
     */
    public boolean extraFetched;
    /**
     * Block expiries in epoch milliseconds, keyed by placement, source id and pos id joined with no
     * separator. They live in memory only, so blocks end with the process.
     */
    public Map<String, Long> expiries = new HashMap<>();
    /**
     * Only one pending callback is held, so calling fetchConfig again before both responses arrive
     * replaces the earlier callback.
     */
    public ConfigCallback callback;

    /**
     * Holder idiom: the single instance is built when ManagerHolder is first loaded, which happens
     * on the first getInstance call.
     */
    public static class ManagerHolder {
        public static AdConfigManager instance = new AdConfigManager();

        public static AdConfigManager get() {
            return instance;
        }
    }

    public static AdConfigManager getInstance() {
        return ManagerHolder.get();
    }

    /**
     * Starts the main config request and then the extra config request. Both are in flight at once
     * and may finish in either order; cb is called once with whatever config results, which may be
     * null if neither the network nor the cache had one.
     */
    public void fetchConfig(final Context ctx, final String appId, String variant, ConfigCallback cb) {
        callback = cb;
        RequestParams params = new RequestParams();
        params.add(Strings.decode("=..U:"), appId);
        params.add(Strings.decode("=..H9,+5/0"), variant);
        params.add(Strings.decode(";/0857H9,+5/0"), Strings.decode("n"));
        params.add(Strings.decode("/+J%.9"), Strings.decode("=0:,/5:"));
        params.add(Strings.decode(".=,=1[/:9+"), String.valueOf(610200));

        HttpCallback<ApiResponse<Map<Integer, List<ConfigEntry<AdGroup>>>>> listener =
                new HttpCallback<ApiResponse<Map<Integer, List<ConfigEntry<AdGroup>>>>>(ctx.getMainLooper()) {
                    @Override
                    public void onResponse(HttpRequest req,
                                           HttpResponse<ApiResponse<Map<Integer, List<ConfigEntry<AdGroup>>>>> resp) {
                        // Stays null on every failure branch below, which sends control to the
                        // cache read after the checks.
                        AdGroup fetched = null;
                        if (!resp.isSuccessful()) {
                            Logger.warn(TAG, Strings.decode("2/=:N/25;%d~;/:9a") + resp.getError());
                        } else {
                            ApiResponse<Map<Integer, List<ConfigEntry<AdGroup>>>> apiResp = resp.getBody();
                            if (apiResp == null) {
                                Logger.warn(TAG, Strings.decode("2/=:N/25;%d~</:%a0)22"));
                            } else if (apiResp.getCode() != 0) {
                                Logger.warn(TAG, Strings.decode("2/=:N/25;%d~9,,[/:9a")
                                        + apiResp.getCode() + Strings.decode("~9,,Q+7a") + apiResp.getMessage());
                            } else {
                                Map<Integer, List<ConfigEntry<AdGroup>>> bodyMap = apiResp.getData();
                                if (bodyMap == null) {
                                    Logger.warn(TAG, Strings.decode("2/=:N/25;%d~:=*=a0)22"));
                                } else {
                                    List<ConfigEntry<AdGroup>> list = bodyMap.get(610200);
                                    if (list == null || list.isEmpty()) {
                                        Logger.warn(TAG, Strings.decode("2/=:N/25;%d~91.*%"));
                                    } else {
                                        // Only the first entry of the list is used.
                                        fetched = list.get(0).getValue();
                                    }
                                }
                            }
                        }
                        // A response that carried no config reads the cache, as a failure does: the
                        // config in memory already had its duplicates resolved, so it is not reused.
                        if (fetched != null) {
                            config = fetched;
                            // A config that arrived from the network overwrites the cached copy
                            // for this appId and variant.
                            saveConfigToCache(ctx, appId, variant, config);
                        } else {
                            config = loadConfigFromCache(ctx, appId, variant);
                        }
                        configFetched = true;
                        // Runs before applyConfigIfReady so the extra config is attached and the
                        // callback is served on the resolved groups. It mutates the config, so it
                        // must run once per freshly loaded config.
                        selectWeightedDuplicates();
                        applyConfigIfReady(ctx);
                    }

                    @Override
                    public void onFailure(HttpRequest req, Throwable t) {
                        Logger.warn(TAG, Strings.decode("2/=:N/25;%d~") + t.getMessage());
                        // A transport failure is handled like an empty response: the cached
                        // config, or null, replaces the one in memory.
                        config = loadConfigFromCache(ctx, appId, variant);
                        configFetched = true;
                        selectWeightedDuplicates();
                        applyConfigIfReady(ctx);
                    }
                };

        HttpClient client = HttpProvider.getClient();
        // The URL is the report base plus a path that embeds appId. The handler receives the
        // context's main looper.
        client.request(
                ApiEndpoints.getInstance().getReportUrl() + Strings.decode("o;/0857o")
                        + appId + Strings.decode("o79*[/0857+o;=;69"),
                params, listener);
        // Issued right after the main request, without waiting for it.
        fetchExtraConfig(ctx, variant);
    }

    public interface ConfigCallback {
        void onConfigReady(AdGroup config);
    }

    // --- Config storage helpers ---

    public final AdGroup loadConfigFromCache(Context ctx, String appId, String variant) {
        // The cache key is prefix + appId + "-" + variant, so each pair has its own entry;
        // saving uses the same shape.
        String jsonStr = Prefs.getString(ctx, CONFIG_KEY_PREFIX + appId + "-" + variant, null);
        // A missing or empty entry yields null, as does a parse failure below, so callers treat
        // "no cache" and "bad cache" alike.
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        Gson gson = new Gson();
        try {
            return gson.fromJson(jsonStr, AdGroup.class);
        } catch (Exception ex) {
            Logger.error(TAG, Strings.decode(".=,+9~4+/0~9,,/,d~") + ex.getMessage());
            return null;
        }
    }

    /**
     * Serializes the whole group with Gson. It replaces any earlier entry under the same appId and
     * variant key.
     */
    public final void saveConfigToCache(Context ctx, String appId, String variant, AdGroup cfg) {
        Gson gson = new Gson();
        String jsonStr = gson.toJson(cfg);
        Prefs.putString(ctx, CONFIG_KEY_PREFIX + appId + "-" + variant, jsonStr);
    }

    // --- Extra config ---

    public final void fetchExtraConfig(final Context ctx, String variant) {
        RequestParams params = new RequestParams();
        params.add(Strings.decode("=..U:"), Strings.decode("=:"));
        params.add(Strings.decode("=..H9,+5/0"), variant);
        params.add(Strings.decode(";/0857H9,+5/0"), Strings.decode("n"));
        params.add(Strings.decode("/+J%.9"), Strings.decode("=0:,/5:"));
        params.add(Strings.decode(".=,=1[/:9+"), String.valueOf(610210));

        HttpCallback<ApiResponse<Map<Integer, List<ConfigEntry<ExtraConfig>>>>> listener =
                new HttpCallback<ApiResponse<Map<Integer, List<ConfigEntry<ExtraConfig>>>>>(ctx.getMainLooper()) {
                    @Override
                    public void onResponse(HttpRequest req,
                                           HttpResponse<ApiResponse<Map<Integer, List<ConfigEntry<ExtraConfig>>>>> resp) {
                        if (!resp.isSuccessful()) {
                            Logger.warn(TAG, Strings.decode("2/=:[[d~;/:9a") + resp.getError());
                        } else {
                            ApiResponse<Map<Integer, List<ConfigEntry<ExtraConfig>>>> apiResp = resp.getBody();
                            if (apiResp == null) {
                                Logger.warn(TAG, Strings.decode("2/=:[[d~</:%a0)22"));
                            } else if (apiResp.getCode() != 0) {
                                Logger.warn(TAG, Strings.decode("2/=:[[d~9,,[/:9a")
                                        + apiResp.getCode() + Strings.decode("~9,,Q+7a") + apiResp.getMessage());
                            } else {
                                Map<Integer, List<ConfigEntry<ExtraConfig>>> bodyMap = apiResp.getData();
                                if (bodyMap == null) {
                                    Logger.warn(TAG, Strings.decode("2/=:[[d~:=*=a0)22"));
                                } else {
                                    List<ConfigEntry<ExtraConfig>> list = bodyMap.get(610210);
                                    if (list == null || list.isEmpty()) {
                                        Logger.warn(TAG, Strings.decode("2/=:[[d~91.*%"));
                                    } else {
                                        extraConfig = list.get(0).getValue();
                                    }
                                }
                            }
                        }
                        if (extraConfig != null) {
                            saveExtraConfigToCache(ctx, extraConfig);
                        } else {
                            extraConfig = loadExtraConfigFromCache(ctx);
                        }
                        extraFetched = true;
                        applyConfigIfReady(ctx);
                    }

                    @Override
                    public void onFailure(HttpRequest req, Throwable t) {
                        Logger.warn(TAG, Strings.decode("2/=:[[d~") + t.getMessage());
                        // Unlike the response path, a transport failure always replaces the
                        // in-memory extra config with the cached one, which may be null.
                        extraConfig = loadExtraConfigFromCache(ctx);
                        extraFetched = true;
                        applyConfigIfReady(ctx);
                    }
                };

        HttpClient client = HttpProvider.getClient();
        client.request(
                ApiEndpoints.getInstance().getReportUrl() + Strings.decode("o;/0857o=:o79*[/0857+o;=;69"),
                params, listener);
    }

    public final ExtraConfig loadExtraConfigFromCache(Context ctx) {
        // Null on a missing or empty entry, and also on a Gson parse error.
        String jsonStr = Prefs.getString(ctx, EXTRA_CONFIG_KEY, null);
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        Gson gson = new Gson();
        try {
            return gson.fromJson(jsonStr, ExtraConfig.class);
        } catch (Exception ex) {
            Logger.error(TAG, Strings.decode(".=,+9~4+/0~9,,/,d~") + ex.getMessage());
            return null;
        }
    }

    public final void saveExtraConfigToCache(Context ctx, ExtraConfig cfg) {
        Gson gson = new Gson();
        String jsonStr = gson.toJson(cfg);
        Prefs.putString(ctx, EXTRA_CONFIG_KEY, jsonStr);
    }

    // --- Weighted duplicates ---

    public final void selectWeightedDuplicates() {
        // Groups entries that name the same placement, using their own map key when none is set.
        // Every entry's placement is rewritten to its own key, and for each group of two or more
        // one entry is drawn by weight and stored under the shared placement. Example: keys a and
        // b both name p, with weights 1 and 3, so the sum is 4 and the draw falls in 0..3. A draw
        // of 0 picks a (0<1), and 1 to 3 pick b (under 4). A group whose weights sum to zero or
        // less makes nextInt throw IllegalArgumentException.
        if (config == null) {
            return;
        }
        Map<String, AdSourceInfo> groupMap = config.getGroups();
        if (groupMap == null) {
            return;
        }
        // Keyed by the original placement, with the entries naming it in map order.
        Map<String, List<AdSourceInfo>> duplicateGroups = new HashMap<>(groupMap.size());
        for (Map.Entry<String, AdSourceInfo> _entry : groupMap.entrySet()) {
            String origPlacement = _entry.getValue().getPlacement();
            if (origPlacement == null) {
                origPlacement = _entry.getKey();
            }
            if (!duplicateGroups.containsKey(origPlacement)) {
                duplicateGroups.put(origPlacement, new ArrayList<AdSourceInfo>());
            }
            // Store the map key as placement
            _entry.getValue().setPlacement(_entry.getKey());
            duplicateGroups.get(origPlacement).add(_entry.getValue());
        }

        for (Map.Entry<String, List<AdSourceInfo>> _entry : duplicateGroups.entrySet()) {
            if (_entry.getValue().size() > 1) {
                // This is a duplicate
                int weightSum = 0, currentWeight = 0;
                for (AdSourceInfo _item : _entry.getValue()) {
                    weightSum += _item.getWeight();
                }
                int randomWeight = new Random().nextInt(weightSum);
                for (AdSourceInfo _item : _entry.getValue()) {
                    currentWeight += _item.getWeight();
                    if (randomWeight < currentWeight) {
                        // The chosen entry now sits under its own key and under the shared
                        // placement key. Its placement field still holds its own key.
                        groupMap.put(_entry.getKey(), _item);
                        // Keeps the placement alias map in step: the shared key points at the
                        // chosen entry's alias, or is dropped if it has none.
                        replaceKeyEntry(_entry.getKey(), _item.getPlacement());
                        Logger.debug(TAG, Strings.decode("=<*9+*~") + _item.getPlacement());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Attaches the extra config whenever both objects exist. This can happen on the first of the
     * two responses if the other object is still in memory from an earlier fetch, and then runs
     * again when the second response arrives.
     */
    public final void applyConfigIfReady(Context ctx) {
        if (config != null && extraConfig != null) {
            applyExtraConfig();
        }
        // The callback is cleared after it runs, so it fires at most once per fetchConfig.
        // Clearing both flags makes the next cycle wait for two new responses.
        if (configFetched && extraFetched) {
            if (callback != null) {
                callback.onConfigReady(config);
                callback = null;
            }
            extraFetched = false;
            configFetched = false;
        }
    }

    public AdGroup getCurrentConfig() {
        return config;
    }

    /**
     * Reads the groups map resolved by selectWeightedDuplicates. With config still null, the first
     * line throws NullPointerException.
     */
    public AdSourceInfo getItemGroup(String placement) {
        Map<String, AdSourceInfo> map = config.getGroups();
        return map != null ? map.get(placement) : null;
    }

    /**
     * True when at least one item whose source id is in keys does not start with
     * AdSources.RESERVED_PREFIX. Blocks and frequency caps are not checked here.
     */
    public boolean hasAvailableItem(String group, Set<String> keys) {
        List<AdItem> items = getItemsFromConfig(group, keys);
        if (items == null || items.isEmpty()) {
            return false;
        }
        for (AdItem _item : items) {
            if (!_item.getSourceId().startsWith(AdSources.RESERVED_PREFIX)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets on each AdData of every slot the AdBase found under its base key. A key missing from
     * the extra map sets the base to null, replacing any earlier one. Only called while both
     * config and extraConfig are non-null.
     */
    public final void applyExtraConfig() {
        Map<String, List<AdData>> configMap = config.getAdDataMap();
        if (configMap == null || configMap.isEmpty()) {
            return;
        }
        Map<String, AdBase> extraMap = extraConfig.getAdBases();
        if (extraMap == null || extraMap.isEmpty()) {
            return;
        }
        for (List<AdData> configSlot : configMap.values()) {
            if (configSlot != null) {
                for (AdData item : configSlot) {
                    item.setBase(extraMap.get(item.getBaseKey()));
                }
            }
        }
    }

    /**
     * Keeps only the eligible items of the highest priority seen and draws one by weight. Eligible
     * means weight above 0, not blocked and not frequency-capped. Example: A(priority 1, weight
     * 2), B(2, 1), C(2, 3). A is added, B clears the list, then C joins, for a total of 4. A draw
     * below 1 picks B, otherwise C. Because minPriority starts at 0, items with negative priority
     * are never eligible. The chosen item has its show recorded when it has a period.
     */
    public AdItem selectWeightedItem(Context ctx, String placement, Set<String> enabledKeys) {
        List<AdItem> items = getItemsFromConfig(placement, enabledKeys);
        if (items == null || items.isEmpty()) {
            return null;
        }
        AdItem selected = null;
        long now = System.currentTimeMillis();
        List<AdItem> priorityFiltered = new ArrayList<>(items.size());
        double totalWeight = 0.0;
        int minPriority = 0;
        for (AdItem _item : items) {
            if (!(_item.getWeight() > 0) || isBlocked(placement, _item, now)
                    || isFrequencyCapped(ctx, placement, _item, now) || _item.getPriority() < minPriority) {
                continue;
            }
            // A higher priority discards everything gathered so far and restarts the weight total.
            if (_item.getPriority() > minPriority) {
                priorityFiltered.clear();
                totalWeight = 0.0;
                minPriority = _item.getPriority();
            }
            priorityFiltered.add(_item);
            totalWeight += _item.getWeight();
        }
        if (totalWeight > 0) {
            // The draw lies in [0, totalWeight), and the cumulative sums pick the item whose band
            // holds it.
            double randomVal = RANDOM.nextDouble() * totalWeight;
            double cumulative = 0.0;
            for (AdItem _item : priorityFiltered) {
                cumulative += _item.getWeight();
                if (randomVal < cumulative) {
                    selected = _item;
                    break;
                }
            }
        } else {
            // Try items with a period whose fallback cap is not reached yet
            for (AdItem _item : items) {
                if (_item.getWeight() > 0 && _item.getPeriod() > 0
                        && !isFallbackCapReached(ctx, placement, _item, now)) {
                    selected = _item;
                    break;
                }
            }
            // If still null, find the one with earliest expiry
            if (selected == null) {
                // Among weighted items with period 0, this picks the one whose block ends first. A
                // never-blocked item counts as 0, so it wins. Ties keep the earlier item, and if
                // no such item exists the result stays null.
                long earliestExpiry = Long.MAX_VALUE;
                for (AdItem _item : items) {
                    if (!(_item.getWeight() > 0)) {
                        continue;
                    }
                    if (_item.getPeriod() == 0) {
                        long expiry = getExpiry(placement, _item);
                        if (earliestExpiry > expiry) {
                            earliestExpiry = expiry;
                            selected = _item;
                        }
                    }
                }
            }
        }
        // Only items with a period are counted, since a period of 0 would divide by zero in
        // recordShow.
        if (selected != null && selected.getPeriod() > 0) {
            recordShow(ctx, placement, selected, now);
        }
        return selected;
    }

    /**
     * Looks up the block rules by the first character of the item's source id. The first rule
     * whose reasons contain the reason code sets the block length in minutes. Nothing happens
     * without extraConfig, without rules for that character, or when the minutes come out as 0.
     */
    public void blockItemAndReport(String scene, String placement, AdItem item, String requestId,
                                   int reason, String message) {
        if (extraConfig != null && extraConfig.getBlockRules() != null) {
            List<BlockRule> rules = extraConfig.getBlockRules().get(item.getSourceId().substring(0, 1));
            int blockMinutes = 0;
            if (rules == null) {
                return;
            }
            for (BlockRule rule : rules) {
                if (rule.getReasons().contains(reason)) {
                    blockMinutes = rule.getMinutes();
                    break;
                }
            }
            if (blockMinutes > 0) {
                long now = System.currentTimeMillis();
                String expiryKey = placement + item.getSourceId() + item.getPosId();
                // Multiplying by 60000L keeps the product in long, for example 5 minutes gives now
                // + 300000.
                expiries.put(expiryKey, now + blockMinutes * 60000L);
                Logger.debug(TAG, Strings.decode(";//2~:/'0~") + expiryKey + " " + blockMinutes);
                // Reports event type 8 with the block length passed as one extra key and value
                // pair.
                EventReporter.getInstance().sendEvent(
                        requestId, scene, placement, item.getSourceId(), item.getPosId(), 8, reason, message,
                        Strings.decode(":"), blockMinutes);
            }
        }
    }

    /**
     * Edits the placement alias map. If keyReplaceWith has an alias, keyToReplace is pointed at
     * the same value. Otherwise keyToReplace is removed, so lookups through this map find nothing
     * for it.
     */
    public final void replaceKeyEntry(String keyToReplace, String keyReplaceWith) {
        Map<String, AdSourceInfo> aliasMap = config.getPlacementGroups();
        if (aliasMap == null || aliasMap.isEmpty()) {
            return;
        }
        if (!aliasMap.containsKey(keyReplaceWith)) {
            aliasMap.remove(keyToReplace);
        } else {
            aliasMap.put(keyToReplace, aliasMap.get(keyReplaceWith));
        }
    }

    /**
     * A block ends exactly at its expiry because the comparison is strict, and expired entries are
     * never removed from the map.
     */
    public final boolean isBlocked(String placement, AdItem item, long now) {
        String key = placement + item.getSourceId() + item.getPosId();
        return expiries.containsKey(key) && expiries.get(key) > now;
    }

    public final long getExpiry(String placement, AdItem item) {
        String key = placement + item.getSourceId() + item.getPosId();
        // An item that was never blocked has no expiry, so its block counts as already over.
        Long expiry = expiries.get(key);
        return expiry != null ? expiry : 0L;
    }

    /**
     * The window index counts period-minute slots since the epoch. Example: period 30 and now
     * 3,600,000 ms give 3,600,000/30/60000 = 2. The same window increments the stored count; a new
     * window stores its index and restarts the count at 1, so only the latest window is kept. The
     * period must be above 0.
     */
    public final void recordShow(Context ctx, String placement, AdItem item, long now) {
        String timeFlagKey = TIME_KEY_PREFIX + placement + item.getSourceId() + item.getPosId();
        String countKey = COUNT_KEY_PREFIX + placement + item.getSourceId() + item.getPosId();
        long window = now / item.getPeriod() / 60000L;
        long lastPeriod = Prefs.getLong(ctx, timeFlagKey, 0L);
        if (window == lastPeriod) {
            int count = Prefs.getInt(ctx, countKey, 0);
            count++;
            Prefs.putInt(ctx, countKey, count);
        } else {
            Prefs.putLong(ctx, timeFlagKey, window);
            Prefs.putInt(ctx, countKey, 1);
        }
    }

    /**
     * True only while the stored window equals the current one and its count has reached
     * periodCap. A count from an older window never caps. A period of 0 or less means no cap.
     */
    public final boolean isFrequencyCapped(Context ctx, String placement, AdItem item, long now) {
        if (item.getPeriod() <= 0) {
            return false;
        }
        String timeFlagKey = TIME_KEY_PREFIX + placement + item.getSourceId() + item.getPosId();
        String countKey = COUNT_KEY_PREFIX + placement + item.getSourceId() + item.getPosId();
        long window = now / item.getPeriod() / 60000L;
        long lastPeriod = Prefs.getLong(ctx, timeFlagKey, 0L);
        if (window == lastPeriod) {
            int count = Prefs.getInt(ctx, countKey, 0);
            return count >= item.getPeriodCap();
        }
        return false;
    }

    /**
     * Same window check as isFrequencyCapped, but against fallbackCap, and used only on the
     * fallback path of selectWeightedItem.
     */
    public final boolean isFallbackCapReached(Context ctx, String placement, AdItem item, long now) {
        if (item.getPeriod() <= 0) {
            return false;
        }
        String timeFlagKey = TIME_KEY_PREFIX + placement + item.getSourceId() + item.getPosId();
        String countKey = COUNT_KEY_PREFIX + placement + item.getSourceId() + item.getPosId();
        long window = now / item.getPeriod() / 60000L;
        long lastPeriod = Prefs.getLong(ctx, timeFlagKey, 0L);
        if (window == lastPeriod) {
            int count = Prefs.getInt(ctx, countKey, 0);
            return count >= item.getFallbackCap();
        }
        return false;
    }

    /**
     * Reads the placement alias map rather than groups. It returns null when the map, the group or
     * its item list is missing, and otherwise returns a new list of the items whose source id is
     * in keys.
     */
    public List<AdItem> getItemsFromMap(String placement, Set<String> keys) {
        Map<String, AdSourceInfo> items = config.getPlacementGroups();
        if (items == null) {
            return null;
        }
        AdSourceInfo group = items.get(placement);
        if (group == null) {
            return null;
        }
        List<AdItem> list = group.getItems();
        if (list == null) {
            return null;
        }
        List<AdItem> result = new ArrayList<>(list.size());
        for (AdItem _item : list) {
            if (keys.contains(_item.getSourceId())) {
                result.add(_item);
            }
        }
        return result;
    }

    /**
     * Same filter over the groups map via getItemGroup. Config order is kept, which fixes the
     * cumulative draw bands and the fallback order in selectWeightedItem.
     */
    public List<AdItem> getItemsFromConfig(String placement, Set<String> keys) {
        AdSourceInfo group = getItemGroup(placement);
        if (group == null) {
            return null;
        }
        List<AdItem> list = group.getItems();
        if (list == null) {
            return null;
        }
        List<AdItem> result = new ArrayList<>(list.size());
        for (AdItem _item : list) {
            if (keys.contains(_item.getSourceId())) {
                result.add(_item);
            }
        }
        return result;
    }
}
