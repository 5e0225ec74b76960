/*
 * Adapter-side splash listener. Load and show are reported as 6 and 1, clicks go through clicked,
 * and errors are reported with their message filtered. Each event then reaches the host's callback
 * on the UI thread while the activity is alive. Close is forwarded without a report.
 */
package ads.mediation;

import android.app.Activity;

import sdk.adapter.AdEvents;
import sdk.constants.AdTypes;
import sdk.model.AdGroup.AdItem;

/** Answers a splash load for AdManager.loadSplashAd. */
public class SplashLoadListener extends MediationListener implements AdEvents.SplashListener {

    final AdManager.SplashAdCallback callback;

    public SplashLoadListener(AdManager manager, String requestId, String placement, AdItem item,
                              AdManager.SplashAdCallback callback, Activity activity) {
        super(manager, activity, item, requestId, placement, AdTypes.splash);
        this.callback = callback;
    }

    @Override
    public void onAdLoad() {
        // Reported even when the activity is gone, since ui guards only the callback.
        event(6);
        ui(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onAdLoad(requestId);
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
        // The filtered message, not the adapter's raw one, is what the host receives.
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
