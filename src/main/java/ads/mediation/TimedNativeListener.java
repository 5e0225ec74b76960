/*
 * Native listener for loads raced against a timeout. firstAnswer gates load results: it lets
 * through only the first load or error, and only if the timeout has not fired, cancelling the
 * timeout as it does. Ready, show and click events are not gated; they are reported where the code
 * does so and forwarded on the UI thread while the activity is alive. Subclasses may override
 * retry to load again after an error.
 */
package ads.mediation;

import android.app.Activity;

import sdk.adapter.AdEvents;
import sdk.constants.AdTypes;
import sdk.model.AdGroup.AdItem;

/**
 * Answers a native load that runs against a timeout (AdManager.loadAdWithTimeout): the first
 * answer stops the timeout, and an answer after the timeout fired is dropped.
 */
public class TimedNativeListener extends MediationListener implements AdEvents.NativeListener {

    /**
     * Shared with the timeout so both sides agree on whether the timeout fired before this
     * listener answered.
     */
    final boolean[] timedOutFlag;
    final Runnable timeoutRunnable;
    final AdManager.NativeAdCallback callback;
    /** True until the load is answered. */
    final boolean[] pending;

    public TimedNativeListener(AdManager manager, AdItem item, String requestId, String placement,
                               boolean[] timedOutFlag, Runnable timeoutRunnable,
                               AdManager.NativeAdCallback callback, Activity activity) {
        // A plain timed load gets its own pending flag, while NativeLoadListener passes one in.
        this(manager, item, new boolean[]{true}, requestId, placement, timedOutFlag, timeoutRunnable, callback,
                activity);
    }

    TimedNativeListener(AdManager manager, AdItem item, boolean[] pending, String requestId, String placement,
                        boolean[] timedOutFlag, Runnable timeoutRunnable, AdManager.NativeAdCallback callback,
                        Activity activity) {
        super(manager, activity, item, requestId, placement, AdTypes.nativeAd);
        this.pending = pending;
        this.timedOutFlag = timedOutFlag;
        this.timeoutRunnable = timeoutRunnable;
        this.callback = callback;
    }

    /** False when the timeout fired first or the load was answered already. */
    final boolean firstAnswer() {
        // For example, a load that arrives after the timeout set timedOutFlag returns false here
        // and is dropped without a report.
        if (timedOutFlag[0] || !pending[0]) {
            return false;
        }
        pending[0] = false;
        // Cancelling the timeout here keeps it from also answering this request.
        cancel(timeoutRunnable);
        return true;
    }

    @Override
    public void onAdLoad(final AdEvents.NativeAd ad) {
        if (!firstAnswer()) {
            return;
        }
        event(6);
        ui(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onAdLoaded(requestId, ad);
                }
            }
        });
    }

    @Override
    public void onAdReady() {
        ui(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onAdReady(requestId);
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
    public void onError(final int code, String msg) {
        if (!firstAnswer()) {
            return;
        }
        // Each failed attempt is reported once, before any retry.
        final String filtered = reportError(code, msg);
        // When retry starts a new load the callback hears nothing, so only the final failure
        // reaches the host.
        if (!retry()) {
            ui(new Runnable() {
                public void run() {
                    if (callback != null) {
                        callback.onError(requestId, code, filtered);
                    }
                }
            });
        }
    }

    /** A candidate load is not tried again. */
    boolean retry() {
        // A plain timed load gives up after one error.
        return false;
    }
}
