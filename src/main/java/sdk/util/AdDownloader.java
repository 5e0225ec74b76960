/*
 * handleClick opens the installed app, installs a finished APK, or calls download. download marks
 * the URL in the static downloading set, reads the body on a new thread into a .part file, renames
 * it to the APK only when complete, and unmarks the URL either way. Listener callbacks and the
 * final install are posted to the main looper.
 */
package sdk.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import d2.data.AdData;
import d2.event.TouchEvent;

import sdk.model.AdMaterial;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The download button of the SDK's own ads: opens the advertised app when it is installed,
 * installs the APK when it is downloaded, else downloads it (one download per URL), telling its
 * listeners the progress, the failure or the finished file.
 */
public class AdDownloader {

    public interface DownloadListener {
        void onProgress(AdData data, AdMaterial material);

        void onFailed(AdData data);

        void onComplete(AdData data, File apkFile);
    }

    public static final AdDownloader instance = new AdDownloader();
    /** Download URLs being fetched now. */
    public static final Set<String> downloading = ConcurrentHashMap.newKeySet();

    /**
     * Copy-on-write, so a listener may remove itself inside a callback while the loop walks its
     * own snapshot.
     */
    public final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static AdDownloader getInstance() {
        return instance;
    }

    public void addListener(DownloadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    public static boolean isDownloading(AdData data) {
        return data != null && !TextUtils.isEmpty(data.getDownloadUrl()) && downloading.contains(data.getDownloadUrl());
    }

    /** Where the ad's APK is kept: the app's external files folder, else its external cache. */
    public static File getDownloadedFile(Context ctx, AdData data) {
        // No URL means nothing to fetch, so handleClick gets null and ignores the click.
        if (TextUtils.isEmpty(data.getDownloadUrl())) {
            return null;
        }
        File dir = ctx.getExternalFilesDir(null);
        if (dir == null) {
            dir = ctx.getExternalCacheDir();
        }
        if (dir == null) {
            return null;
        }
        // E.g. package com.example.app gives com.example.app.apk; without a package name it uses
        // the URL's hash in hex, which toHexString prints unsigned, so a negative hash never
        // yields a minus sign.
        String name = TextUtils.isEmpty(data.getPackageName())
                ? Integer.toHexString(data.getDownloadUrl().hashCode()) : data.getPackageName();
        return new File(dir, name + ".apk");
    }

    public void handleClick(Context ctx, AdData data, TouchEvent touch) {
        String packageName = data.getPackageName();
        // An installed app is opened, not reinstalled; the method returns even without a launch
        // intent, so nothing downloads.
        if (!TextUtils.isEmpty(packageName) && PackageUtil.isInstalled(ctx, packageName)) {
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launch != null) {
                start(ctx, launch);
            }
            return;
        }
        File apk = getDownloadedFile(ctx, data);
        // Taps during this URL's download are dropped, so no second thread writes the same .part
        // file.
        if (apk == null || isDownloading(data)) {
            return;
        }
        // length is 0 for a missing file, and the APK path only gets content from a rename after a
        // full read, so non-empty means finished.
        if (apk.length() > 0) {
            install(ctx, apk);
        } else {
            // The thread holds this context until the final install, so the application context is
            // passed instead of a possibly short-lived activity.
            download(ctx.getApplicationContext(), data, apk);
        }
    }

    public final void download(final Context ctx, final AdData data, final File apk) {
        // Marked before the thread starts, so an isDownloading check right after this call already
        // sees it.
        downloading.add(data.getDownloadUrl());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Writing to a .part sibling keeps a broken download from leaving a partial file
                // at the APK path.
                File part = new File(apk.getPath() + ".part");
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(data.getDownloadUrl()).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(30000);
                    // Any status but 200 lands in the catch below, which reports onFailed.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + conn.getResponseCode());
                    }
                    // getContentLength gives -1 when the length is unknown; getProgress then stays
                    // 0, so just one progress post is made.
                    long total = conn.getContentLength();
                    long done = 0;
                    int lastPercent = -1;
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            final AdMaterial material = new AdMaterial(done, total);
                            // Posting only on a new whole percent bounds the posts: a
                            // 10,485,760-byte file takes at least 1280 reads of 8192 bytes but at
                            // most 101 posts.
                            int percent = (int) (material.getProgress() * 100);
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (DownloadListener l : listeners) {
                                            l.onProgress(data, material);
                                        }
                                    }
                                });
                            }
                        }
                    } finally {
                        conn.disconnect();
                    }
                    if (!part.renameTo(apk)) {
                        throw new IOException("rename " + part);
                    }
                } catch (Exception e) {
                    // Removing the partial file and unmarking the URL lets the next click retry.
                    part.delete();
                    downloading.remove(data.getDownloadUrl());
                    post(new Runnable() {
                        @Override
                        public void run() {
                            for (DownloadListener l : listeners) {
                                l.onFailed(data);
                            }
                        }
                    });
                    return;
                }
                // Unmarked before posting, so onComplete listeners already see isDownloading
                // false.
                downloading.remove(data.getDownloadUrl());
                post(new Runnable() {
                    @Override
                    public void run() {
                        for (DownloadListener l : listeners) {
                            l.onComplete(data, apk);
                        }
                        install(ctx, apk);
                    }
                });
            }
        }).start();
    }

    public final void post(Runnable r) {
        mainHandler.post(r);
    }

    /** Hands the APK to the package installer through the SDK's FileProvider. */
    public final void install(Context ctx, File apk) {
        // The authority is the host app's package name; getUriForFile throws
        // IllegalArgumentException unless a FileProvider with that authority covers the APK's
        // folder.
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName(), apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(ctx, intent);
    }

    public static void start(Context ctx, Intent intent) {
        // Required to start an activity from a non-activity context, such as the application
        // context that download passes.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A missing handler raises ActivityNotFoundException, which is swallowed, so the call
        // silently does nothing.
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
