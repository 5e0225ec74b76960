package app.net;

/** An HTTP answer: successful for a 2xx status, with the body parsed, else with the error. */
public class HttpResponse<T> {
    public final int status;
    public final T body;
    public final String error;

    public HttpResponse(int status, T body, String error) {
        this.status = status;
        this.body = body;
        this.error = error;
    }

    public boolean isSuccessful() {
        return status >= 200 && status < 300;
    }

    public String getError() {
        return error;
    }

    public T getBody() {
        return body;
    }
}
