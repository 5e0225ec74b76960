/*
 * Shared setup for the Robolectric tests. reset sets the SDK singletons' fields back to their
 * fresh values, store caches the configs as a host would, and initialize runs AdManager.initialize
 * and waits for its answer. started runs all three in order on a new Activity. idleUntil is the
 * common wait: it pumps the main looper and sleeps so worker threads can reply. LocalServer is a
 * JDK HttpServer on a loopback port that serves set bodies and logs each request.
 */
package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ads.mediation.AdManager;
import ads.mediation.AlertOptions;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import app.ads.AdConfigManager;
import app.ads.ApiEndpoints;
import app.model.ExtraConfig;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qq.e.comm.managers.GDTAdSdk;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import monitor.network.NetworkMonitor;
import org.robolectric.Robolectric;
import sdk.adapter.D2Adapter;
import sdk.core.AdSourceRegistry;
import sdk.model.AdGroup;
import sdk.util.AdDownloader;
import sdk.util.ClickUtil;

/** Shared by the tests: singletons reset, a stored config, a started SDK, a local HTTP server. */
public final class TestSupport {

    /**
     * Used as the app id when caching the config and as the title in options.
     */
    public static final String APP = "app1";

    /** Robolectric keeps static state between tests: put every singleton back as a new process has it. */
    public static void reset() {
        AdManager m = AdManager.getInstance();
        m.initialized = false;
        m.handler = null;
        m.config = null;
        m.available = true;
        m.initState = 0;
        m.initCallbacks.clear();
        m.lastRequestTime = 0;
        m.requesting = false;
        m.loaders.clear();
        m.closeWatchActivities.clear();
        AdConfigManager c = AdConfigManager.getInstance();
        c.config = null;
        c.configFetched = false;
        c.extraConfig = null;
        c.extraFetched = false;
        c.expiries.clear();
        c.callback = null;
        ((D2Adapter) AdSourceRegistry.get("d2")).cursor.clear();
        NetworkMonitor.listeners.clear();
        GDTAdSdk.manager.dialogRequests = 0;
        ClickUtil.lastClick = 0;
        AdDownloader.downloading.clear();
        AdDownloader.getInstance().listeners.clear();
        // The loader is destroyed only when it was set up, so the next test's initialization
        // starts it afresh.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    /** Stores the configs as a host would before initialize (extraJson may be null). */
    public static void store(Context ctx, String configJson, String extraJson) {
        Gson gson = new Gson();
        AdConfigManager.getInstance().saveConfigToCache(ctx.getApplicationContext(), APP, "",
                gson.fromJson(configJson, AdGroup.class));
        // A null extraJson skips the extra config, leaving extraFetched and extraConfig as reset
        // left them.
        if (extraJson != null) {
            AdConfigManager.getInstance().saveExtraConfigToCache(ctx.getApplicationContext(),
                    gson.fromJson(extraJson, ExtraConfig.class));
        }
    }

    public static AlertOptions options() {
        return new AlertOptions.Builder().withTitle(APP).build();
    }

    /** Calls initialize and waits for its answer; true on onSuccess. */
    public static boolean initialize(Context ctx, AlertOptions options) {
        // A one-element array lets the anonymous callback write the answer; null means no answer
        // yet.
        final Boolean[] result = new Boolean[1];
        AdManager.getInstance().initialize(ctx, options, new AdManager.InitCallback() {
            public void onSuccess() {
                result[0] = true;
            }

            public void onFailure() {
                result[0] = false;
            }
        });
        idleUntil(() -> result[0] != null);
        // If no callback ever came, idleUntil has already failed on its deadline, so this unboxing
        // never sees null.
        return result[0];
    }

    /** A host activity with the SDK started on the given configs. */
    public static Activity started(String configJson, String extraJson) {
        // The order matters: reset comes first, and store comes before initialize so that
        // initialize finds the cached config.
        reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        store(activity, configJson, extraJson);
        assertTrue(initialize(activity, options()));
        return activity;
    }

    /** Runs the main looper (and lets worker threads answer) until the condition holds, 5 s at most. */
    public static void idleUntil(BooleanSupplier condition) {
        // Wall-clock deadline of 5 s, checked before each pump, so a condition that never holds
        // fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives worker threads time to post their results before the next
                // idle.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends every later report and config fetch to the server (AlertOptions.cancelable routes them to mainUrl). */
    public static void reportTo(LocalServer server) {
        // config must be non-null here, so call this only after initialize has succeeded.
        AdManager.getInstance().config.setCancelable(true);
        ApiEndpoints.getInstance().mainUrl = server.url("/");
    }

    /**
     * A local HTTP server: answers each path with the body set for it (404 otherwise) and keeps the
     * bodies of the requests it got.
     */
    public static final class LocalServer implements AutoCloseable {
        public final HttpServer server;
        public final Map<String, byte[]> answers = new ConcurrentHashMap<>();
        public final List<String> received = new CopyOnWriteArrayList<>();

        public LocalServer() throws Exception {
            // Port 0 lets the system pick a free port, and url reads the real port back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A single context at "/" catches every path; answers decides the reply.
            server.createContext("/", exchange -> {
                byte[] in = readAll(exchange.getRequestBody());
                // The logged entry is the URI with its query, a space, then the body as UTF-8, for
                // example "/cfg?k=v+w ".
                received.add(exchange.getRequestURI() + " " + new String(in, StandardCharsets.UTF_8));
                // The lookup uses the path only, so query strings never change which answer is
                // sent.
                byte[] out = answers.get(exchange.getRequestURI().getPath());
                // With 404 the length -1 means no body; otherwise the exact length is sent.
                exchange.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
                // Closing the response body ends the exchange, which happens for the 404 case too.
                try (OutputStream os = exchange.getResponseBody()) {
                    if (out != null) {
                        os.write(out);
                    }
                }
            });
            server.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        public void answer(String path, String body) {
            answers.put(path, body.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void close() {
            server.stop(0);
        }

        static byte[] readAll(InputStream in) throws java.io.IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
