package app.util;

import app.net.HttpClient;

/** Holds the one HttpClient the SDK shares, so common params set once reach every request. */
public class HttpProvider {

    public static final HttpClient client = new HttpClient();

    public static HttpClient getClient() {
        return client;
    }
}
