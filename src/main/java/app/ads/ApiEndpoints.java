/*
 * Holds the base URLs for config, stats, report and log requests, and registers shared request
 * parameters on the HTTP client. init stores the options, adds the common params and builds each
 * URL from a host suffix resolved from the options' title and the app's assets. The getters return
 * mainUrl for every purpose when the options report cancelable, and the per-purpose URL otherwise.
 * init must run before any getter, since each getter reads config.
 */
package app.ads;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import app.net.HttpClient;
import app.util.ClientId;
import app.util.HttpProvider;

import ads.mediation.AlertOptions;

import sdk.config.HostResolver;
import sdk.util.PackageUtil;
import sdk.util.Strings;

public class ApiEndpoints {

    /**
     * Base for EventReporter's posts when the options are not cancelable.
     */
    public String fallbackUrl;
    public String mainUrl;
    public String statsUrl;
    public String reportUrl;
    public String logUrl;
    public AlertOptions config;

    public static class EndpointsHolder {
        public static ApiEndpoints instance = new ApiEndpoints();

        public static ApiEndpoints get() {
            return instance;
        }
    }

    public static ApiEndpoints getInstance() {
        return EndpointsHolder.get();
    }

    public ApiEndpoints() {
    }

    /**
     * Stores the options, which every getter reads, and adds parameters to the shared client from
     * HttpProvider, including the Android SDK level and the package version.
     */
    public void init(Context ctx, AlertOptions options) {
        config = options;
        HttpClient client = HttpProvider.getClient();
        client.addCommonParam(Strings.decode("=..U:"), config.getTitle());
        client.addCommonParam(Strings.decode(":9(5;9U:"), ClientId.get(ctx));
        client.addCommonParam(Strings.decode("=..H9,+5/0"), "2.7.10.1(134)");
        client.addCommonParam(Strings.decode("/+J%.9"), Strings.decode("=0:,/5:"));
        client.addCommonParam(Strings.decode("/+H9,+5/0"), String.valueOf(Build.VERSION.SDK_INT));
        PackageInfo pInfo = PackageUtil.getPackageInfo(ctx);
        if (pInfo != null) {
            // Sent as versionName(versionCode) and skipped when the package info cannot be read.
            client.addCommonParam(Strings.decode("6/+*H9,+5/0"), pInfo.versionName + "(" + pInfo.versionCode + ")");
        }
        client.setDebug(false);
        // Resolved once per init. mainUrl, fallbackUrl, statsUrl and reportUrl all end with this
        // suffix.
        String hostSuffix = HostResolver.resolve(config.getTitle(), ctx.getResources().getAssets());
        mainUrl = Strings.decode("6**.doo=.5q-=l") + hostSuffix;
        fallbackUrl = Strings.decode("6**.+doo:,") + hostSuffix;
        statsUrl = Strings.decode("6**.+doo+") + hostSuffix;
        reportUrl = Strings.decode("6**.+doo;:0") + hostSuffix;
        // Unlike the other URLs, this one does not use the resolved host suffix.
        logUrl = Strings.decode("6**.+doo/.90p<2//1=:p;0");
    }

    /**
     * Each getter picks between mainUrl and its own URL on the same flag, so one flag switches all
     * four.
     */
    public String getFallbackUrl() {
        return config.isCancelable() ? mainUrl : fallbackUrl;
    }

    public String getStatsUrl() {
        return config.isCancelable() ? mainUrl : statsUrl;
    }

    public String getReportUrl() {
        return config.isCancelable() ? mainUrl : reportUrl;
    }

    public String getLogUrl() {
        return config.isCancelable() ? mainUrl : logUrl;
    }
}
