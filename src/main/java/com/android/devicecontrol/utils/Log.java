/*
 * Static pass-throughs: each method forwards its arguments unchanged to the android.util.Log
 * method of the same letter, with no filtering or formatting. Only the debug and verbose levels
 * also take a throwable.
 */
package com.android.devicecontrol.utils;

/**
 * The app's logger: every line goes to android.util.Log under the caller's tag.
 */
public final class Log {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private Log() {
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void d(String tag, String message, Throwable throwable) {
        android.util.Log.d(tag, message, throwable);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
    }

    public static void v(String tag, String message, Throwable throwable) {
        android.util.Log.v(tag, message, throwable);
    }
}
