/*
 * Builds report requests for app start, for ad events such as blocks, and for d2 ad tracking, and
 * posts each one to a path appended to ApiEndpoints' fallback URL. Each kind fills a parameter
 * map, wraps it in a ReportRequest with its own path constant and the options' description, and
 * hands it to sendRequest. Responses are only logged. setConfig must be called before any report,
 * since every request reads config.
 */
package app.ads;

import android.content.Context;

import app.model.ApiResponse;
import app.model.ReportRequest;
import app.net.HttpCallback;
import app.net.HttpClient;
import app.net.HttpRequest;
import app.net.HttpResponse;
import app.util.EnvInfo;
import app.util.HttpProvider;

import ads.mediation.AlertOptions;

import d2.data.AdData;
import d2.event.TouchEvent;

import sdk.log.Logger;
import sdk.report.EventParams;
import sdk.util.PackageUtil;
import sdk.util.Strings;

import java.util.HashMap;
import java.util.Map;

public class EventReporter {

    public static final String TAG = Strings.decode("=:+:3");
    /**
     * These three constants pick the request kind and are passed as the first ReportRequest
     * argument.
     */
    public static final String INIT_PATH = Strings.decode("knnnnn");
    public static final String EVENT_PATH = Strings.decode("knnnnf");
    public static final String TRACK_PATH = Strings.decode("knnnmn");

    public AlertOptions config;

    public static class ReporterHolder {
        public static EventReporter instance = new EventReporter();

        public static EventReporter get() {
            return instance;
        }
    }

    public static EventReporter getInstance() {
        return ReporterHolder.get();
    }

    public void setConfig(AlertOptions options) {
        config = options;
    }

    public void sendInitEvent(Context ctx) {
        Map<String, Object> params = new HashMap<>();
        params.put(Strings.decode("8"), Strings.decode("=:"));
        // Sent as 1 or 0 rather than as a boolean.
        params.put(Strings.decode("5+U0+*=22"), PackageUtil.isSystemApp(ctx) ? 1 : 0);
        params.put(Strings.decode("0"), EnvInfo.get(ctx));
        params.put(Strings.decode("."), ctx.getPackageName());
        ReportRequest request = new ReportRequest(INIT_PATH, config.getDescription(), params);
        sendRequest(request);
    }

    /**
     * extras are read as alternating keys and values, such as the single pair blockItemAndReport
     * passes. An odd count throws ArrayIndexOutOfBoundsException and a non-String key throws
     * ClassCastException. A key equal to one of the fixed keys overwrites it.
     */
    public void sendEvent(String requestId, String scene, String placement, String source, String unitId,
                          int eventType, int code, String message, Object... extras) {
        Map<String, Object> map = new HashMap<>();
        map.put(Strings.decode("5"), requestId);
        map.put(Strings.decode("*"), scene);
        map.put(Strings.decode(")"), placement);
        map.put(Strings.decode("("), source);
        map.put(Strings.decode("()"), unitId);
        map.put(Strings.decode("9"), eventType);
        map.put(Strings.decode(";"), code);
        map.put(Strings.decode("1"), message);
        for (int i = 0; i < extras.length; i += 2) {
            map.put((String) extras[i], extras[i + 1]);
        }
        sendRequest(new ReportRequest(EVENT_PATH, config.getDescription(), map));
    }

    /**
     * A d2 ad's tracking event, with the size of the view it happened on.
     */
    public void report(AdData adData, int event, int width, int height) {
        // Passes null for both video and touch, and the full overload puts those nulls into the
        // map.
        report(adData, event, width, height, null, null);
    }

    public void report(AdData adData, int event, int width, int height, EventParams video) {
        report(adData, event, width, height, video, null);
    }

    /**
     * Takes the view size from the touch event itself.
     */
    public void report(AdData adData, int event, TouchEvent touch) {
        report(adData, event, touch.width, touch.height, null, touch);
    }

    public void report(AdData adData, int event, int width, int height, EventParams video, TouchEvent touch) {
        Map<String, Object> map = new HashMap<>();
        map.put("ad", adData.getId());
        map.put("event", event);
        map.put("width", width);
        map.put("height", height);
        map.put("video", video);
        map.put("touch", touch);
        sendRequest(new ReportRequest(TRACK_PATH, config.getDescription(), map));
    }

    /**
     * Posts to ApiEndpoints' fallback URL plus a fixed path, so ApiEndpoints.init must have run
     * first. The callback is built with true rather than a looper, and every outcome is only
     * logged, with no retry.
     */
    public final void sendRequest(ReportRequest request) {
        String url = ApiEndpoints.getInstance().getFallbackUrl()
                + Strings.decode("o:=*=q,9./,*o,9./,*Z=*=o).2/=:");
        HttpCallback<ApiResponse> listener = new HttpCallback<ApiResponse>(true) {
            @Override
            public void onResponse(HttpRequest req, HttpResponse<ApiResponse> resp) {
                if (!resp.isSuccessful()) {
                    Logger.warn(TAG, Strings.decode(";/:9a") + resp.getError());
                } else if (resp.getBody() == null) {
                    Logger.warn(TAG, Strings.decode("</:%a0)22"));
                } else if (resp.getBody().getCode() != 0) {
                    Logger.warn(
                            TAG,
                            Strings.decode("9,,[/:9a")
                                    + resp.getBody().getCode()
                                    + Strings.decode("~9,,Q+7a")
                                    + resp.getBody().getMessage());
                }
            }

            @Override
            public void onFailure(HttpRequest req, Throwable t) {
                Logger.warn(TAG, t.getMessage());
            }
        };
        HttpClient client = HttpProvider.getClient();
        client.send(url, request, listener);
    }
}
