/*
 * Static logging front with process-wide state: one tag and one debug flag. Both are volatile, so
 * a change made on one thread is seen by loggers on other threads. Every message passes through
 * String.valueOf, so a null message is logged as the text "null" and never throws.
 */
package com.solvodor.lib.util;

import android.content.Context;
import android.util.Log;

/**
 * App-wide logging to android.util.Log under one tag. info, warn, error and logThrowable always
 * write; debug, verbose and log write only while debug is on.
 */
public class Logger {
    /**
     * The tag stays "bell" until init replaces it with the package name.
     */
    private static volatile String tag = "bell";
    private static volatile boolean debug = false;

    /**
     * Takes the package name as the tag; setDebug sets the debug state.
     */
    public static void init(Context context) {
        // Only the tag changes here; the debug flag keeps its current value.
        tag = context.getPackageName();
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void verbose(String msg) {
        if (debug) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void debug(String msg) {
        if (debug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    /**
     * Same level as debug; used for ad hoc traces in the UI code.
     */
    public static void log(String msg) {
        if (debug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void info(String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * Writes the throwable's message and stack trace at error level.
     */
    public static void logThrowable(Throwable throwable) {
        // String.valueOf(throwable) uses the throwable's toString, which gives its class name
        // followed by its message.
        Log.e(tag, String.valueOf(throwable), throwable);
    }
}
