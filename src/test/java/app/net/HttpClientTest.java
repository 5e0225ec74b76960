/*
 * Checks the HTTP client against a LocalServer on the loopback address. A response whose callback
 * names a nested generic type must arrive parsed into that type. A missing path must arrive as an
 * unsuccessful 404 response, and a stopped server must arrive as a failure. Each test hands an
 * Answer to the client and then blocks in await until one of its callbacks has stored something.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import app.model.ApiResponse;
import app.model.ConfigEntry;
import com.linkin.common.net.RequestParams;
import java.net.ConnectException;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import sdk.model.AdGroup;
import testsupport.Configs;
import testsupport.TestSupport;
import testsupport.TestSupport.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    /**
     * Callback that stores whichever outcome arrives, response or throwable, in one field, so a
     * test can read either through await.
     */
    static class Answer<T> extends HttpCallback<T> {
        /**
         * Holds the HttpResponse or the Throwable; null means no answer yet, and await waits on
         * exactly that.
         */
        Object result;

        Answer() {
            super(Looper.getMainLooper());
        }

        public void onResponse(HttpRequest req, HttpResponse<T> resp) {
            result = resp;
        }

        public void onFailure(HttpRequest req, Throwable t) {
            result = t;
        }

        /**
         * Idles the main looper, to which this callback was bound, until result is set, failing
         * after five seconds.
         */
        Object await() {
            TestSupport.idleUntil(() -> result != null);
            return result;
        }
    }

    @Test
    public void parsesGenericBodyIntoTypeArgument() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The data map is keyed by the string "610200" and holds a list whose single entry
            // wraps the full Configs placement JSON.
            server.answer("/cfg", "{\"code\":0,\"data\":{\"610200\":[{\"value\":" + Configs.all() + "}]}}");
            RequestParams params = new RequestParams();
            params.add("k", "v w");
            // The trailing {} makes an anonymous subclass, so the full type argument survives
            // erasure in its generic superclass and stays readable at run time.
            Answer<ApiResponse<Map<Integer, List<ConfigEntry<AdGroup>>>>> answer =
                    new Answer<ApiResponse<Map<Integer, List<ConfigEntry<AdGroup>>>>>() {};
            new HttpClient().request(server.url("/cfg"), params, answer);
            @SuppressWarnings("unchecked")
            HttpResponse<ApiResponse<Map<Integer, List<ConfigEntry<AdGroup>>>>> resp =
                    (HttpResponse<ApiResponse<Map<Integer, List<ConfigEntry<AdGroup>>>>>) answer.await();
            assertTrue(resp.isSuccessful());
            // Looking up the Integer 610200 only works if the map keys were parsed as Integer, as
            // the type argument asks.
            AdGroup config = resp.getBody().getData().get(610200).get(0).getValue();
            assertEquals("pr", config.getGroups().get("reward").getItems().get(0).getPosId());
            assertEquals("Title r1", config.getAdDataMap().get("pr").get(0).getTitle());
            // The server logs the URI, a space, then the body: "v w" was form-encoded into the
            // query as v+w, and the body after the space is empty.
            assertEquals("/cfg?k=v+w ", server.received.get(0));
        }
    }

    @Test
    public void errorStatusIsUnsuccessfulAndNoAnswerIsFailure() throws Exception {
        // Declared outside the try so the second half can reuse the URL after the server has
        // stopped.
        String url;
        try (LocalServer server = new LocalServer()) {
            url = server.url("/none");
            Answer<ApiResponse<Object>> answer = new Answer<ApiResponse<Object>>() {};
            // No answer is set for /none, so the server replies 404 with no body.
            new HttpClient().send(url, "x", answer);
            HttpResponse<?> resp = (HttpResponse<?>) answer.await();
            assertFalse(resp.isSuccessful());
            assertEquals(404, resp.status);
            assertNull(resp.getBody());
            assertTrue(resp.getError().startsWith("404"));
        }
        // The server is stopped by now, so nothing listens on that port and the connection is
        // refused.
        Answer<ApiResponse<Object>> answer = new Answer<ApiResponse<Object>>() {};
        new HttpClient().request(url, new RequestParams(), answer);
        assertTrue(answer.await() instanceof ConnectException);
    }
}
