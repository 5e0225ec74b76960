/*
 * Serves ads straight from the config, with no network of its own. Each load posts to the main
 * thread, takes the item's next AdData through next(), and answers its listener. Splash and banner
 * views are added during the load; native, list and feed views are added when the host shows or
 * renders them, and reward ads open a separate screen. plainView() builds the single layout that
 * all these formats use and wires its click to reporting and AdDownloader. shown() reports the
 * show event on a later pass of the main loop, then tells the listener. The per-pos-id cursor is
 * the only state shared between loads, and next() is synchronized over it.
 */
package sdk.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ads.mediation.AdManager;

import app.ads.AdConfigManager;
import app.ads.EventReporter;

import com.mob.adsdk.activity.RewardVideoActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import d2.data.AdData;
import d2.event.TouchEvent;

import sdk.model.AdGroup;
import sdk.model.AdGroup.AdItem;
import sdk.model.AdGroup.AdSourceConfig;
import sdk.util.AdDownloader;
import sdk.util.ClickUtil;
import sdk.util.DensityUtil;
import sdk.util.IdGen;
import sdk.util.PackageUtil;
import sdk.video.VideoPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's own ad source ("d2"): its ads come in the config (AdGroup.getAdDataMap(), keyed by the
 * item's pos id). Reward ads play in RewardVideoActivity; the other formats show one plain view
 * (cover, title, download button), the feed ad playing the video over its cover. Every load is
 * answered on the main thread; an item with no ad data answers with NO_AD. A native ad given no
 * container shows nothing.
 */
public class D2Adapter extends AdEvents {

    /**
     * The error code a load gives when next() finds no ad; a reward load also gives it when the ad
     * has no video.
     */
    public static final int NO_AD = 204;
    public static final String NO_AD_MSG = "no ad data for the item";
    /** How long a splash stays unless it is closed first. */
    public static final long SPLASH_MILLIS = 5000;
    /** Tracking events of the plain view: shown, clicked. */
    public static final int EVENT_SHOW = 11;
    public static final int EVENT_CLICK = 12;

    /**
     * Loads, closes, refreshes and show reports all run through this main-thread handler; next()
     * also locks itself over the cursor.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The next ad to give out of each pos id's list. */
    public final Map<String, Integer> cursor = new HashMap<>();

    @Override
    public boolean isLoaded() {
        // Always reports present, since these ads need no outside SDK.
        return true;
    }

    @Override
    public boolean isExpired() {
        // Never waits for a cached config before starting.
        return false;
    }

    @Override
    public void init(Context context, AdSourceConfig config, InitParams params, RequestCallback callback) {
        // There is nothing to set up, because the config is read at each load; config and params
        // are ignored and success is answered at once.
        callback.onSuccess();
    }

    /** The next ad of the item's list, in turn, or null when the config has none for it. */
    public final synchronized AdData next(AdItem item) {
        AdGroup config = AdConfigManager.getInstance().getCurrentConfig();
        Map<String, List<AdData>> map = config != null ? config.getAdDataMap() : null;
        List<AdData> list = map != null ? map.get(item.getPosId()) : null;
        // A null config, a missing map or an empty list all give null, and the cursor is left
        // unchanged.
        if (list == null || list.isEmpty()) {
            return null;
        }
        // Round robin: the cursor counts the ads given out per pos id and the modulo wraps it over
        // the list, so three ads give indices 0, 1, 2, 0. The list is read afresh each time, so a
        // config with a different size continues from the old count, e.g. a count of 5 on a two-ad
        // list gives index 1.
        Integer at = cursor.get(item.getPosId());
        int index = at != null ? at : 0;
        cursor.put(item.getPosId(), index + 1);
        return list.get(index % list.size());
    }

