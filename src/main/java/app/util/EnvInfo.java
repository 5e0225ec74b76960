/*
 * Collects the device's brand, model, OS release and API level, plus the screen's pixel width,
 * height and density, into a new map on each call. The numbers are boxed: the API level and the
 * pixel sizes as Integer, the density as Float.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

/** The device facts sent with the init report. */
public class EnvInfo {

    public static Map<String, Object> get(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        Map<String, Object> info = new HashMap<>();
        info.put("brand", Build.BRAND);
        info.put("model", Build.MODEL);
        info.put("os", Build.VERSION.RELEASE);
        info.put("sdk", Build.VERSION.SDK_INT);
        info.put("width", dm.widthPixels);
        info.put("height", dm.heightPixels);
        info.put("density", dm.density);
        return info;
    }
}
