package sdk.util;

import android.os.SystemClock;

public class ClickUtil {

    public static final long MIN_GAP_MS = 500;
    public static long lastClick;

    /** True when this tap comes within MIN_GAP_MS of the last one counted. */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (lastClick != 0 && now - lastClick < MIN_GAP_MS) {
            return true;
        }
        lastClick = now;
        return false;
    }
}
