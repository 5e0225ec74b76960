/*
 * Coordinates mediation over several ad adapters from one shared instance. initialize stores the
 * options and prepares logging, native endpoints, image loading and the WebView directory, then
 * initAdSdk fetches the remote ad configuration and initializes each registered adapter, keeping
 * those that succeed in loaders. The show entry points, loadAdBatch and loadFeedAds go through
 * ensureInitAndRun, which checks options, availability and the main thread before running its task
 * after initialization. Each task picks a weighted AdItem with findAdSource and passes it to that
 * source's adapter with a listener; reward requests race several candidates and showBestAd shows
 * the highest eCPM.
 */
package ads.mediation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import sdk.adapter.AdEvents;
import sdk.adapter.AdEvents.NativeAd;
import sdk.adapter.AdEvents.SplashAd;
import sdk.constants.AdTypes;
import sdk.constants.SourceNames;
import app.ads.AdConfigManager;
import sdk.core.AdSourceRegistry;
import app.ads.ApiEndpoints;
import app.util.Prefs;
import app.ads.EventReporter;
import sdk.log.Logger;
import sdk.model.AdGroup;
import sdk.model.AdGroup.AdItem;
import sdk.model.AdGroup.AdSourceConfig;
import sdk.model.AdGroup.AdSourceInfo;
import sdk.net.NetworkListener;
import sdk.util.ActivityUtil;
import sdk.util.Checks;
import sdk.util.IdGen;
import sdk.util.PackageUtil;
import sdk.util.SdkReady;
import sdk.util.Strings;

