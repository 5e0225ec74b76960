/*
 * Adapter-side banner listener. Load and show are reported as 6 and 1, clicks go through clicked
 * and errors through reportError, and each event then reaches the host's callback. The callback
 * runs on the UI thread, and only while the activity is alive and a callback was given. Close is
 * passed on without a report.
 */
package ads.mediation;

import android.app.Activity;

import sdk.adapter.AdEvents;
import sdk.constants.AdTypes;
import sdk.model.AdGroup.AdItem;

/** Answers a banner load for AdManager.loadExpressAd. */
public class BannerLoadListener extends MediationListener implements AdEvents.BannerListener {

    final AdManager.BannerAdCallback callback;

    public BannerLoadListener(AdManager manager, String requestId, String placement, AdItem item, Activity activity,
                              AdManager.BannerAdCallback callback) {
        super(manager, activity, item, requestId, placement, AdTypes.banner);
        this.callback = callback;
    }

    @Override
    public void onAdLoad(final AdManager.RefreshableAd ad) {
        event(6);
        // The load was reported before this post, so it is counted even when the activity is gone
        // and the callback is skipped.
        ui(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onAdLoad(requestId, ad);
                }
            }
        });
    }

    @Override
    public void onAdShow() {
        event(1);
        ui(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onAdShow(requestId);
                }
            }
        });
    }

    @Override
    public void onAdClick() {
        clicked();
        ui(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onAdClick(requestId);
                }
            }
        });
    }

    @Override
    public void onAdClose() {
        ui(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onAdClose(requestId);
                }
            }
        });
    }

    @Override
    public void onError(final int code, String msg) {
        // The error is reported before the post, and the host receives the filtered message rather
        // than the adapter's raw one.
        final String filtered = reportError(code, msg);
        ui(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onError(requestId, code, filtered);
                }
            }
        });
    }
}
