/*
 * Converts dp to pixels and looks up the status bar height.
 */
package sdk.util;

import android.content.Context;

public class DensityUtil {

    public static int dp2px(Context ctx, float dp) {
        // Rounds half up: 15dp at density 1.5 is 22.5, giving 23.
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getStatusBarHeight(Context ctx) {
        int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? ctx.getResources().getDimensionPixelSize(id) : 0;
    }
}
