/*
 * Runnable that picks and shows a native ad for one placement. With no candidate items it makes
 * only the main request, whose Direct callback shows the ad as soon as it loads. With candidates
 * it fires the main request and one timed load per candidate, all sharing an ads array, an ids
 * array and a best-index holder. Each answer fills its Slot and asks the manager to choose among
 * the slots, and only the chosen slot passes later events to the host callback. All loads share
 * one deadline: start time plus the configured timeout.
 */
package ads.mediation;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import app.ads.AdConfigManager;

import com.mob.adsdk.AdException;

import sdk.adapter.AdEvents.NativeAd;
import sdk.model.AdGroup.AdItem;
import sdk.util.IdGen;

import java.util.List;

/**
 * The native twin of AdManager.showRewardAdFlow, run once the SDK has started: with candidates in
 * the placement's alias group it loads them beside the main request and shows the best eCPM, else
 * it shows the main request's ad in the container.
 */
public class NativeShowTask implements Runnable {

    final AdManager manager;
    final long startTime;
    final int tries;
    final AdManager.SimpleAdCallback callback;
    final Activity activity;
    final String requestId;
    final String placement;
    final ViewGroup container;
    final View anchor;

    public NativeShowTask(AdManager manager, long startTime, int tries, AdManager.SimpleAdCallback callback,
                          Activity activity, String requestId, String placement, ViewGroup container, View anchor) {
        this.manager = manager;
        this.startTime = startTime;
        this.tries = tries;
        this.callback = callback;
        this.activity = activity;
        this.requestId = requestId;
        this.placement = placement;
        this.container = container;
        this.anchor = anchor;
    }

    @Override
    public void run() {
        // The deadline counts from startTime rather than from now, and a current config must be
        // cached for getTimeout to be read.
        long deadline = startTime + AdConfigManager.getInstance().getCurrentConfig().getTimeout();
        // Candidates are limited to sources whose loader is registered with the manager.
        List<AdItem> items = AdConfigManager.getInstance().getItemsFromMap(placement,
                AdManager.getLoaders(manager).keySet());
        if (items == null || items.isEmpty()) {
            AdManager.callLoadNativeExpressAd(manager, activity, requestId, placement, container, anchor, deadline,
                    new Direct(), tries, deadline);
            return;
        }
        // one slot per candidate plus the last slot for the main request; the best eCPM is shown
        Object[] ads = new Object[items.size() + 1];
        String[] ids = new String[items.size() + 1];
        // Stays -1 until callSelectBestNativeAd picks a slot, so no Slot forwards events before
        // then.
        int[] bestIndexHolder = new int[]{-1};
        AdManager.callLoadNativeExpressAd(manager, activity, requestId, placement, container, anchor, deadline,
                new Slot(items.size(), ads, ids, bestIndexHolder), tries, deadline);
        for (int i = 0; i < items.size(); ++i) {
            // Each candidate gets its own fresh request id, so its events are kept apart from the
            // main request's.
            AdManager.callLoadAdWithTimeout(manager, items.get(i), activity, IdGen.newId(), placement, container,
                    anchor, deadline, new Slot(i, ads, ids, bestIndexHolder));
        }
    }

    /** The main request alone: its ad is shown when it loads. */
    class Direct implements AdManager.NativeAdCallback {
        public void onAdReady(String id) {
            if (null != callback) {
                callback.onAdReady(id);
            }
        }

        public void onAdLoaded(String id, NativeAd ad) {
            // The ad is put in the container before onAdLoad, so the host hears of the load with
            // the ad already placed.
            ad.show(activity, container);
            if (null != callback) {
                callback.onAdLoad(id);
            }
        }

        public void onAdClick(String id) {
            if (null != callback) {
                callback.onAdClick(id);
            }
        }

        public void onAdShow(String id) {
            if (null != callback) {
                callback.onAdShow(id);
            }
        }

        public void onError(String id, int code, String msg) {
            if (null != callback) {
                callback.onError(id, code, msg);
            }
        }
    }

    /** One competing request: its answer fills its slot, and only the shown one passes events on. */
    class Slot implements AdManager.NativeAdCallback {
        final int index;
        final Object[] ads;
        final String[] ids;
        final int[] bestIndexHolder;

        Slot(int index, Object[] ads, String[] ids, int[] bestIndexHolder) {
            this.index = index;
            this.ads = ads;
            this.ids = ids;
            this.bestIndexHolder = bestIndexHolder;
        }

        boolean shown() {
            // Forwards only for the selected slot, and only when the host gave a callback.
            return bestIndexHolder[0] == index && null != callback;
        }

        public void onAdReady(String id) {
            if (shown()) {
                callback.onAdReady(id);
            }
        }

        public void onAdLoaded(String id, NativeAd ad) {
            ads[index] = ad;
            ids[index] = id;
            // Selection runs again on every answer, with whatever slots have filled so far.
            AdManager.callSelectBestNativeAd(manager, activity, container, ads, ids, bestIndexHolder, callback);
        }

        public void onAdClick(String id) {
            if (shown()) {
                callback.onAdClick(id);
            }
        }

        public void onAdShow(String id) {
            if (shown()) {
                callback.onAdShow(id);
            }
        }

        public void onError(String id, int code, String msg) {
            if (ads[index] == null) {
                // A failed load stores its AdException so the slot counts as answered during
                // selection. An error after the slot already holds an ad is passed on only if this
                // slot is the shown one.
                ads[index] = new AdException(code, msg);
                ids[index] = id;
                AdManager.callSelectBestNativeAd(manager, activity, container, ads, ids, bestIndexHolder, callback);
            } else if (shown()) {
                callback.onError(id, code, msg);
            }
        }
    }
}
