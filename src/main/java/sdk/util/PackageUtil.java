/*
 * Static lookups against the PackageManager and ApplicationInfo of the given context; each lookup
 * that can throw NameNotFoundException returns null or false instead.
 */
package sdk.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class PackageUtil {

    /** The current process name (API 28+), which equals the package name in the main process. */
    public static String getProcessName(Context ctx) {
        // The context is not used; the name comes from the static platform call.
        return Application.getProcessName();
    }

    /** The application's meta-data from the manifest, or null. */
    public static Bundle getMetaData(Context ctx) {
        try {
            ApplicationInfo info = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            // Also null when the manifest declares no meta-data.
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isInstalled(Context ctx, String packageName) {
        try {
            // Flags 0 fetches no extra data; only whether the lookup succeeds matters.
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static PackageInfo getPackageInfo(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isSystemApp(Context ctx) {
        // Tests the FLAG_SYSTEM bit of the app's own flags.
        return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}
