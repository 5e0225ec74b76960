/*
 * Main native load listener that adds retries to TimedNativeListener. After a load error has been
 * reported, retry loads the placement again with one try fewer, keeping the same request id,
 * container, deadline and retry limit.
 */
package ads.mediation;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import sdk.model.AdGroup.AdItem;

/**
 * Answers the main native load (AdManager.loadNativeExpressAd). On an error it loads again,
 * through findAdSource, which skips an item blocked by the error, while tries and time remain.
 */
public class NativeLoadListener extends TimedNativeListener {

    final int tries;
    final long retryUntil;
    final ViewGroup container;
    final View anchor;
    final long deadline;

    public NativeLoadListener(AdManager manager, AdItem item, boolean[] pending, String requestId, String placement,
                              boolean[] timedOutFlag, Runnable timeoutRunnable, AdManager.NativeAdCallback callback,
                              Activity activity, int tries, long retryUntil, ViewGroup container, View anchor,
                              long deadline) {
        super(manager, item, pending, requestId, placement, timedOutFlag, timeoutRunnable, callback, activity);
        this.tries = tries;
        this.retryUntil = retryUntil;
        this.container = container;
        this.anchor = anchor;
        this.deadline = deadline;
    }

    @Override
    boolean retry() {
        // Stops when no tries remain or retryUntil has passed. For example, tries 2 allows two
        // reloads (with 1, then 0), and the third error reaches the callback.
        if (tries <= 0 || System.currentTimeMillis() >= retryUntil) {
            return false;
        }
        AdManager.callLoadNativeExpressAd(manager, activity, requestId, placement, container, anchor, deadline,
                callback, tries - 1, retryUntil);
        return true;
    }
}
