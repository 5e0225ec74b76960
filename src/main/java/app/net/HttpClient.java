/*
 * Runs HTTP requests on a two-thread pool and hands each outcome to the request's callback. Both
 * request() and send() first build a query from commonParams, then call execute(). execute() runs
 * call() on a worker thread and, through the callback's deliver(), passes either the returned
 * HttpResponse to onResponse or any thrown exception to onFailure. call() opens one connection per
 * request and writes the JSON body for POST. It parses a 2xx body with Gson into the callback's
 * body type and turns any other status into an error response rather than a failure.
 */
package app.net;

import android.util.Log;

import com.google.gson.Gson;
import com.linkin.common.net.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plain HTTP on worker threads. Every request carries the common params in its query; request()
 * adds its own params there too (GET), send() posts its body as JSON.
 */
public class HttpClient {

    public static final String TAG = "HttpClient";

    /**
     * Insertion-ordered, so the common params keep the order they were added; putting a key again
     * replaces its value but keeps its first position.
     */
    public final Map<String, String> commonParams = new LinkedHashMap<>();
    /**
     * Two workers: at most two requests run at once, and later ones wait in the pool's queue.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    public final Gson gson = new Gson();
    /**
     * When true, call() logs each request's method, URL and body before sending it.
     */
    public boolean debug;

    public void addCommonParam(String key, String value) {
        commonParams.put(key, value);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public <T> void request(String url, RequestParams params, HttpCallback<T> callback) {
        // The common params are added first and the caller's params after them.
        RequestParams query = new RequestParams();
        query.addAll(commonParams);
        query.addAll(params.params);
        execute(new HttpRequest(withQuery(url, query), "GET", null), callback);
    }

    public <T> void send(String url, Object body, HttpCallback<T> callback) {
        RequestParams query = new RequestParams();
        query.addAll(commonParams);
        // Only the common params go into the query here; the body is turned into JSON, and Gson
        // turns a null body into the text "null", which is still posted.
        execute(new HttpRequest(withQuery(url, query), "POST", gson.toJson(body)), callback);
    }

    public static String withQuery(String url, RequestParams query) {
        String q = query.toQuery();
        return q.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + q;
    }

    public final <T> void execute(final HttpRequest request, final HttpCallback<T> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final HttpResponse<T> response;
                // Any exception from call(), including a timeout or a Gson parse error, goes to
                // onFailure, and the return keeps onResponse from running too, so a request never
                // gets both answers.
                try {
                    response = call(request, callback);
                } catch (final Exception e) {
                    callback.deliver(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(request, e);
                        }
                    });
                    return;
                }
                callback.deliver(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(request, response);
                    }
                });
            }
        });
    }

    public final <T> HttpResponse<T> call(HttpRequest request, HttpCallback<T> callback) throws IOException {
        if (debug) {
            Log.d(TAG, request.method + " " + request.url + (request.body != null ? " " + request.body : ""));
        }
        // A new connection for each request, disconnected in the finally below whether call()
        // returns or throws.
        HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            // Ten seconds each to connect and to read; a timeout throws and so reaches onFailure.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod(request.method);
            if (request.body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(request.body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int status = conn.getResponseCode();
            // For statuses of 400 and up the body is read from the error stream, which can be null
            // when the server sends no body; the null check then turns it into an empty text.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = in == null ? "" : read(in);
            // Every non-2xx status, including 3xx, returns no body and an error of status plus
            // text, e.g. 404 with "Not Found" gives "404 Not Found".
            if (status < 200 || status >= 300) {
                return new HttpResponse<>(status, null, status + " " + text);
            }
            // The target type is the callback subclass's type argument; Gson gives null for an
            // empty 2xx body.
            T body = gson.fromJson(text, callback.getBodyType());
            return new HttpResponse<>(status, body, null);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Reads the stream to its end in 8 KB chunks, closes it, and decodes the bytes as UTF-8
     * whatever charset the server declared.
     */
    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
