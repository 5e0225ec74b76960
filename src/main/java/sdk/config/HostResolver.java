package sdk.config;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The host suffix of the SDK's servers: the first line of the host app's asset named after its
 * app title, or empty when the app ships none.
 */
public class HostResolver {

    public static String resolve(String title, AssetManager assets) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open(title), "UTF-8"))) {
            String line = reader.readLine();
            return line == null ? "" : line.trim();
        } catch (Exception e) {
            return "";
        }
    }
}
