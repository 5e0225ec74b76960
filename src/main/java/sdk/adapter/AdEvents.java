package sdk.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ads.mediation.AdManager;

import sdk.model.AdGroup.AdItem;
import sdk.model.AdGroup.AdSourceConfig;

import java.util.List;

/**
 * An ad source's adapter: started once with its config, then asked for ads of each format. Each
 * load answers its listener once with an ad or an error; the shown ad then tells show, click and
 * close.
 */
public abstract class AdEvents {

    /** True when the source's SDK is in the app. */
    public abstract boolean isLoaded();

    /** True when the source must wait for the cached config before it starts. */
    public abstract boolean isExpired();

    public abstract void init(Context context, AdSourceConfig config, InitParams params, RequestCallback callback);

    public abstract void loadSplash(Activity activity, AdItem item, float timeoutSeconds, SplashListener listener);

    public abstract void loadBanner(Activity activity, AdItem item, ViewGroup container, float width, float height,
                                    BannerListener listener);

    /**
     * candidate: loaded beside the main request to compete on eCPM. remainingMillis: the time left
     * before the caller gives up.
     */
    public abstract void loadNative(Activity activity, AdItem item, boolean candidate, ViewGroup container,
                                    View anchor, int remainingMillis, NativeListener listener);

    public abstract void loadNativeList(Activity activity, AdItem item, float timeoutSeconds, int count,
                                        ListListener listener);

    public abstract void loadFeedList(Activity activity, AdItem item, int count, FeedListener listener);

    /**
     * timedOut[0] is set by the caller once it stopped waiting: an answer after that is dropped.
     * userData: the host's custom data, for the source's reward verification.
     */
    public abstract void loadReward(Activity activity, AdItem item, boolean candidate, boolean[] timedOut,
                                    String requestId, String userData, RewardListener listener);

    public static class InitParams {
        public boolean checked;
        public boolean hidden;
        public String cachedConfig;

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        public void setCachedConfig(String cachedConfig) {
            this.cachedConfig = cachedConfig;
        }
    }

    public interface RequestCallback {
        void onSuccess();

        void onFailure(String errMsg);
    }

    public interface SplashListener {
        void onAdLoad();

        void onAdShow();

        void onAdClick();

        void onAdClose();

        void onError(int code, String msg);
    }

    public interface BannerListener {
        void onAdLoad(AdManager.RefreshableAd ad);

        void onAdShow();

        void onAdClick();

        void onAdClose();

        void onError(int code, String msg);
    }

    public interface NativeListener {
        void onAdLoad(NativeAd ad);

        /** The shown ad is laid out in its container. */
        void onAdReady();

        void onAdShow();

        void onAdClick();

        void onError(int code, String msg);
    }

    /** Ids passed are those of each ad; onError with a null id fails the whole list. */
    public interface ListListener {
        void onAdLoad(List<AdManager.AdView> ads);

        void onAdShow(String id);

        void onAdClick(String id);

        void onAdClose(String id);

        void onError(String id, int code, String msg);
    }

    /** Ids passed are those of each ad; onError with a null id fails the whole list. */
    public interface FeedListener {
        void onAdLoad(List<AdManager.FeedAd> ads);

        void onAdShow(String id);

        void onAdClick(String id);

        void onError(String id, int code, String msg);

        void onVideoStart(String id);

        void onVideoPause(String id);

        void onVideoResume(String id);

        void onVideoComplete(String id);
    }

    public interface RewardListener {
        void onAdLoad(SplashAd ad);

        void onVideoCached();

        void onAdShow();

        void onAdClick();

        void onAdClose();

        void onReward(String rewardName);

        void onVideoComplete();

        void onError(int code, String msg);
    }

    /** A loaded ad that competes on eCPM before it is shown. */
    public interface BiddingAd {
        /** The price the source bid, 0 when it gives none. */
        int getECPM();

        /** The price the config sets for the item. */
        int getFallbackEcpm();

        void sendWinNotification(int price);

        void sendLossNotification(int winPrice, int reason, String winner);
    }

    public interface NativeAd extends BiddingAd {
        void show(Activity activity, ViewGroup container);
    }

    /** A loaded full-screen ad (splash or reward video). */
    public interface SplashAd extends BiddingAd {
        void show(Activity activity);
    }

    /** What the reward video screen tells. */
    public interface Listener {
        void onAdShow();

        void onAdClick();

        void onAdClose();

        void onReward(String rewardName);

        void onVideoComplete();

        void onError(int code, String msg);
    }
}
