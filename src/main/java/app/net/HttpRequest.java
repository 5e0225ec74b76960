package app.net;

/** A request the client sent: its URL, method and body (null for GET). */
public class HttpRequest {
    public final String url;
    public final String method;
    public final String body;

    public HttpRequest(String url, String method, String body) {
        this.url = url;
        this.method = method;
        this.body = body;
    }
}
