/*
 * Wraps one private SharedPreferences file for string, long and int values. Each getter returns
 * the given default when the key is absent. Each setter uses apply(), which writes to disk in the
 * background while the new value is readable at once.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's SharedPreferences file. */
public class Prefs {

    public static final String FILE = "adsdk_prefs";

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String getString(Context ctx, String key, String def) {
        return prefs(ctx).getString(key, def);
    }

    public static void putString(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).apply();
    }

    /**
     * SharedPreferences throws ClassCastException when a key stored as another type is read here,
     * so each key must keep one type.
     */
    public static long getLong(Context ctx, String key, long def) {
        return prefs(ctx).getLong(key, def);
    }

    public static void putLong(Context ctx, String key, long value) {
        prefs(ctx).edit().putLong(key, value).apply();
    }

    public static int getInt(Context ctx, String key, int def) {
        return prefs(ctx).getInt(key, def);
    }

    public static void putInt(Context ctx, String key, int value) {
        prefs(ctx).edit().putInt(key, value).apply();
    }
}
