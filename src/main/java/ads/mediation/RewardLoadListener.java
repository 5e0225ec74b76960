package ads.mediation;

import android.app.Activity;

import sdk.model.AdGroup.AdItem;

/**
 * Answers the main reward load (AdManager.loadRewardAd). On a load error it loads again, through
 * findAdSource, which skips an item blocked by the error, while tries and time remain.
 */
public class RewardLoadListener extends CandidateRewardListener {

    final int tries;
    final long retryUntil;

    public RewardLoadListener(AdManager manager, AdItem item, String requestId, boolean[] pending,
                              Runnable timeoutRunnable, String placement, AdManager.AdEventListener listener,
                              Activity activity, String extra, int tries, long retryUntil) {
        super(manager, item, requestId, pending, timeoutRunnable, placement, listener, activity, extra);
        this.tries = tries;
        this.retryUntil = retryUntil;
    }

    @Override
    boolean retry() {
        if (tries <= 0 || System.currentTimeMillis() >= retryUntil) {
            return false;
        }
        AdManager.callLoadRewardAd(manager, activity, requestId, placement, extra, listener, tries - 1, retryUntil);
        return true;
    }
}
