package app.net;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Answers a request. The response body is parsed from JSON into the type argument of the
 * subclass. The answer comes on the given Looper; with the boolean, on the main Looper when true,
 * else on the client's worker thread.
 */
public abstract class HttpCallback<T> {

    public final Handler handler;

    public HttpCallback(Looper looper) {
        handler = new Handler(looper);
    }

    public HttpCallback(boolean onMainThread) {
        handler = onMainThread ? new Handler(Looper.getMainLooper()) : null;
    }

    public abstract void onResponse(HttpRequest req, HttpResponse<T> resp);

    public abstract void onFailure(HttpRequest req, Throwable t);

    /** The type argument the subclass gives, e.g. ApiResponse&lt;Map&lt;Integer, String&gt;&gt;. */
    public Type getBodyType() {
        Type type = getClass().getGenericSuperclass();
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
    }

    public final void deliver(Runnable answer) {
        if (handler == null) {
            answer.run();
        } else {
            handler.post(answer);
        }
    }
}
