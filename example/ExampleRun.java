/*
 * Robolectric test that plays host to ExampleActivity. It serves the example directory over a
 * local HTTP server, registers the video's length with the shadow MediaPlayer, and launches the
 * activity with the job and the base address. It then starts each activity the app requests while
 * advancing the main looper for about 30 simulated seconds. The server and media info are set up
 * first because the activity reads its config and the SDK fetches from base as soon as it starts.
 * At the end it prints the visible texts of the activity started last.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs ExampleActivity as an app would, doing the host's part and no more: it serves the example's
 * files on a localhost port, gives Robolectric's MediaPlayer the example video's length, starts
 * each activity the app asks to start, and moves the clock on so the ad plays out. It clicks
 * nothing. Run: mvn -q test -Dtest=ExampleRun -Djob=reward (splash, banner, native, reward, list, feed)
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    public static final int VIDEO_MILLIS = 20000;

    @Test
    public void run() throws Exception {
        // The job comes from -Djob and defaults to reward.
        String job = System.getProperty("job", "reward");
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Request paths resolve under the example directory, so /video.mp4 serves
            // example/video.mp4.
            Path file = Paths.get("example", exchange.getRequestURI().getPath());
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            // A missing file gets 404 with length -1, which means no body is sent.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Gives the served video a length of VIDEO_MILLIS (20000 ms) and no preparation delay, so
        // Robolectric's MediaPlayer can play it to the end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/video.mp4"),
                new ShadowMediaPlayer.MediaInfo(VIDEO_MILLIS, 0));
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ExampleActivity.class).putExtra("job", job).putExtra("base", base);
        System.out.println("[host] job " + job + ", example files at " + base);
        Activity top = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        try {
            // Runs 31 rounds, seconds 0 through 30, each moving the clock one second, which is
            // longer than the 20 s video.
            for (int second = 0; second <= 30; second++) {
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    System.out.println("[host] starts " + next.getComponent().getShortClassName());
                    // The newest started activity replaces top, and top is the one described at
                    // the end.
                    top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup().get();
                }
                // Real time lets the server thread and any background work answer before the
                // looper runs queued tasks.
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
        } finally {
            server.stop(0);
        }
        System.out.println("[host] after 30 s, on screen in " + top.getClass().getSimpleName() + ":");
        describe(top.getWindow().getDecorView());
    }

    /** Prints the texts of the shown views. */
    static void describe(View view) {
        // An invisible or gone view is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text prints nothing, and since it is not a ViewGroup the recursion
        // stops there.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[host]   text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
