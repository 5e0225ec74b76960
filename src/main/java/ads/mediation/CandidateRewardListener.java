/*
 * Reward listener for a load that races a timeout. Candidate loads use it directly, and
 * RewardLoadListener uses it through the package constructor. The first answer flips a shared
 * pending flag, cancels the timeout and clears the manager's requesting state; later load answers
 * are ignored. Events after the load (show, click, reward, close, video complete) are reported
 * where the code does so and forwarded on the UI thread while the activity is alive.
 */
package ads.mediation;

import android.app.Activity;

import sdk.adapter.AdEvents;
import sdk.constants.AdTypes;
import sdk.model.AdGroup.AdItem;

/**
 * Answers a reward load beside the main one (AdManager.loadCandidateRewardAd). The first answer
 * stops the timeout and ends the reward request; the adapter drops answers after the timeout.
 */
public class CandidateRewardListener extends MediationListener implements AdEvents.RewardListener {

    final Runnable timeoutRunnable;
    final AdManager.AdEventListener listener;
    final String extra;
    /** True until the load is answered; errors after that come from the shown ad. */
    final boolean[] pending;

    public CandidateRewardListener(AdManager manager, AdItem item, String requestId, Runnable timeoutRunnable,
                                   String placement, AdManager.AdEventListener listener, Activity activity,
                                   String extra) {
        // A candidate gets its own flag, starting as pending.
        this(manager, item, requestId, new boolean[]{true}, timeoutRunnable, placement, listener, activity, extra);
    }

    CandidateRewardListener(AdManager manager, AdItem item, String requestId, boolean[] pending,
                            Runnable timeoutRunnable, String placement, AdManager.AdEventListener listener,
                            Activity activity, String extra) {
        super(manager, activity, item, requestId, placement, AdTypes.reward);
        this.pending = pending;
        this.timeoutRunnable = timeoutRunnable;
        this.listener = listener;
        this.extra = extra;
    }

    @Override
    public void onAdLoad(final AdEvents.SplashAd ad) {
        // A second load answer, or one after an error already ended the request, is dropped, so
        // the listener hears onAdLoaded at most once.
        if (!pending[0]) {
            return;
        }
        pending[0] = false;
        cancel(timeoutRunnable);
        // The request is over once loaded, so the manager is no longer marked as requesting.
        AdManager.setRequesting(manager, false);
        event(6);
        ui(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded(requestId, ad);
                }
            }
        });
    }

    @Override
    public void onVideoCached() {
        ui(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onVideoCached(requestId);
                }
            }
        });
    }

    @Override
    public void onAdShow() {
        event(1);
        ui(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onAdShow(requestId);
                }
            }
        });
    }

    @Override
    public void onAdClick() {
        clicked();
        ui(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onAdClick(requestId);
                }
            }
        });
    }

    @Override
    public void onAdClose() {
        ui(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onAdClose(requestId);
                }
            }
        });
    }

    @Override
    public void onReward(final String rewardName) {
        ui(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onReward(requestId, rewardName);
                }
            }
        });
    }

    @Override
    public void onVideoComplete() {
        event(5);
        ui(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onVideoComplete(requestId);
                }
            }
        });
    }

    @Override
    public void onError(final int code, String msg) {
        final String filtered;
        // A pending error is a load failure: it is reported and may be retried. An error after the
        // load comes from the shown ad, and only its message is filtered, with no error report.
        if (pending[0]) {
            pending[0] = false;
            cancel(timeoutRunnable);
            filtered = reportError(code, msg);
            // When retry starts another load, the listener is not told and requesting stays set,
            // because the new load will answer.
            if (retry()) {
                return;
            }
            AdManager.setRequesting(manager, false);
        } else {
            filtered = AdManager.callFilterMessage(manager, msg);
        }
        ui(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onError(requestId, code, filtered);
                }
            }
        });
    }

    /** A candidate load is not tried again. */
    boolean retry() {
        // Overridden by RewardLoadListener; here a load error always goes straight to the
        // listener.
        return false;
    }
}