import monitor.network.NetworkMonitor;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.L;
import com.mob.adsdk.AdException;
import com.mob.adsdk.util.net.NetworkType;
import com.qq.e.ads.dfa.GDTAppDialogClickListener;
import com.qq.e.comm.managers.GDTAdSdk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AdManager {

    /**
     * Constant true, so each "!assertionsOff && loader == null" guard below is always false and
     * never throws; the looked-up loader is used directly.
     */
    private static final boolean assertionsOff = true;

    /**
     * Log tag passed to every Logger call in this class; getTag also returns it.
     */
    public static final String tag = Strings.get("");
    /**
     * Manifest meta-data key that applyBundleConfig reads to override the hidden flag of the
     * options.
     */
    public static final String flagKey = Strings.get("");
    /**
     * Preferences key under which readCachedConfig finds the cached configuration text.
     */
    public static final String prefKey = Strings.get("");
    public interface AdMarker {
    }
    /**
     * Shared error path for the public callbacks; codes raised by this class itself lie between
     * -10013 and -10000, while adapter errors pass their own codes through.
     */
    public interface ErrorCallback {
        void onError(String posId, int errorCode, String msg);
    }

    /**
     * Splash result callback; loadSplashAd wires it into a SplashLoadListener together with the
     * request id, placement and chosen item.
     */
    public interface SplashAdCallback extends ErrorCallback{

        void onAdClick(String posId);

        void onAdClose(String posId);

        void onAdLoad(String posId);

        void onAdShow(String posId);
    }

    /**
     * Holds the shared instance; the JVM creates INSTANCE when this holder class is first
     * initialized, which class loading does once. The public constructor still allows separate
     * instances that do not share this state.
     */
    public static class InstanceHolder {
        public static final AdManager INSTANCE = new AdManager();

        public static AdManager get() {
            return INSTANCE;
        }
    }

    /**
     * Every caller of this method shares the same fields, such as loaders, initState and the
     * reward throttling values.
     */
    public static AdManager getInstance() {
        return AdManager.InstanceHolder.get();
    }

    public AdManager() {
    }

    /**
     * Set true as soon as initialize starts, even if the native endpoint setup then fails and
     * available becomes false; initState tells whether setup actually finished.
     */
    public boolean initialized;
    /**
     * Created in initialize with the no-argument constructor, so it binds to the Looper of the
     * thread that called initialize; native and reward load timeouts are posted here, so those
     * loads need initialize to have run first.
     */
    public Handler handler;
    /**
     * Null until initialize runs; while it is null, ensureInitAndRun reports -10009 and
     * setCustomData only logs.
     */
    public AlertOptions config;
    /**
     * Cleared when the native endpoints fail to load; from then on ensureInitAndRun reports -10008
     * instead of starting initialization.
     */
    public boolean available = true;
    /**
     * initAdSdk moves it from 0 to 1, and the config callback moves it to 2 or back to 0; a return
     * to 0 after a failed fetch lets the network listener in initialize try again.
     */
    public volatile int initState = 0; //0-未初始化  1-初始化中  2-完成
    /**
     * Callbacks waiting while a fetch is running (state 1); all of them are notified and the list
     * is cleared when the config callback runs.
     */
    public final List<InitCallback> initCallbacks = new ArrayList<>();
    /**
     * Time of the last accepted reward request, used by showRewardAdFlow for its 5 s minimum gap
     * and its 60 s override of the in-flight flag.
     */
    public long lastRequestTime = 0L;
    /**
     * True while a reward request is in flight; showRewardAdFlow refuses new requests with -10004
     * until a timeout, a selection failure or the listeners clear it, or until 60 s have passed.
     */
    public boolean requesting = false;
    /**
     * Source id to adapter, filled only from successful init callbacks; findAdSource and
     * getItemsFromMap receive its key set, so only ready sources are chosen. A concurrent map lets
     * adapter callbacks add entries while loads read it.
     */
    public final Map<String, AdEvents> loaders = new ConcurrentHashMap<>();
    /**
     * Activities whose destruction makes the lifecycle watcher show the GDT dialog; an entry is
     * removed once handled, and getCloseWatchActivities hands the live set to other classes.
     */
    public final Set<Activity> closeWatchActivities = new HashSet<>();

    /**
     * Public reward callback; in the racing flow of showRewardAdFlow only events from the winning
     * slot reach it.
     */
    public interface RewardAdCallback extends ErrorCallback {

        void onAdLoad(String placementId);

        void onAdShow(String placementId);

        void onAdClick(String placementId);

        void onAdClose(String placementId);

        void onReward(String placementId);

        void onVideoCached(String placementId);

        void onVideoComplete(String placementId);
    }

    /**
     * Internal listener between reward loads and showRewardAdFlow; a loaded reward ad arrives as a
     * SplashAd, the adapter type that offers show, getECPM and the win and loss notices used by
     * showBestAd.
     */
    public interface AdEventListener {

        void onAdLoaded(String placementId, SplashAd ad);

        void onReward(String placementId, String rewardName);

        void onError(String placementId, int code, String msg);

        void onAdShow(String placementId);

        void onAdClick(String placementId);

        void onAdClose(String placementId);

        void onVideoCached(String placementId);

        void onVideoComplete(String placementId);
    }

    /**
     * Native load result used by loadNativeExpressAd and loadAdWithTimeout; errors include -10005
     * from their timeout runnables.
     */
    public interface NativeAdCallback {
        void onAdReady(String placementId);

        void onAdLoaded(String placementId, NativeAd ad);

        void onAdClick(String placementId);

        void onAdShow(String placementId);

        void onError(String placementId, int code, String msg);
    }

    /**
     * Feed list callback; onAdLoad receives the merged list built by loadFeedAdList, and every
     * event is forwarded on the UI thread only while the activity is alive.
     */
    public interface FeedAdCallback extends AdManager.ErrorCallback {
        void onAdLoad(List<FeedAd> ads);

        void onAdShow(String placementId);

        void onVideoComplete(String placementId);

        void onAdClick(String placementId);

        void onVideoStart(String placementId);

        void onVideoPause(String placementId);

        void onVideoResume(String placementId);
    }

    /**
     * An adapter feed ad; loadFeedAdList destroys each one itself when the activity has died
     * before the list could be delivered.
     */
    public interface FeedAd {
        void render(ViewGroup container);

        void destroy();

        void pauseVideo();

        void resumeVideo();
    }

    /**
     * Result of initAdSdk; initialize also reports onFailure when its native endpoints cannot
     * load.
     */
    public interface InitCallback {

        void onSuccess();

        void onFailure();
    }

    /**
     * Order matters: the meta-data override is applied before the options are stored, the native
     * endpoints must load before reporting, image loading and ad initialization, and the network
     * listener is registered last. A failed native load reports onFailure and returns, so
     * initState stays 0 and no network listener exists.
     */
    public void initialize(Context context, AlertOptions config, InitCallback callback) {
        // Debug logging when the options are hidden, errors only otherwise; this reads the flag
        // before applyBundleConfig can change it.
        Logger.setLevel(config.isHidden() ? Log.DEBUG : Log.ERROR);
        Checks.check(context, Strings.get(""));
        Checks.check(config, Strings.get(""));
        this.initialized = true;
        this.handler = new Handler();
        Context applicationContext = context.getApplicationContext();
        // Runs before the options are stored and before the hidden check below, so a manifest
        // value decides whether the FileProvider check runs.
        this.applyBundleConfig(applicationContext, config);
        this.config = config;
        if (config.isHidden()) {
            // Only logs; a provider setup that does not match does not stop initialization.
            this.checkFileProviderUris(applicationContext);
        }

        try {
            // UnsatisfiedLinkError means a native library failed to load; any other throwable
            // propagates to the caller of initialize.
            ApiEndpoints.getInstance().init(applicationContext, this.config);
        } catch (UnsatisfiedLinkError error) {
            error.printStackTrace();
            Logger.e(tag, Strings.get(""));
            this.available = false;
            if (null != callback) {
                callback.onFailure();
            }
            return;
        }

        EventReporter.getInstance().setConfig(this.config);
        // Configures the shared ImageLoader before any ad can request images.
        this.initImageLoader(applicationContext);
        if (this.config.isPrimary()) {
            // Runs only when the options mark this as the primary setup.
            this.setupWebViewDirectory(applicationContext);
        }

        // Starts or joins the configuration fetch; when initialization already finished,
        // callback.onSuccess runs synchronously here.
        this.initAdSdk(applicationContext, callback);
        // Sent right after the fetch starts, not after it completes.
        EventReporter.getInstance().sendInitEvent(applicationContext);
        NetworkMonitor.registerReceiver(applicationContext);
        NetworkMonitor.addListener(new NetworkListener() {
            public void onNetworkChanged(Context context, NetworkType type) {
                // Retries only while no fetch is running or done, for example after the config
                // callback reported null; the null callback and runnables make the retry silent.
                if (AdManager.this.initState == 0) {
                    AdManager.this.ensureInitAndRun(context, null, null, null, null);
                }

            }

            public void onNetworkLost(Context context) {
            }
        });
    }

    /**
     * True once initialize was called, even if setup failed afterwards; completion is tracked by
     * initState.
     */
    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Three loader threads, a 52428800-byte (50 MiB) LRU memory cache and LIFO order so the newest
     * requests load first; every display caches in memory and on disk by default, and
     * L.writeLogs(false) silences the library's own logging.
     */
    public final void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(context);
        configBuilder.threadPoolSize(3);
        configBuilder.memoryCache(new LruMemoryCache(52428800));
        configBuilder.tasksProcessingOrder(QueueProcessingType.LIFO);
        DisplayImageOptions config = (new DisplayImageOptions.Builder()).cacheInMemory(true).cacheOnDisk(true).build();
        configBuilder.defaultDisplayImageOptions(config);
        L.writeLogs(false);
        ImageLoader.getInstance().init(configBuilder.build());
    }

    /**
     * From Android P a WebView data directory cannot be shared between processes, so any process
     * whose name differs from the package name gets its own suffix. setDataDirectorySuffix throws
     * if a WebView was already used in this process; that is logged and ignored.
     */
    public final void setupWebViewDirectory(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = PackageUtil.getProcessName(context);
            if (!context.getPackageName().equals(processName)) {
                try {
                    WebView.setDataDirectorySuffix(processName);
                } catch (Throwable error) {
                    Logger.e(tag, Strings.get("") + error.getMessage());
                }
            }
        }

    }

    public AlertOptions getAdConfig() {
        return this.config;
    }

    /**
     * Throws -10011 when the placement has no group, -10012 when the group's type differs from
     * adType, and -10013 when no weighted item is found among sources already in loaders;
     * otherwise returns the chosen item. Each call draws again, so repeated calls for one
     * placement can return different sources.
     */
    public final AdItem findAdSource(Context context, String adType, String placementId) throws AdException {
        AdSourceInfo itemGroup = AdConfigManager.getInstance().getItemGroup(placementId);
        if (null == itemGroup) {
            Logger.e(tag, Strings.get(""));
            throw new AdException(-10011, Strings.get(""));
        } else if (!adType.equals(itemGroup.getType())) {
            Logger.e(tag, Strings.get(""));
            throw new AdException(-10012, Strings.get(""));
        } else {
            // Passing the loader keys limits the pick to adapters whose init succeeded.
            AdItem selected = AdConfigManager.getInstance().selectWeightedItem(context, placementId, this.loaders.keySet());
            if (selected == null) {
                Logger.e(tag, Strings.get(""));
                throw new AdException(-10013, Strings.get(""));
            } else {
                Logger.d(tag, Strings.get("") + selected.getSourceId() + "" + selected.getPosId());
                return selected;
            }
        }
    }

    /**
     * Banner handle that BannerAdCallback.onAdLoad receives.
     */
    public interface RefreshableAd {
        void setRefreshInterval(int interval);
        void destroy();
    }

    /**
     * Callback of showNativeAd; selectBestNativeAd reports the winning slot's id or the last
     * slot's error through it.
     */
    public interface SimpleAdCallback extends AdManager.ErrorCallback {
        void onAdReady(String posId);

        void onAdLoad(String posId);

        void onAdShow(String posId);

        void onAdClick(String posId);
    }

    public interface BannerAdCallback extends AdManager.ErrorCallback {
        void onAdLoad(String posId, AdManager.RefreshableAd ad);

        void onAdShow(String posId);

        void onAdClick(String posId);

        void onAdClose(String posId);
    }
    /**
     * Item of the list that loadMultiAd delivers; loadMultiAd destroys it itself when the activity
     * died before delivery.
     */
    public interface AdView {
        void render(ViewGroup container);
        void destroy();
        String getId();
    }
    /**
     * Perform initialization of all networks.
     */
    public final void initAdSdk(final Context appContext, final InitCallback callback) {
        // State 2 answers at once; otherwise the callback is queued, and only the call that finds
        // state 0 starts a fetch. Example: calls A then B before the config arrives; A queues and
        // fetches, B queues and returns, and both get onSuccess from the single config callback.
        if (2 == initState) {
            if (null != callback) callback.onSuccess();
            return;
        }
        if (null != callback)
            initCallbacks.add(callback);
        if (1 == initState)
            return;
        initState = 1;

        // Fetches the ad groups for the options' title; the callback decides between success and a
        // reset to state 0.
        AdConfigManager.getInstance().fetchConfig(appContext, config.getTitle(), "", new AdConfigManager.ConfigCallback() {
            @Override
            public void onConfigReady(AdGroup adConfig) {
                // A null configuration counts as failure.
                if (null != adConfig) {
                    // Runs before state 2 is set and can block up to about 1 s waiting for
                    // already-loaded adapters, so queued callbacks find in loaders the adapters
                    // that finished within that wait.
                    preloadAdapters(appContext);
                    registerCloseWatcher(appContext, adConfig);
                    initState = 2;
                    for (InitCallback cb : initCallbacks) cb.onSuccess();
                } else {
                    // Back to 0 so a later ensureInitAndRun or network change can fetch again.
                    initState = 0;
                    for (InitCallback cb : initCallbacks) cb.onFailure();
                }
                // Cleared after notifying, so each queued callback is called once per fetch.
                initCallbacks.clear();
            }
        });
    }

    /**
     * Initializes the registered adapter of each source in the current configuration in three
     * passes. With cached config text (preloaded) every registered adapter starts; without it,
     * expired adapters wait until cached text appears. Adapters already marked loaded are counted
     * into a latch and awaited for up to 1000 ms; the rest start without a wait. Example: A loaded
     * and fresh, B loaded and expired, C not loaded and fresh, no cache: the latch counts 1 for A,
     * A and C start, and B is left for preloadSecondaryAdapters once the cache is non-empty.
     */
    public final void preloadAdapters(final Context context) {
        final String config = this.readCachedConfig(context);
        boolean preloaded = !TextUtils.isEmpty(config);
        boolean secondaryDone = true;
        Logger.d(tag, Strings.get("") + config);
        AdEvents.InitParams params = new AdEvents.InitParams();
        params.setChecked(this.config.isChecked());
        params.setHidden(this.config.isHidden());
        params.setCachedConfig(config);
        Map<String, AdSourceConfig> sourceMap = AdConfigManager.getInstance().getCurrentConfig().getSourceMap();

        // First pass only counts, using the same condition as the second pass, so the latch size
        // matches exactly the adapters that will count down.
        int preCount = 0;
        Iterator countAllIt = sourceMap.entrySet().iterator();

        Entry entry;
        AdEvents loader;
        while (countAllIt.hasNext()) {
            entry = (Entry) countAllIt.next();
            loader = AdSourceRegistry.get((String) entry.getKey());
            if (loader != null && loader.isLoaded()) {
                if (preloaded || !loader.isExpired()) {
                    ++preCount;
                }
            }
        }
        // A count of 0 makes the await below return at once.
        final CountDownLatch countDownLatch = new CountDownLatch(preCount);

        Iterator countExpiredIt = sourceMap.entrySet().iterator();
        Entry entry1;
        AdEvents loader1;
        while (countExpiredIt.hasNext()) {
            entry1 = (Entry) countExpiredIt.next();
            loader1 = AdSourceRegistry.get((String) entry1.getKey());
            if (loader1 != null && loader1.isLoaded()) {
                if (preloaded || !loader1.isExpired()) {
                    try {
                        final String sourceId = (String) entry1.getKey();
                        final AdEvents finalLoader = loader1;
                        Logger.d(tag, Strings.get("") + sourceId);
                        // Each outcome, success, failure or a thrown error, counts down once, so
                        // the await ends early when all counted adapters have answered.
                        finalLoader.init(context, (AdSourceConfig) entry1.getValue(),
                                params, new AdEvents.RequestCallback() {
                                    public void onSuccess() {
                                        Logger.d(tag, Strings.get("") + sourceId);
                                        // Only successful adapters become selectable.
                                        loaders.put(sourceId, finalLoader);
                                        countDownLatch.countDown();
                                    }

                                    public void onFailure(String errMsg) {
                                        Logger.d(tag, Strings.get("") + sourceId + " " + errMsg);
                                        countDownLatch.countDown();
                                    }
                                });
                    } catch (Throwable error) {
                        Logger.d(tag, Strings.get(""), error);
                        countDownLatch.countDown();
                    }
                }
            }
        }

        // Third pass: adapters not yet loaded start under the same condition but are never
        // counted, so the wait does not cover them.
        countExpiredIt = sourceMap.entrySet().iterator();
        while (countExpiredIt.hasNext()) {
            entry1 = (Entry) countExpiredIt.next();
            loader1 = AdSourceRegistry.get((String) entry1.getKey());
            if (loader1 != null && !loader1.isLoaded() && (preloaded || !loader1.isExpired())) {
                try {
                    final String sourceId = (String) entry1.getKey();
                    final AdEvents finalLoader = loader1;
                    Logger.d(tag, Strings.get("") + sourceId);
                    finalLoader.init(context, (AdSourceConfig) entry1.getValue(),
                            params, new AdEvents.RequestCallback() {
                                public void onSuccess() {
                                    Logger.d(tag, Strings.get("") + sourceId);
                                    loaders.put(sourceId, finalLoader);
                                }

                                public void onFailure(String errMsg) {
                                    Logger.d(tag, Strings.get("") + sourceId + " " + errMsg);
                                }
                            });
                } catch (Throwable error) {
                    Logger.d(tag, Strings.get(""), error);
                }
            }
        }

        String cacheAfterFetch;
        // Cache missing at the start but present now: expired adapters start right away and
        // secondaryDone stays true.
        if (!preloaded && !TextUtils.isEmpty(cacheAfterFetch = this.readCachedConfig(context))) {
            preloadSecondaryAdapters(context, cacheAfterFetch);
        } else {
            // True when the cache existed at the start, since expired adapters were already
            // covered above; false when it is still empty, which asks for another check after the
            // wait.
            secondaryDone = preloaded;
        }

        try {
            // Bounded wait: slow adapters delay initialization by at most 1 s; an interruption is
            // only logged.
            countDownLatch.await(1000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException error) {
            error.printStackTrace();
        }

        // the cached config may have been written while waiting for the adapters
        if (!secondaryDone) {
            // Still empty here means expired adapters stay out of loaders for this initialization.
            String cacheAfterWait = this.readCachedConfig(context);
            if (!TextUtils.isEmpty(cacheAfterWait)) {
                preloadSecondaryAdapters(context, cacheAfterWait);
            }
        }

    }

    /**
     * Returns null when nothing is stored; callers test the result with TextUtils.isEmpty, which
     * treats null and empty text alike.
     */
    public final String readCachedConfig(Context context) {
        return Prefs.getString(context, prefKey, null);
    }

    /**
     * Starts every registered adapter whose isExpired is true, loaded or not, with the given
     * cached text; results are not awaited and successes join loaders as they arrive.
     * preloadAdapters calls this at most once per run, depending on when the cache appears.
     */
    public final void preloadSecondaryAdapters(final Context context, String config) {
        AdEvents.InitParams params = new AdEvents.InitParams();
        params.setChecked(this.config.isChecked());
        params.setHidden(this.config.isHidden());
        params.setCachedConfig(config);
        Iterator iterator = AdConfigManager.getInstance().getCurrentConfig().getSourceMap().entrySet().iterator();

        while (iterator.hasNext()) {
            Entry<String, AdSourceConfig> entry = (Entry) iterator.next();
            final AdEvents loader = AdSourceRegistry.get(entry.getKey());
            if (loader != null && loader.isExpired()) {
                try {
                    final String sourceId = entry.getKey();
                    Logger.d(tag, Strings.get("") + sourceId);
                    loader.init(context, entry.getValue(), params, new AdEvents.RequestCallback() {
                        @Override
                        public void onSuccess() {
                            Logger.d(tag, Strings.get("") + sourceId);
                            loaders.put(sourceId, loader);
                        }

                        @Override
                        public void onFailure(String errMsg) {
                            Logger.d(tag, Strings.get("") + sourceId + " " + errMsg);
                        }
                    });
                } catch (Throwable e) {
                    Logger.d(tag, Strings.get(""), e);
                }
            }
        }
    }

    /**
     * Asks FileProvider for content URIs of a directory under the external cache and one under the
     * external files directory, using an authority built from the package name. getUriForFile
     * throws when no provider path covers the file, which leaves uri null; a null URI or one with
     * an unexpected ending is only logged. The second check accepts either of two endings.
     */
    public final void checkFileProviderUris(Context context) {
        File dirImages = new File(context.getExternalCacheDir() + Strings.get(""));
        Uri uri = null;

        try {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + Strings.get(""), dirImages);
            Logger.d(tag, Strings.get("") + uri);
        } catch (Exception ignored) {
        }

        if (null == uri || !uri.toString().endsWith(Strings.get(""))) {
            Logger.e(tag, Strings.get(""));
        }

        File dirFiles = new File(context.getExternalFilesDir(null) + Strings.get(""));
        uri = null;

        try {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + Strings.get(""), dirFiles);
            Logger.d(tag, Strings.get("") + uri);
        } catch (Exception ignored) {
        }

        if (null == uri || !uri.toString().endsWith(Strings.get("")) && !uri.toString().endsWith(Strings.get(""))) {
            Logger.e(tag, Strings.get(""));
        }

    }

    /**
     * Missing meta-data keeps the current hidden value, because that value is the default passed
     * to getBoolean.
     */
    public final void applyBundleConfig(Context context, AlertOptions config) {
        Bundle bundle = PackageUtil.getMetaData(context);
        if (null != bundle) {
            config.setHidden(bundle.getBoolean(flagKey, config.isHidden()));
        }

    }

    /**
     * Returns early only when the block list exists and is empty and there is no ignore list;
     * otherwise it watches activity destruction. It needs an Application as application context,
     * since lifecycle callbacks are registered there. On destroy, an activity in
     * closeWatchActivities, or one whose class name is in the ignore list, triggers the GDT
     * open-or-install dialog, whose button clicks are not handled.
     */
    public final void registerCloseWatcher(final Context context, final AdGroup config) {
        if (null != config.getBlockList() && config.getBlockList().isEmpty() && null == config.getIgnoreList()) {
            return;
        }
        if (!(context.getApplicationContext() instanceof Application)) return;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityDestroyed(Activity activity) {
                if (closeWatchActivities.contains(activity)
                        || null != config.getIgnoreList() && config.getIgnoreList().contains(activity.getClass().getName())) {
                    closeWatchActivities.remove(activity);
                    GDTAdSdk.getGDTAdManger().showOpenOrInstallAppDialog(new GDTAppDialogClickListener() {
                        public void onButtonClick(int index) {
                        }
                    });
                }
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }
        });
    }

    /**
     * Checks run in a fixed order with one error each: no options -10009, unavailable -10008, not
     * on the main looper -10007; errors are skipped when the context is an Activity that is no
     * longer alive. Otherwise initAdSdk runs with the application context: success marks SdkReady
     * and runs onSuccess, failure runs onFailure and reports -10000. When init is already done,
     * onSuccess runs before this method returns.
     */
    public final void ensureInitAndRun(final Context context, final String requestId, final ErrorCallback callback, final Runnable onSuccess, final Runnable onFailure) {
        if (null == this.config) {
            Logger.e(tag, "");
            if (null != callback) {
                callback.onError(requestId, -10009, "");
            }

        } else if (!this.available) {
            if (null != callback && (!(context instanceof Activity) || ActivityUtil.isAlive((Activity) context))) {
                callback.onError(requestId, -10008, Strings.get(""));
            }

        } else if (Looper.getMainLooper() != Looper.myLooper()) {
            if (null != callback && (!(context instanceof Activity) || ActivityUtil.isAlive((Activity) context))) {
                callback.onError(requestId, -10007, Strings.get(""));
            }

        } else {
            Context applicationContext = context.getApplicationContext();
            this.initAdSdk(applicationContext, new InitCallback() {
                public void onSuccess() {
                    SdkReady.markReady();
                    if (null != onSuccess) {
                        onSuccess.run();
                    }

                }

                public void onFailure() {
                    Logger.e(tag, Strings.get(""));
                    if (null != onFailure) {
                        onFailure.run();
                    }

                    if (null != callback && (!(context instanceof Activity) || ActivityUtil.isAlive((Activity) context))) {
                        callback.onError(requestId, -10000, Strings.get(""));
                    }

                }
            });
        }
    }

    /**
     * Static bridges: each call method forwards to the instance method of the same purpose, so
     * helper listener and task classes can reach it through a passed AdManager.
     */
    public static void callLoadSplashAd(AdManager adManager, Activity activity, String requestId, String placement, float timeoutSeconds, SplashAdCallback callback) {
        adManager.loadSplashAd(activity, requestId, placement, timeoutSeconds, callback);
    }
    public static void callLoadExpressAd(AdManager adManager, Activity activity, String requestId, String placement, ViewGroup container, float width, float height, BannerAdCallback callback) {
        adManager.loadExpressAd(activity, requestId, placement, container, width, height, callback);
    }
    public static void callLoadNativeExpressAd(AdManager adManager, Activity activity, String requestId, String placement, ViewGroup container, View anchor, long deadline, NativeAdCallback callback, int tries, long retryUntil) {
        adManager.loadNativeExpressAd(activity, requestId, placement, container, anchor, deadline, callback, tries, retryUntil);
    }
    public static void callLoadRewardAd(AdManager adManager, Activity activity, String requestId, String placement, String extra, AdEventListener listener, int tries, long retryUntil) {
        adManager.loadRewardAd(activity, requestId, placement, extra, listener, tries, retryUntil);
    }
    public static void callShowRewardAd(AdManager adManager, Activity activity, String requestId, String placement, boolean muted, String tag, RewardAdCallback callback) {
        adManager.showRewardAdFlow(activity, requestId, placement, muted, tag, callback);
    }
    public static void callShowBestAd(AdManager adManager, Activity activity, Object[] ads, String[] posIds, int[] bestIndexHolder, RewardAdCallback callback) {
        adManager.showBestAd(activity, ads, posIds, bestIndexHolder, callback);
    }
    public static void callPreloadAdapters(AdManager adManager, Context context) {
        adManager.preloadAdapters(context);
    }

    public static void callRegisterCloseWatcher(AdManager adManager, Context context, AdGroup config) {
        adManager.registerCloseWatcher(context, config);
    }

    public static void callEnsureInitAndRun(AdManager adManager, Context context, String requestId, ErrorCallback callback, Runnable onSuccess, Runnable onFailure) {
        adManager.ensureInitAndRun(context, requestId, callback, onSuccess, onFailure);
    }

    public static void callLoadAdWithTimeout(AdManager adManager, AdItem item, Activity activity, String requestId, String placement, ViewGroup container, View anchor, long deadline, NativeAdCallback callback) {
        adManager.loadAdWithTimeout(item, activity, requestId, placement, container, anchor, deadline, callback);
    }
    public static void callReportLoadError(AdManager adManager, String scene, String placement, AdItem item, String requestId, int errorCode, String msg) {
        adManager.reportLoadError(scene, placement, item, requestId, errorCode, msg);
    }

    public static void callSelectBestNativeAd(AdManager adManager, Activity activity, ViewGroup container, Object[] ads, String[] posIds, int[] bestIndexHolder, SimpleAdCallback callback) {
        adManager.selectBestNativeAd(activity, container, ads, posIds, bestIndexHolder, callback);
    }
    public static void callLoadMultiAd(AdManager adManager, Activity activity, String posId, float timeoutSeconds, int count, AdListCallback callback) {
        adManager.loadMultiAd(activity, posId, timeoutSeconds, count, callback);
    }

    public static void callLoadFeedAdList(AdManager adManager, Activity activity, String posId, int count, FeedAdCallback callback) {
        adManager.loadFeedAdList(activity, posId, count, callback);
    }
    /**
     * Assigns and returns the new value; the reward timeouts use it to clear the in-flight flag.
     */
    public static boolean setRequesting(AdManager adManager, boolean value) {
        return adManager.requesting = value;
    }

    public static String callFilterMessage(AdManager adManager, String msg) {
        return adManager.sanitizeMessage(msg);
    }

    /**
     * The accessors below return the fields themselves, so callers share and can change the same
     * collections and values.
     */
    public static List getInitCallbacks(AdManager adManager) {
        return adManager.initCallbacks;
    }

    public static Set getCloseWatchActivities(AdManager adManager) {
        return adManager.closeWatchActivities;
    }

    public static Handler getHandler(AdManager adManager) {
        return adManager.handler;
    }

    public static AlertOptions getConfig(AdManager adManager) {
        return adManager.config;
    }

    public static Map getLoaders(AdManager adManager) {
        return adManager.loaders;
    }

    public static int getInitState(AdManager adManager) {
        return adManager.initState;
    }

    /**
     * Like setRequesting, returns the value just written; nothing here keeps it within 0 to 2.
     */
    public static int setInitState(AdManager adManager, int value) {
        return adManager.initState = value;
    }

    public static long setLastRequestTime(AdManager adManager, long value) {
        return adManager.lastRequestTime = value;
    }

    public static String getTag() {
        return tag;
    }

    /**
     * Raw-typed bridge to mergeLoadedAds, used from the anonymous listeners of loadMultiAd and
     * loadFeedAdList.
     */
    public static List callMergeLoadedAds(AdManager adManager, List availableKeys, Map collectedByKey) {
        return adManager.mergeLoadedAds(availableKeys, collectedByKey);
    }

    /**
     * Builds the delivered list in request order: for each key occurrence in availableKeys, one ad
     * is taken from the front of that key's list. Example: keys [A, A, B] with A giving [a1, a2]
     * and B failed (null) yields [a1, a2]. A key that returned fewer ads than it appears gives
     * fewer items, so the result can be shorter than availableKeys or empty. The map is cleared
     * afterwards.
     */
    public final <T> List<T> mergeLoadedAds(List<Pair<String, AdItem>> availableKeys, Map<Pair<String, AdItem>, List<T>> collectedByKey) {
        List<T> out = new ArrayList<>(availableKeys.size());
        for (Pair<String, AdItem> keyObj : availableKeys) {
            List<T> group = collectedByKey.get(keyObj);
            if (group != null && !group.isEmpty()) {
                out.add(group.remove(0));
            }
        }
        collectedByKey.clear();
        return out;
    }

    public static int getVersionCode() {
        return 134;
    }

    public static String getSdkChannel() {
        return "";
    }

    /**
     * Does nothing without a callback; otherwise loads after init, and only if the activity is
     * still alive when init completes. Init failure reaches the callback as -10000 through
     * ensureInitAndRun.
     */
    public void loadAdBatch(Activity activity, final String posId, final float timeoutSeconds, final int count, final AdListCallback callback) {
        if (callback == null) return;
        callEnsureInitAndRun(this, activity, null, callback, new Runnable() {
            public void run() {
                if (ActivityUtil.isAlive(activity)) {
                    callLoadMultiAd(AdManager.this, activity, posId, timeoutSeconds, count, callback);
                }
            }
        }, null);
    }

    /**
     * Same flow as loadAdBatch, for feed ads through loadFeedAdList.
     */
    public void loadFeedAds(Activity activity, final String posId, final int count, final FeedAdCallback callback) {
        if (callback == null) return;
        callEnsureInitAndRun(this, activity, null, callback, new Runnable() {
            public void run() {
                if (ActivityUtil.isAlive(activity)) {
                    callLoadFeedAdList(AdManager.this, activity, posId, count, callback);
                }
            }
        }, null);
    }

    public interface AdListCallback extends ErrorCallback {
        void onAdLoad(List<AdView> ads);
        void onAdShow(String posId);
        void onAdClick(String posId);

        void onAdClose(String posId);
    }

    /**
     * Draws count items first, then asks the adapter of each distinct (source id, item) key for as
     * many ads as that key was drawn. Example: count 3 drawing A, A, B sends one request for 2 to
     * A and one for 1 to B. The callback gets a single merged onAdLoad, or a batch error, after
     * every key has answered; count 0 starts no request and never calls back.
     */
    public final void loadMultiAd(Activity activity, String posId, float timeoutSeconds, int count, @NonNull AdListCallback callback) {
        Map<Pair<String, AdItem>, Integer> countByKey = new HashMap<>();
        final List<Pair<String, AdItem>> availableKeys = new ArrayList<>();
        for (int i = 0; i < count; ++i) {
            AdItem item;
            try {
                item = this.findAdSource(activity, AdTypes.adViewList, posId);
            } catch (AdException error) {
                // Any failed draw aborts the whole batch before a request is sent.
                if (ActivityUtil.isAlive(activity)) {
                    callback.onError(null, error.getCode(), error.getMessage());
                }
                return;
            }
            Pair<String, AdItem> keyObj = Pair.create(item.getSourceId(), item);
            availableKeys.add(keyObj);
            // Pair.equals compares both the source id and the item, so draws are grouped only when
            // their AdItem objects are equal.
            Integer previous = countByKey.get(keyObj);
            int next = (previous != null ? previous : 0) + 1;
            countByKey.put(keyObj, next);
        }

        // Entries are added as adapters answer; the batch is complete when its size equals the
        // number of distinct keys.
        final Map<Pair<String, AdItem>, List<AdView>> collectedByKey = new HashMap<>(countByKey.size());
        for (Entry<Pair<String, AdItem>, Integer> entry : countByKey.entrySet()) {
            final Pair<String, AdItem> keyObj = entry.getKey();
            int requestCount = entry.getValue();
            AdEvents loader = this.loaders.get(keyObj.first);
            if (!assertionsOff && loader == null) {
                throw new AssertionError();
            }
            // Each adapter answers through this listener; events are reported first and then
            // forwarded on the UI thread only while the activity is alive.
            loader.loadNativeList(activity, keyObj.second, timeoutSeconds, requestCount, new AdEvents.ListListener() {
                public void onAdLoad(List<AdView> nativeAds) {
                    Logger.d(tag, Strings.get("") + keyObj.first + " " + nativeAds.size());
                    EventReporter.getInstance().sendEvent(null, AdTypes.adViewList, posId, keyObj.first, keyObj.second.getPosId(), 6, 0, null);
                    collectedByKey.put(keyObj, nativeAds);
                    // The last key to answer triggers the merge; earlier answers only store their
                    // list.
                    if (collectedByKey.size() == countByKey.size()) {
                        final List<AdView> merged = callMergeLoadedAds(AdManager.this, availableKeys, collectedByKey);
                        if (ActivityUtil.isAlive(activity)) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    callback.onAdLoad(merged);
                                }
                            });
                        } else {
                            // No one can receive these views, so they are destroyed here.
                            for (AdView adView : merged) {
                                adView.destroy();
                            }
                        }
                    }
                }

                public void onAdShow(final String posId2) {
                    Logger.d(tag, Strings.get(""));
                    EventReporter.getInstance().sendEvent(posId2, AdTypes.adViewList, posId, keyObj.first, keyObj.second.getPosId(), 1, 0, null);
                    if (ActivityUtil.isAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                callback.onAdShow(posId2);
                            }
                        });
                    }
                }

                public void onAdClick(final String posId2) {
                    Logger.d(tag, Strings.get(""));
                    EventReporter.getInstance().sendEvent(posId2, AdTypes.adViewList, posId, keyObj.first, keyObj.second.getPosId(), 2, 0, null);
                    if (ActivityUtil.isAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                callback.onAdClick(posId2);
                            }
                        });
                    }
                }

                public void onAdClose(final String posId2) {
                    Logger.d(tag, Strings.get(""));
                    if (ActivityUtil.isAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                callback.onAdClose(posId2);
                            }
                        });
                    }
                }

                public void onError(final String posId2, final int code, String errMsg) {
                    // The callback gets the sanitized message, while load-error reporting and
                    // events receive the raw one.
                    final String filtered = callFilterMessage(AdManager.this, errMsg);
                    Logger.d(tag, Strings.get("") + keyObj.first + Strings.get("") + code + Strings.get("") + filtered);
                    // Records the failure against the item through AdConfigManager, including the
                    // code-6000 case handled in reportLoadError.
                    callReportLoadError(AdManager.this, AdTypes.adViewList, posId, keyObj.second, posId2, code, errMsg);
                    EventReporter.getInstance().sendEvent(posId2, AdTypes.adViewList, posId, keyObj.first, keyObj.second.getPosId(), 4, code, errMsg);
                    // A null ad id marks a failure of the whole request for this key, which counts
                    // as its answer; an error with an id belongs to one ad and is forwarded
                    // directly.
                    if (posId2 == null) {
                        collectedByKey.put(keyObj, null);
                        if (collectedByKey.size() == countByKey.size()) {
                            final List<AdView> merged = callMergeLoadedAds(AdManager.this, availableKeys, collectedByKey);
                            if (ActivityUtil.isAlive(activity)) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Partial success still counts as a load; only when every
                                        // key failed does the callback see this last error's code
                                        // and message.
                                        if (!merged.isEmpty()) {
                                            callback.onAdLoad(merged);
                                        } else {
                                            callback.onError(null, code, filtered);
                                        }
                                    }
                                });
                            }
                        }
                        return;
                    }
                    if (ActivityUtil.isAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                callback.onError(posId2, code, filtered);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Same draw, group and merge scheme as loadMultiAd, using the feed type and the adapters'
     * loadFeedList; video start, pause, resume and complete events are forwarded as well.
     */
    public final void loadFeedAdList(Activity activity, String posId, int count, FeedAdCallback callback) {
        Map<Pair<String, AdItem>, Integer> countByKey = new HashMap<>();
        final List<Pair<String, AdItem>> availableKeys = new ArrayList<>();
        for (int i = 0; i < count; ++i) {
            AdItem item;
            try {
                item = this.findAdSource(activity, AdTypes.feed, posId);
            } catch (AdException error) {
                if (ActivityUtil.isAlive(activity)) {
                    callback.onError(null, error.getCode(), error.getMessage());
                }
                return;
            }
            Pair<String, AdItem> keyObj = Pair.create(item.getSourceId(), item);
            availableKeys.add(keyObj);
            Integer previous = countByKey.get(keyObj);
            int next = (previous != null ? previous : 0) + 1;
            countByKey.put(keyObj, next);
        }

        final Map<Pair<String, AdItem>, List<FeedAd>> collectedByKey = new HashMap<>(countByKey.size());
        for (Entry<Pair<String, AdItem>, Integer> entry : countByKey.entrySet()) {
            final Pair<String, AdItem> keyObj = entry.getKey();
            int requestCount = entry.getValue();
            AdEvents loader = this.loaders.get(keyObj.first);
            if (!assertionsOff && loader == null) {
                throw new AssertionError();
            }
            loader.loadFeedList(activity, keyObj.second, requestCount, new AdEvents.FeedListener() {
                public void onAdLoad(List<FeedAd> feedAds) {
                    Logger.d(tag, Strings.get("") + keyObj.first + " " + feedAds.size());
                    EventReporter.getInstance().sendEvent(null, AdTypes.feed, posId, keyObj.first, keyObj.second.getPosId(), 6, 0, null);
                    collectedByKey.put(keyObj, feedAds);
                    if (collectedByKey.size() == countByKey.size()) {
                        final List<FeedAd> merged = callMergeLoadedAds(AdManager.this, availableKeys, collectedByKey);
                        if (ActivityUtil.isAlive(activity)) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    callback.onAdLoad(merged);
                                }
                            });
                        } else {
                            for (FeedAd feedAd : merged) {
                                // Destroyed here because no callback will receive them.
                                feedAd.destroy();
                            }
                        }
                    }
                }

                public void onAdClick(final String posId2) {
                    Logger.d(tag, Strings.get(""));
                    EventReporter.getInstance().sendEvent(posId2, AdTypes.feed, posId, keyObj.first, keyObj.second.getPosId(), 2, 0, null);
                    if (ActivityUtil.isAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                callback.onAdClick(posId2);
                            }
                        });
                    }
                }

                public void onAdShow(final String posId2) {
                    Logger.d(tag, Strings.get(""));
                    EventReporter.getInstance().sendEvent(posId2, AdTypes.feed, posId, keyObj.first, keyObj.second.getPosId(), 1, 0, null);
                    if (ActivityUtil.isAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                callback.onAdShow(posId2);
                            }
                        });
                    }
                }

                public void onError(final String posId2, final int code, String errMsg) {
                    final String filtered = callFilterMessage(AdManager.this, errMsg);
                    Logger.d(tag, Strings.get("") + keyObj.first + Strings.get("") + code + Strings.get("") + filtered);
                    callReportLoadError(AdManager.this, AdTypes.feed, posId, keyObj.second, posId2, code, errMsg);
                    EventReporter.getInstance().sendEvent(posId2, AdTypes.feed, posId, keyObj.first, keyObj.second.getPosId(), 4, code, errMsg);
                    // Batch-level failure for this key; its null entry lets the merge complete.
                    if (posId2 == null) {
                        collectedByKey.put(keyObj, null);
                        if (collectedByKey.size() == countByKey.size()) {
                            final List<FeedAd> merged = callMergeLoadedAds(AdManager.this, availableKeys, collectedByKey);
                            if (ActivityUtil.isAlive(activity)) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (!merged.isEmpty()) {
                                            callback.onAdLoad(merged);
                                        } else {
                                            callback.onError(null, code, filtered);
                                        }
                                    }
                                });
                            }
                        }
                        return;
                    }
                    if (ActivityUtil.isAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                callback.onError(posId2, code, filtered);
                            }
                        });
                    }
                }

                public void onVideoComplete(final String posId2) {
                    Logger.d(tag, Strings.get(""));
                    EventReporter.getInstance().sendEvent(posId2, AdTypes.feed, posId, keyObj.first, keyObj.second.getPosId(), 5, 0, null);
                    if (ActivityUtil.isAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                callback.onVideoComplete(posId2);
                            }
                        });
                    }
                }

                public void onVideoPause(final String posId2) {
                    Logger.d(tag, Strings.get(""));
                    if (ActivityUtil.isAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                callback.onVideoPause(posId2);
                            }
                        });
                    }
                }

                public void onVideoResume(final String posId2) {
                    Logger.d(tag, Strings.get(""));
                    if (ActivityUtil.isAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                callback.onVideoResume(posId2);
                            }
                        });
                    }
                }

                public void onVideoStart(final String posId2) {
                    Logger.d(tag, Strings.get(""));
                    if (ActivityUtil.isAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                callback.onVideoStart(posId2);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Shorthand with no extra tag.
     */
    public void showRewardAd(Activity activity, String posId, boolean muted, RewardAdCallback callback) {
        this.showRewardAdWithTag(activity, posId, muted, null, callback);
    }

    /**
     * A new request id per call ties init errors and reward-flow events together; the flow runs
     * only if the activity is still alive after init.
     */
    public void showRewardAdWithTag(final Activity activity, final String posId, final boolean muted, final String tag, final RewardAdCallback callback) {
        final String requestId = IdGen.newId();
        callEnsureInitAndRun(this, activity, requestId, callback, new Runnable() {
            public void run() {
                if (ActivityUtil.isAlive(activity)) {
                    callShowRewardAd(AdManager.this, activity, requestId, posId, muted, tag, callback);
                }
            }
        }, null);
    }

    /**
     * Picks a splash source and hands the load to SplashLoadListener, which carries the request
     * id, placement and item to the callback. Selection errors reach the callback only when it is
     * non-null and the activity is alive.
     */
    public final void loadSplashAd(Activity activity, final String requestId, final String placement, float timeoutSeconds, final SplashAdCallback callback) {
        AdItem item;
        try {
            item = this.findAdSource(activity, AdTypes.splash, placement);
        } catch (AdException error) {
            if (callback != null && ActivityUtil.isAlive(activity)) {
                callback.onError(requestId, error.getCode(), error.getMessage());
            }
            return;
        }
        AdEvents loader = this.loaders.get(item.getSourceId());
        if (!assertionsOff && loader == null) {
            throw new AssertionError();
        }
        loader.loadSplash(activity, item, timeoutSeconds, new SplashLoadListener(this, requestId, placement, item, callback, activity));
    }

    /**
     * Generates the request id first so init errors carry it, then defers loadSplashAd until init
     * succeeds.
     */
    public void showSplashAd(final Activity activity, final String posId, final float timeoutSeconds, final SplashAdCallback callback) {
        final String requestId = IdGen.newId();
        callEnsureInitAndRun(this, activity, requestId, callback, new Runnable() {
            public void run() {
                if (ActivityUtil.isAlive(activity)) {
                    callLoadSplashAd(AdManager.this, activity, requestId, posId, timeoutSeconds, callback);
                }
            }
        }, null);
    }

    /**
     * Banner entry: the request id exists before init, so init errors carry it too.
     */
    public void showBannerAd(Activity activity, String posId, ViewGroup container, float width, float height, BannerAdCallback callback) {
        final String requestId = IdGen.newId();
        callEnsureInitAndRun(this, activity, requestId, callback, new Runnable() {
            public void run() {
                if (ActivityUtil.isAlive(activity)) {
                    callLoadExpressAd(AdManager.this, activity, requestId, posId, container, width, height, callback);
                }
            }
        }, null);
    }

    /**
     * Banner counterpart of loadSplashAd: picks a banner source and lets BannerLoadListener
     * deliver results.
     */
    public final void loadExpressAd(Activity activity, final String requestId, String placement, ViewGroup container, float width, float height, final BannerAdCallback callback) {
        final AdItem item;
        try {
            item = this.findAdSource(activity, AdTypes.banner, placement);
        } catch (AdException error) {
            if (null != callback && ActivityUtil.isAlive(activity)) {
                callback.onError(requestId, error.getCode(), error.getMessage());
            }
            return;
        }

        AdEvents loader = this.loaders.get(item.getSourceId());
        if (!assertionsOff && null == loader) {
            throw new AssertionError();
        }
        loader.loadBanner(activity, item, container, width, height, new BannerLoadListener(this, requestId, placement, item, activity, callback));
    }

    /**
     * Native display without an anchor view.
     */
    public void showSimpleNativeAd(Activity activity, String posId, ViewGroup container, int tries, SimpleAdCallback callback) {
        this.showNativeAd(activity, posId, container, null, tries, callback);
    }

    /**
     * A null container fails at once with -10002 and skips init; startTime is taken before init
     * and given to NativeShowTask along with tries.
     */
    public void showNativeAd(Activity activity, String posId, final ViewGroup container, final View anchor, final int tries, final SimpleAdCallback callback) {
        final long startTime = System.currentTimeMillis();
        final String requestId = IdGen.newId();
        if (null == container) {
            if (null != callback && ActivityUtil.isAlive(activity)) {
                callback.onError(requestId, -10002, Strings.get(""));
            }
            return;
        }

        callEnsureInitAndRun(this, activity, requestId, callback,
                new NativeShowTask(this, startTime, tries, callback, activity, requestId, posId, container, anchor), null);
    }

    /**
     * The loader gets the time left until deadline, and a timeout runnable fires 200 ms after that
     * with -10005, unless NativeLoadListener, which receives the runnable and both flag arrays,
     * deals with it first. Example: a deadline 3000 ms ahead gives the loader 3000 and posts the
     * timeout at 3200 ms. A deadline already past gives a negative value, and Handler runs
     * negative delays as soon as possible.
     */
    public final void loadNativeExpressAd(Activity activity, final String requestId, String placement, final ViewGroup container, final View anchor, final long deadline, final NativeAdCallback callback, final int tries, final long retryUntil) {
        AdItem item;
        try {
            item = this.findAdSource(activity, AdTypes.nativeAd, placement);
        } catch (AdException error) {
            if (null != callback && ActivityUtil.isAlive(activity)) {
                callback.onError(requestId, error.getCode(), error.getMessage());
            }
            return;
        }

        // One-element arrays let the runnable and the listener share mutable flags.
        final boolean[] timedOutFlag = new boolean[]{false};
        final Runnable timeoutRunnable = new Runnable() {
            public void run() {
                Logger.d(tag, Strings.get("") + item.getSourceId() + "");
                timedOutFlag[0] = true;
                if (null != callback && ActivityUtil.isAlive(activity)) {
                    callback.onError(requestId, -10005, Strings.get(""));
                }

            }
        };
        int remaining = (int) (deadline - System.currentTimeMillis());
        this.handler.postDelayed(timeoutRunnable, remaining + 200L);
        final boolean[] pending = new boolean[]{true};
        AdEvents loader = this.loaders.get(item.getSourceId());
        if (!assertionsOff && null == loader) {
            throw new AssertionError();
        }
        loader.loadNative(activity, item, false, container, anchor, remaining,
                new NativeLoadListener(this, item, pending, requestId, placement, timedOutFlag, timeoutRunnable, callback, activity, tries, retryUntil, container, anchor, deadline));
    }

    /**
     * Stored as the options' description, which every reward load passes to its adapter; without
     * options it is only logged.
     */
    public void setCustomData(String data) {
        if (null == this.config) {
            Logger.e(tag, "");
        } else {
            this.config.setDescription(data);
            Logger.d(tag, Strings.get("") + data);
        }
    }

    /**
     * Variant for an item already chosen by the caller: same deadline arithmetic, but loadNative
     * gets true as its third argument instead of false, and TimedNativeListener receives no tries
     * or retry time.
     */
    public final void loadAdWithTimeout(AdItem item, Activity activity, final String requestId, String placement, ViewGroup container, View anchor, long deadline, final NativeAdCallback callback) {
        final boolean[] timedOutFlag = new boolean[]{false};
        Runnable timeoutRunnable = new Runnable() {
            public void run() {
                Logger.d(tag, Strings.get("") + item.getSourceId() + "");
                timedOutFlag[0] = true;
                if (null != callback && ActivityUtil.isAlive(activity)) {
                    callback.onError(requestId, -10005, Strings.get(""));
                }

            }
        };
        int remaining = (int) (deadline - System.currentTimeMillis());
        this.handler.postDelayed(timeoutRunnable, remaining + 200L);
        AdEvents loader = this.loaders.get(item.getSourceId());
        if (!assertionsOff && loader == null) {
            throw new AssertionError();
        }
        loader.loadNative(activity, item, true, container, anchor, remaining, new TimedNativeListener(this, item, requestId, placement, timedOutFlag, timeoutRunnable, callback, activity));
    }

    /**
     * Picks a reward source and starts its load with a timeout taken from the current
     * configuration. A failed pick clears requesting so the next showRewardAdFlow is not refused
     * with -10004. The timeout sets the flag shared with the adapter, clears requesting, blocks
     * and reports the item with -10006, and informs the listener; RewardLoadListener gets the
     * runnable, the pending flag, tries and retryUntil.
     */
    public final void loadRewardAd(final Activity activity, final String requestId, final String placement, final String extra, final AdEventListener listener, final int tries, final long retryUntil) {
        AdItem item;
        try {
            item = this.findAdSource(activity, AdTypes.reward, placement);
        } catch (AdException error) {
            if (listener != null && ActivityUtil.isAlive(activity)) {
                listener.onError(requestId, error.getCode(), error.getMessage());
            }
            this.requesting = false;
            return;
        }

        final boolean[] timedOut = new boolean[]{false};
        Runnable timeoutRunnable = new Runnable() {
            public void run() {
                Logger.d(tag, Strings.get("") + item.getSourceId() + "" + requestId);
                timedOut[0] = true;
                // Without this the in-flight flag would hold further requests back for up to 60 s.
                setRequesting(AdManager.this, false);
                String errMsg = Strings.get("");
                callReportLoadError(AdManager.this, AdTypes.reward, placement, item, requestId, -10006, errMsg);
                EventReporter.getInstance().sendEvent(requestId, AdTypes.reward, placement, item.getSourceId(), item.getPosId(), 4, -10006, errMsg);
                if (null != listener && ActivityUtil.isAlive(activity)) {
                    listener.onError(requestId, -10006, errMsg);
                }

            }
        };


        AdGroup config = AdConfigManager.getInstance().getCurrentConfig();
        this.handler.postDelayed(timeoutRunnable, config.getTimeout());
        final boolean[] pending = new boolean[]{true};
        AdEvents loader = this.loaders.get(item.getSourceId());
        if (!assertionsOff && loader == null) {
            throw new AssertionError();
        }
        // timedOut itself is passed, so the adapter can see that the timeout already fired.
        loader.loadReward(activity, item, false, timedOut, requestId, this.config.getDescription(),
                new RewardLoadListener(this, item, requestId, pending, timeoutRunnable, placement, listener, activity, extra, tries, retryUntil));
    }

    /**
     * Throttles, then loads. A call within 5000 ms of the last accepted one fails with -10003;
     * otherwise it proceeds if no request is in flight or 60 s have passed, and fails with -10004
     * if not. Example: accepted at t, then t+3 s gets -10003, t+10 s with a request still running
     * gets -10004, t+61 s proceeds. With candidate items the primary load races them and the best
     * eCPM is shown; without them the primary ad is shown as soon as it loads.
     */
    public final void showRewardAdFlow(final Activity activity, final String requestId, final String placement, final boolean muted, final String tag, final RewardAdCallback callback) {
        long now = System.currentTimeMillis();
        long diff = now - this.lastRequestTime;
        if (diff < 5000L) {
            if (null != callback) {
                callback.onError(requestId, -10003, Strings.get(""));
                // The toast appears only when a callback was given.
                Toast.makeText(activity, Strings.get(""), Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (!this.requesting || diff >= 60000L) {
            this.lastRequestTime = now;
            this.requesting = true;
            // Passed to loadRewardAd together with a retry window ending 2000 ms after now.
            int tries = 8;
            // Candidates are limited to sources whose adapters are ready.
            List<AdItem> items = AdConfigManager.getInstance().getItemsFromMap(placement, this.loaders.keySet());
            if (items != null && !items.isEmpty()) {
                // one slot per candidate plus the last slot for the primary request; the best eCPM is shown
                final Object[] ads = new Object[items.size() + 1];
                final String[] posIds = new String[items.size() + 1];
                // Stays -1 until showBestAd picks a winner; every forwarding check compares its
                // slot against it.
                final int[] bestIndexHolder = new int[]{-1};
                // Here tag is the caller's extra string, which shadows the log tag field and is
                // passed on as extra.
                loadRewardAd(activity, requestId, placement, tag, new AdEventListener() {
                                  final int index;

                                  {
                                      // The primary request always takes the last slot, index
                                      // items.size().
                                      this.index = items.size();
                                  }

                                  public void onAdLoaded(String placementId, SplashAd ad) {
                                      ads[this.index] = ad;
                                      posIds[this.index] = placementId;
                                      // showBestAd returns at once until every slot holds an ad or
                                      // an error.
                                      callShowBestAd(AdManager.this, activity, ads, posIds, bestIndexHolder, callback);
                                  }

                                  public void onReward(String placementId, String rewardName) {
                                      if (bestIndexHolder[0] == this.index && null != callback) {
                                          callback.onReward(placementId);
                                      }

                                  }

                                  public void onError(String posId, int code, String msg) {
                                      // An empty slot records the error as an AdException, so a
                                      // failed request still counts as answered; a later error
                                      // only matters if this slot won.
                                      if (ads[this.index] == null) {
                                          ads[this.index] = new AdException(code, msg);
                                          posIds[this.index] = posId;
                                          callShowBestAd(AdManager.this, activity, ads, posIds, bestIndexHolder, callback);
                                      } else if (bestIndexHolder[0] == this.index && null != callback) {
                                          callback.onError(posId, code, msg);
                                      }

                                  }

                                  public void onAdShow(String posId) {
                                      if (bestIndexHolder[0] == this.index && null != callback) {
                                          callback.onAdShow(posId);
                                      }

                                  }

                                  public void onAdClick(String posId) {
                                      if (bestIndexHolder[0] == this.index && null != callback) {
                                          callback.onAdClick(posId);
                                      }

                                  }

                                  public void onAdClose(String posId) {
                                      if (bestIndexHolder[0] == this.index && null != callback) {
                                          callback.onAdClose(posId);
                                      }

                                  }

                                  public void onVideoCached(String posId) {
                                      if (bestIndexHolder[0] == this.index && null != callback) {
                                          callback.onVideoCached(posId);
                                      }

                                  }

                                  public void onVideoComplete(String posId) {
                                      if (bestIndexHolder[0] == this.index && null != callback) {
                                          callback.onVideoComplete(posId);
                                      }

                                  }
                              }

                        , tries, now + 2000L);

                // Each candidate gets its own request id and a slot index from 0 to items.size() -
                // 1.
                for (int index = 0; index < items.size(); ++index) {
                    final int index2 = index;
                    loadCandidateRewardAd(items.get(index), activity, IdGen.newId(), placement, tag, new AdEventListener() {
                        public void onAdLoaded(String placementId, SplashAd ad) {
                            ads[index2] = ad;
                            posIds[index2] = placementId;
                            callShowBestAd(AdManager.this, activity, ads, posIds, bestIndexHolder, callback);
                        }

                        public void onReward(String placementId, String rewardName) {
                            if (bestIndexHolder[0] == index2 && null != callback) {
                                callback.onReward(placementId);
                            }
                        }

                        public void onError(String posId, int code, String msg) {
                            if (ads[index2] == null) {
                                ads[index2] = new AdException(code, msg);
                                posIds[index2] = posId;
                                callShowBestAd(AdManager.this, activity, ads, posIds, bestIndexHolder, callback);
                            } else if (bestIndexHolder[0] == index2 && null != callback) {
                                callback.onError(posId, code, msg);
                            }
                        }

                        public void onAdShow(String posId) {
                            if (bestIndexHolder[0] == index2 && null != callback) {
                                callback.onAdShow(posId);
                            }
                        }

                        public void onAdClick(String posId) {
                            if (bestIndexHolder[0] == index2 && null != callback) {
                                callback.onAdClick(posId);
                            }
                        }

                        public void onAdClose(String posId) {
                            if (bestIndexHolder[0] == index2 && null != callback) {
                                callback.onAdClose(posId);
                            }
                        }

                        public void onVideoCached(String posId) {
                            if (bestIndexHolder[0] == index2 && null != callback) {
                                callback.onVideoCached(posId);
                            }
                        }

                        public void onVideoComplete(String posId) {
                            if (bestIndexHolder[0] == index2 && null != callback) {
                                callback.onVideoComplete(posId);
                            }
                        }
                    });
                }
            } else {
                loadRewardAd(activity, requestId, placement, tag, new AdEventListener() {
                                  public void onAdLoaded(String posId, SplashAd ad) {
                                      // No competition: the ad is shown immediately and the load
                                      // is reported afterwards.
                                      ad.show(activity);
                                      if (null != callback) {
                                          callback.onAdLoad(posId);
                                      }

                                  }

                                  public void onReward(String posId, String rewardName) {
                                      if (null != callback) {
                                          callback.onReward(posId);
                                      }

                                  }

                                  public void onError(String posId, int code, String msg) {
                                      if (null != callback) {
                                          callback.onError(posId, code, msg);
                                      }

                                  }

                                  public void onAdShow(String posId) {
                                      if (null != callback) {
                                          callback.onAdShow(posId);
                                      }

                                  }

                                  public void onAdClick(String posId) {
                                      if (null != callback) {
                                          callback.onAdClick(posId);
                                      }

                                  }

                                  public void onAdClose(String posId) {
                                      if (null != callback) {
                                          callback.onAdClose(posId);
                                      }

                                  }

                                  public void onVideoCached(String posId) {
                                      if (null != callback) {
                                          callback.onVideoCached(posId);
                                      }

                                  }

                                  public void onVideoComplete(String posId) {
                                      if (null != callback) {
                                          callback.onVideoComplete(posId);
                                      }

                                  }
                              }

                        , tries, now + 2000L);
            }

        } else {
            if (null != callback) {
                callback.onError(requestId, -10004, Strings.get(""));
            }

        }
    }

    /**
     * Loads one given candidate without selection. Its timeout reports -10006 as an event and to
     * the listener and clears requesting, but does not call reportLoadError. The adapter gets true
     * as its third argument, where the primary load passes false.
     */
    public final void loadCandidateRewardAd(final AdItem item, final Activity activity, final String requestId, final String placement, String extra, final AdEventListener listener) {
        final AdEvents loader = this.loaders.get(item.getSourceId());
        if (!assertionsOff && null == loader) {
            throw new AssertionError();
        }
        final boolean[] timedOut = new boolean[]{false};
        final Runnable timeoutRunnable = new Runnable() {
            public void run() {
                Logger.d(tag, Strings.get("") + item.getSourceId() + "" + requestId);
                timedOut[0] = true;
                setRequesting(AdManager.this, false);
                String errMsg = Strings.get("");
                EventReporter.getInstance().sendEvent(requestId, AdTypes.reward, placement, item.getSourceId(), item.getPosId(), 4, -10006, errMsg);
                if (null != listener && ActivityUtil.isAlive(activity)) {
                    listener.onError(requestId, -10006, errMsg);
                }

            }
        };
        AdGroup config = AdConfigManager.getInstance().getCurrentConfig();
        this.handler.postDelayed(timeoutRunnable, config.getTimeout());
        loader.loadReward(activity, item, true, timedOut, requestId, this.config.getDescription(),
                new CandidateRewardListener(this, item, requestId, timeoutRunnable, placement, listener, activity, extra));
    }

    /**
     * Always blocks and reports the item with the given code. For sources whose id starts with
     * codeInMessagePrefix and code 6000, the number after the full-width colon (U+FF1A) in msg is
     * reported a second time as its own code. Example: a message ending in "：123" also reports
     * code 123.
     */
    public final void reportLoadError(String scene, String placement, AdItem item, String requestId, int errorCode, String msg) {
        AdConfigManager.getInstance().blockItemAndReport(scene, placement, item, requestId, errorCode, msg);
        if (item.getSourceId().startsWith(SourceNames.codeInMessagePrefix) && 6000 == errorCode) {
            int colonIdx = msg.indexOf('\uff1a');
            if (colonIdx >= 0) {
                try {
                    // substring takes everything after the colon, so any trailing non-digit text
                    // makes parseInt fail and the catch skips the second report.
                    int sdkCode = Integer.parseInt(msg.substring(colonIdx + 1));
                    AdConfigManager.getInstance().blockItemAndReport(scene, placement, item, requestId, sdkCode, msg);
                } catch (Throwable ignored) {
                }
            }
        }

    }

    /**
     * Applies four regex replacements from looked-up patterns, then swaps one exact resulting text
     * for a replacement message; null passes through unchanged. Its result is what callbacks see,
     * while reporting keeps the raw message.
     */
    public final String sanitizeMessage(String msg) {
        if (null != msg) {
            msg = msg.replaceAll(Strings.get(""), Strings.get("")).replaceAll(Strings.get(""), Strings.get("")).replaceAll(Strings.get(""), Strings.get("")).replaceAll(Strings.get(""), Strings.get(""));
            if (msg.equals(Strings.get(""))) {
                msg = Strings.get("");
            }
        }

        return msg;
    }

    /**
     * Called by every slot's listener, it acts only once all slots are filled, so the last arrival
     * does the work. Among SplashAd slots it picks the highest eCPM, using getECPM when positive
     * and getFallbackEcpm otherwise; strict > keeps the lower index on ties. Example: [ad with 0
     * and fallback 50, ad with 80, AdException] picks index 1 at 80. The winner gets a win notice
     * if it has its own eCPM and is shown; other ads with their own eCPM get a loss notice with
     * the winning price.
     */
    public final void showBestAd(Activity activity, Object[] ads, String[] posIds, int[] bestIndexHolder, RewardAdCallback callback) {
        for (int i = 0; i < ads.length; ++i) {
            if (ads[i] == null) {
                return;
            }
        }

        // Starting at -1 means a value of at least 0 is needed to win.
        int bestEcpm = -1;
        int i;
        for (i = 0; i < ads.length; ++i) {
            Object ad = ads[i];
            if (ad instanceof SplashAd) {
                SplashAd splashAd = (SplashAd) ad;
                int ecpm = splashAd.getECPM() > 0 ? splashAd.getECPM() : splashAd.getFallbackEcpm();
                if (ecpm > bestEcpm) {
                    bestIndexHolder[0] = i;
                    bestEcpm = ecpm;
                }
            }
        }
        if (bestIndexHolder[0] >= 0) {
            for (i = 0; i < ads.length; ++i) {
                Object ad = ads[i];
                if (ad instanceof SplashAd) {
                    SplashAd ad2 = (SplashAd) ad;
                    if (bestIndexHolder[0] == i) {
                        if (ad2.getECPM() > 0) {
                            ad2.sendWinNotification(bestEcpm);
                        }

                        ad2.show(activity);
                    } else if (ad2.getECPM() > 0) {
                        ad2.sendLossNotification(bestEcpm, 1, "");
                    }
                }
            }
        }

        // Without a winner the last slot, the primary request's, must hold an AdException, and its
        // code and message are reported.
        if (callback != null) {
            if (bestIndexHolder[0] >= 0) {
                callback.onAdLoad(posIds[bestIndexHolder[0]]);
            } else {
                AdException error = (AdException) ads[ads.length - 1];
                callback.onError(posIds[ads.length - 1], error.getCode(), error.getMessage());
            }
        }

    }

    /**
     * Native counterpart of showBestAd: the same fill check, eCPM choice and notices, with the
     * winning NativeAd shown in container and the result sent to a SimpleAdCallback.
     */
    public final void selectBestNativeAd(Activity activity, ViewGroup container, Object[] ads, String[] posIds, int[] bestIndexHolder, SimpleAdCallback callback) {
        for (int i = 0; i < ads.length; ++i) {
            if (ads[i] == null) {
                return;
            }
        }

        int bestEcpm = -1;
        int i;
        for (i = 0; i < ads.length; ++i) {
            Object ad = ads[i];
            if (ad instanceof NativeAd) {
                NativeAd nativeAd = (NativeAd) ad;
                int ecpm = nativeAd.getECPM() > 0 ? nativeAd.getECPM() : nativeAd.getFallbackEcpm();
                if (ecpm > bestEcpm) {
                    bestIndexHolder[0] = i;
                    bestEcpm = ecpm;
                }
            }
        }

        if (bestIndexHolder[0] >= 0) {
            for (i = 0; i < ads.length; ++i) {
                Object ad = ads[i];
                if (ad instanceof NativeAd) {
                    NativeAd ad2 = (NativeAd) ad;
                    if (bestIndexHolder[0] == i) {
                        if (ad2.getECPM() > 0) {
                            ad2.sendWinNotification(bestEcpm);
                        }

                        ad2.show(activity, container);
                    } else if (ad2.getECPM() > 0) {
                        ad2.sendLossNotification(bestEcpm, 1, "");
                    }
                }
            }
        }

        if (callback != null) {
            if (bestIndexHolder[0] >= 0) {
                callback.onAdLoad(posIds[bestIndexHolder[0]]);
            } else {
                AdException error = (AdException) ads[ads.length - 1];
                callback.onError(posIds[ads.length - 1], error.getCode(), error.getMessage());
            }
        }

    }
}
