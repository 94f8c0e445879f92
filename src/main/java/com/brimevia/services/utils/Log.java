/*
 * Forwards info and error messages unchanged to android.util.Log under the caller's tag.
 */
package com.brimevia.services.utils;

/**
 * Services-layer logging through android.util.Log.
 */
public class Log {

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