    @Override
    public void loadSplash(final Activity activity, final AdItem item, float timeoutSeconds,
                           final SplashListener listener) {
        // The listener hears onAdLoad before the splash view exists; the view is then added in
        // this same task.
        handler.post(new Runnable() {
            public void run() {
                final AdData data = next(item);
                if (data == null) {
                    listener.onError(NO_AD, NO_AD_MSG);
                    return;
                }
                listener.onAdLoad();
                // The splash covers the activity's content frame rather than a container given by
                // the host.
                final ViewGroup content = activity.findViewById(android.R.id.content);
                // An array, so that the close runnable, made before plainView creates the view,
                // can still reach the view.
                final View[] view = new View[1];
                final Runnable close = new Runnable() {
                    public void run() {
                        // The parent check makes the close happen once. Both the close mark and
                        // the timed close end here, and whichever comes second finds the view
                        // already removed. When the tap comes first, removeCallbacks(this) drops
                        // the pending timed close.
                        if (view[0].getParent() != null) {
                            handler.removeCallbacks(this);
                            content.removeView(view[0]);
                            listener.onAdClose();
                        }
                    }
                };
                view[0] = plainView(activity, data, null, new Runnable() {
                    public void run() {
                        listener.onAdClick();
                    }
                }, close);
                // White, so the content below does not show through the padding around the layout.
                view[0].setBackgroundColor(Color.WHITE);
                view[0].setClickable(true);
                content.addView(view[0], new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                shown(view[0], data, new Runnable() {
                    public void run() {
                        listener.onAdShow();
                    }
                });
                // Closes on its own after SPLASH_MILLIS unless the close mark is tapped first.
                handler.postDelayed(close, SPLASH_MILLIS);
            }
        });
    }

    @Override
    public void loadBanner(final Activity activity, final AdItem item, final ViewGroup container, final float width,
                           final float height, final BannerListener listener) {
        handler.post(new Runnable() {
            public void run() {
                AdData data = next(item);
                if (data == null) {
                    listener.onError(NO_AD, NO_AD_MSG);
                    return;
                }
                // The listener gets the ad before its first render, so it can set a refresh
                // interval; render() then restarts the timer with whatever interval is set by
                // then.
                BannerAd ad = new BannerAd(activity, item, container, width, height, listener);
                listener.onAdLoad(ad);
                ad.render(data);
            }
        });
    }

    /** A banner in its container; it turns to the item's next ad every refresh interval. */
    public class BannerAd implements AdManager.RefreshableAd {
        final Activity activity;
        final AdItem item;
        final ViewGroup container;
        final int width;
        final int height;
        final BannerListener listener;
        /**
         * The view now in the container; null before the first render and after destroy.
         */
        View view;
        boolean destroyed;
        final Runnable refresh = new Runnable() {
            public void run() {
                // render() schedules the next tick, so refreshes chain. A tick that finds no ad
                // for the item renders nothing and schedules nothing, which ends the chain until
                // setRefreshInterval is called again.
                AdData data = next(item);
                if (!destroyed && data != null) {
                    render(data);
                }
            }
        };
        /**
         * Zero, the default, or a negative value keeps refreshing off.
         */
        int intervalSeconds;

        BannerAd(Activity activity, AdItem item, ViewGroup container, float width, float height,
                 BannerListener listener) {
            this.activity = activity;
            this.item = item;
            this.container = container;
            // Sizes come in dp and become pixels; a width of zero or less fills the container, and
            // a height of zero or less wraps the content.
            this.width = width > 0 ? DensityUtil.dp2px(activity, width) : ViewGroup.LayoutParams.MATCH_PARENT;
            this.height = height > 0 ? DensityUtil.dp2px(activity, height) : ViewGroup.LayoutParams.WRAP_CONTENT;
            this.listener = listener;
        }

        final void render(AdData data) {
            // Removes the previous ad's view, so the container holds one banner at a time.
            if (view != null) {
                container.removeView(view);
            }
            view = plainView(activity, data, null, new Runnable() {
                public void run() {
                    listener.onAdClick();
                }
            }, new Runnable() {
                // A tap on the close mark destroys the banner, which stops its refresh, before the
                // host is told.
                public void run() {
                    destroy();
                    listener.onAdClose();
                }
            });
            // Added with the pixel size worked out in the constructor.
            container.addView(view, new ViewGroup.LayoutParams(width, height));
            shown(view, data, new Runnable() {
                public void run() {
                    listener.onAdShow();
                }
            });
            // The timer restarts from each render: with an interval of 30 the banner turns 30
            // seconds after each render.
            schedule();
        }

        final void schedule() {
            // Removing first keeps at most one refresh pending, so calling schedule twice does not
            // double the rate.
            handler.removeCallbacks(refresh);
            if (intervalSeconds > 0 && !destroyed) {
                handler.postDelayed(refresh, intervalSeconds * 1000L);
            }
        }

        @Override
        public void setRefreshInterval(int interval) {
            // Takes effect at once: the pending refresh is dropped and a new one is counted from
            // now.
            intervalSeconds = interval;
            schedule();
        }

        @Override
        public void destroy() {
            // The flag keeps a refresh that was already queued, and any later setRefreshInterval,
            // from rendering again.
            destroyed = true;
            handler.removeCallbacks(refresh);
            if (view != null) {
                container.removeView(view);
                view = null;
            }
        }
    }

    @Override
    public void loadNative(final Activity activity, final AdItem item, boolean candidate, ViewGroup container,
                           View anchor, int remainingMillis, final NativeListener listener) {
        handler.post(new Runnable() {
            public void run() {
                final AdData data = next(item);
                if (data == null) {
                    listener.onError(NO_AD, NO_AD_MSG);
                    return;
                }
                // The ad makes no bid: getECPM() gives 0 and getFallbackEcpm() gives the item's
                // configured price, while win and loss notices are ignored.
                listener.onAdLoad(new NativeAd() {
                    public int getECPM() {
                        return 0;
                    }

                    public int getFallbackEcpm() {
                        return item.getEcpm();
                    }

                    public void sendWinNotification(int price) {
                    }

                    public void sendLossNotification(int winPrice, int reason, String winner) {
                    }

                    public void show(Activity shownIn, ViewGroup into) {
                        // Without a container, neither onAdReady nor onAdShow is sent.
                        if (into == null) {
                            return;
                        }
                        // No close runnable is passed, so the native view has no close mark.
                        View view = plainView(shownIn, data, null, new Runnable() {
                            public void run() {
                                listener.onAdClick();
                            }
                        }, null);
                        // Clears the container first, so showing again replaces the earlier view.
                        into.removeAllViews();
                        into.addView(view);
                        shown(view, data, new Runnable() {
                            public void run() {
                                // Ready and show are sent together, from the posted show report.
                                listener.onAdReady();
                                listener.onAdShow();
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void loadNativeList(final Activity activity, final AdItem item, float timeoutSeconds, final int count,
                               final ListListener listener) {
        handler.post(new Runnable() {
            public void run() {
                // As long as the config stays the same during the loop, next() returns null only
                // on its first call, when the item's list is empty. The load then fails the whole
                // list with a null id. Otherwise it fills all count slots and repeats ads when
                // count is larger than the list: 5 on a two-ad list gives ads 0, 1, 0, 1, 0. A
                // count of 0 answers at once with an empty list.
                List<AdManager.AdView> ads = new ArrayList<>(count);
                for (int i = 0; i < count; ++i) {
                    AdData data = next(item);
                    if (data == null) {
                        listener.onError(null, NO_AD, NO_AD_MSG);
                        return;
                    }
                    ads.add(new ListAd(activity, data, listener));
                }
                listener.onAdLoad(ads);
            }
        });
    }

    /** One ad of a list, rendered into the container the host gives. */
    public class ListAd implements AdManager.AdView {
        /**
         * A new id for each ad, sent with each of its callbacks so the host can tell the list's
         * ads apart.
         */
        final String id = IdGen.newId();
        final Activity activity;
        final AdData data;
        final ListListener listener;
        View view;

        ListAd(Activity activity, AdData data, ListListener listener) {
            this.activity = activity;
            this.data = data;
            this.listener = listener;
        }

        @Override
        public void render(ViewGroup container) {
            // Rendering again first takes out the earlier view, so the ad sits in one container at
            // a time.
            destroy();
            view = plainView(activity, data, null, new Runnable() {
                public void run() {
                    listener.onAdClick(id);
                }
            }, new Runnable() {
                public void run() {
                    destroy();
                    listener.onAdClose(id);
                }
            });
            container.addView(view);
            shown(view, data, new Runnable() {
                public void run() {
                    listener.onAdShow(id);
                }
            });
        }

        @Override
        public void destroy() {
            // Takes the view from its current parent; calling it again, or before any render, does
            // nothing.
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view = null;
        }

        @Override
        public String getId() {
            return id;
        }
    }

    @Override
    public void loadFeedList(final Activity activity, final AdItem item, final int count,
                             final FeedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                List<AdManager.FeedAd> ads = new ArrayList<>(count);
                // The same loop as loadNativeList: either a failure with a null id or count ads,
                // with repeats.
                for (int i = 0; i < count; ++i) {
                    AdData data = next(item);
                    if (data == null) {
                        listener.onError(null, NO_AD, NO_AD_MSG);
                        return;
                    }
                    ads.add(new FeedAd(activity, data, listener));
                }
                listener.onAdLoad(ads);
            }
        });
    }

    /** A feed ad: the plain view with the ad's video playing, muted, over the cover. */
    public class FeedAd implements AdManager.FeedAd, VideoPlayer.PlayStateListener {
        final String id = IdGen.newId();
        final Activity activity;
        final AdData data;
        final FeedListener listener;
        View view;
        VideoPlayer player;

        FeedAd(Activity activity, AdData data, FeedListener listener) {
            this.activity = activity;
            this.data = data;
            this.listener = listener;
        }

        @Override
        public void render(ViewGroup container) {
            // Releases any earlier player and view before building new ones.
            destroy();
            // Only an ad with a video URL gets a player; without one, the feed ad is the cover
            // alone and sends no video callbacks.
            if (!TextUtils.isEmpty(data.getVideoUrl())) {
                player = new VideoPlayer(activity);
                player.setMute(true);
                player.setUrl(data.getVideoUrl());
                player.setPlayStateListener(this);
            }
            view = plainView(activity, data, player, new Runnable() {
                public void run() {
                    listener.onAdClick(id);
                }
            }, null);
            container.addView(view);
            shown(view, data, new Runnable() {
                public void run() {
                    listener.onAdShow(id);
                }
            });
            // The player is started only after the view holding it has been added to the
            // container.
            if (player != null) {
                player.start();
            }
        }

        @Override
        public void onPlayStateChanged(int state) {
            // Maps player states to the feed callbacks and ignores any other state; a video error
            // becomes an onError for this ad, with the STATE_ERROR value as its code.
            if (state == VideoPlayer.STATE_PLAYING) {
                listener.onVideoStart(id);
            } else if (state == VideoPlayer.STATE_RESUMED) {
                listener.onVideoResume(id);
            } else if (state == VideoPlayer.STATE_PAUSED) {
                listener.onVideoPause(id);
            } else if (state == VideoPlayer.STATE_COMPLETED) {
                listener.onVideoComplete(id);
            } else if (state == VideoPlayer.STATE_ERROR) {
                listener.onError(id, VideoPlayer.STATE_ERROR, "video error");
            }
        }

        @Override
        public void pauseVideo() {
            // Pause and resume do nothing before render or after destroy, when there is no player.
            if (player != null) {
                player.pause();
            }
        }

        @Override
        public void resumeVideo() {
            if (player != null) {
                player.resume();
            }
        }

        @Override
        public void destroy() {
            // The player is released and cleared, so later pause and resume calls find nothing to
            // act on.
            if (player != null) {
                player.release();
                player = null;
            }
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view = null;
        }
    }

    @Override
    public void loadReward(Activity activity, final AdItem item, boolean candidate, final boolean[] timedOut,
                           String requestId, String userData, final RewardListener listener) {
        handler.post(new Runnable() {
            public void run() {
                // Once the caller has stopped waiting, the load is dropped without any callback
                // and before the cursor moves.
                if (timedOut[0]) {
                    return;
                }
                final AdData data = next(item);
                // A reward ad needs a video: an ad without a video URL counts as no ad, although
                // next() has already moved the cursor past it.
                if (data == null || TextUtils.isEmpty(data.getVideoUrl())) {
                    listener.onError(NO_AD, NO_AD_MSG);
                    return;
                }
                listener.onAdLoad(new SplashAd() {
                    public int getECPM() {
                        return 0;
                    }

                    public int getFallbackEcpm() {
                        return item.getEcpm();
                    }

                    public void sendWinNotification(int price) {
                    }

                    public void sendLossNotification(int winPrice, int reason, String winner) {
                    }

                    public void show(Activity shownIn) {
                        // Each show opens the reward screen with this ad and passes the screen's
                        // events unchanged to the load's listener.
                        RewardVideoActivity.startActivity(shownIn, data, new Listener() {
                            public void onAdShow() {
                                listener.onAdShow();
                            }

                            public void onAdClick() {
                                listener.onAdClick();
                            }

                            public void onAdClose() {
                                listener.onAdClose();
                            }

                            public void onReward(String rewardName) {
                                listener.onReward(rewardName);
                            }

                            public void onVideoComplete() {
                                listener.onVideoComplete();
                            }

                            public void onError(int code, String msg) {
                                listener.onError(code, msg);
                            }
                        });
                    }
                });
                // after the load answer is handed on, so that a choice among candidates is made first
                handler.post(new Runnable() {
                    public void run() {
                        listener.onVideoCached();
                    }
                });
            }
        });
    }

    /** Reports the view shown, then tells the listener, once the view is laid out. */
    public final void shown(final View view, final AdData data, final Runnable tell) {
        // The report carries the view's width and height as they stand when this posted task runs;
        // a view not yet measured gives 0 for both.
        handler.post(new Runnable() {
            public void run() {
                // The show is reported before the listener is told.
                EventReporter.getInstance().report(data, EVENT_SHOW, view.getWidth(), view.getHeight());
                tell.run();
            }
        });
    }

    /**
     * The plain view of an ad: its cover (or the player, over the cover), title and download
     * button, and a close mark when onClose is given. A tap anywhere on it is the ad's click: it is
     * reported, handed to AdDownloader, then to onClick.
     */
    public static View plainView(final Activity activity, final AdData data, VideoPlayer player,
                                 final Runnable onClick, final Runnable onClose) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // 8 dp of padding on the root and on the button.
        int pad = DensityUtil.dp2px(activity, 8);
        root.setPadding(pad, pad, pad, pad);
        FrameLayout media = new FrameLayout(activity);
        // A full-width media area 180 dp high. The cover and the player stack inside it, the
        // player on top because it is added later.
        root.addView(media, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtil.dp2px(activity, 180)));
        ImageView cover = new ImageView(activity);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        media.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // With an empty cover URL the image area stays blank.
        if (!TextUtils.isEmpty(data.getCoverUrl())) {
            ImageLoader.getInstance().displayImage(data.getCoverUrl(), cover);
        }
        if (player != null) {
            media.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (onClose != null) {
            TextView close = new TextView(activity);
            close.setText("\u00d7");
            close.setTextSize(20);
            close.setTextColor(Color.WHITE);
            close.setBackgroundColor(0x99000000);
            close.setGravity(Gravity.CENTER);
            // The close mark has its own click listener, so a tap on it closes without counting as
            // an ad click.
            close.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onClose.run();
                }
            });
            int size = DensityUtil.dp2px(activity, 28);
            // A 28 dp square in the top end corner of the media area.
            media.addView(close, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
        }
        TextView title = new TextView(activity);
        title.setText(data.getTitle());
        title.setTextSize(16);
        title.setTextColor(Color.BLACK);
        title.setMaxLines(2);
        root.addView(title);
        TextView button = new TextView(activity);
        // The button's text is worked out once, when the view is built.
        button.setText(label(activity, data));
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(0xFF4090FF);
        button.setGravity(Gravity.CENTER);
        button.setPadding(pad, pad, pad, pad);
        root.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // where the last tap went down (0..3) and up (4..7): x, raw x, y, raw y
        final float[] at = new float[8];
        // Returns false, so the touch still goes on to the click listener; this listener only
        // records coordinates.
        View.OnTouchListener touch = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                    int i = action == MotionEvent.ACTION_DOWN ? 0 : 4;
                    at[i] = event.getX();
                    at[i + 1] = event.getRawX();
                    at[i + 2] = event.getY();
                    at[i + 3] = event.getRawY();
                }
                return false;
            }
        };
        View.OnClickListener click = new View.OnClickListener() {
            public void onClick(View v) {
                // A tap that ClickUtil.isFastClick() flags is ignored completely: no report, no
                // download handling, no callback.
                if (ClickUtil.isFastClick()) {
                    return;
                }
                // The size is that of the view clicked, the root or the button, and the
                // coordinates are relative to that same view.
                TouchEvent tap = new TouchEvent(at[0], at[1], at[2], at[3], at[4], at[5], at[6], at[7],
                        v.getWidth(), v.getHeight());
                // The click is reported before AdDownloader handles it, and onClick runs last.
                EventReporter.getInstance().report(data, EVENT_CLICK, tap);
                AdDownloader.getInstance().handleClick(activity, data, tap);
                onClick.run();
            }
        };
        // Root and button share one touch listener and one click listener, and so one coordinate
        // array; taps on the non-clickable title and cover fall through to the root.
        for (View v : new View[]{root, button}) {
            v.setOnTouchListener(touch);
            v.setOnClickListener(click);
        }
        return root;
    }

    /** The download button's word: open when the app is installed, else download, else details. */
    public static String label(Context ctx, AdData data) {
        // The order of checks matters: no download URL gives Details even for an installed
        // package; with a URL, an installed package gives Open and a missing one gives Download.
        if (TextUtils.isEmpty(data.getDownloadUrl())) {
            return "Details";
        }
        if (!TextUtils.isEmpty(data.getPackageName()) && PackageUtil.isInstalled(ctx, data.getPackageName())) {
            return "Open";
        }
        return "Download";
    }
}
