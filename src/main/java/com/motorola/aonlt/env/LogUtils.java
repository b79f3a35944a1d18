/*
 * Wraps android.util.Log with a debug gate and tag shortening. d only logs on non-user builds, e,
 * i and w always log, and all of them go through one switch on the level.
 */
package com.motorola.aonlt.env;

import android.util.Log;

public class LogUtils {
    public static void d(String tag, String msg) {
        if (Utils.DEBUG) {
            log(tag, msg, Log.DEBUG);
        }
    }

    public static void e(String tag, String msg) {
        log(tag, msg, Log.ERROR);
    }

    public static void i(String tag, String msg) {
        log(tag, msg, Log.INFO);
    }

    public static void w(String tag, String msg) {
        log(tag, msg, Log.WARN);
    }

    private static void log(String tag, String msg, int level) {
        // Limits tags to 23 characters; the service's 21-character tag passes unchanged.
        if (tag.length() > 23)
            tag = tag.substring(0, 23);

        switch (level) {
            // VERBOSE is never passed by the methods here.
            case Log.VERBOSE:
                Log.v(tag, msg);
                break;
            case Log.DEBUG:
                Log.d(tag, msg);
                break;
            case Log.INFO:
                Log.i(tag, msg);
                break;
            case Log.WARN:
                Log.w(tag, msg);
                break;
            case Log.ERROR:
                Log.e(tag, msg);
            default:
                break;
        }
    }
}
