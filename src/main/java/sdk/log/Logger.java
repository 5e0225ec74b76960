/*
 * Each method compares its priority with the shared static level before writing, so one setLevel
 * call affects every caller; debug and error just forward to d and e.
 */
package sdk.log;

import android.util.Log;

/**
 * Writes to android.util.Log when the priority is at or above the level set (Log.DEBUG .. Log.ERROR).
 */
public class Logger {

    /**
     * Priorities rise from DEBUG 3 to ERROR 6, so this default silences d and warn until setLevel
     * lowers it, e.g. to Log.WARN.
     */
    public static int level = Log.ERROR;

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static void d(String tag, String msg) {
        d(tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (level <= Log.DEBUG) {
            Log.d(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (level <= Log.ERROR) {
            Log.e(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (level <= Log.WARN) {
            Log.w(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }
}
