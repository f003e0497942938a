package com.pridatra.internal;

/**
 * Stand-in for the Drive SDK's logger (com.pridatra, an outside SDK that is not available): writes
 * to the Android log under the given tag.
 */
public final class Log {
    private static final String PREFIX = "Drive.";

    private Log() {
    }

    public static void trace(String tag, String message) {
        android.util.Log.v(PREFIX + tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        android.util.Log.d(PREFIX + tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        android.util.Log.i(PREFIX + tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        android.util.Log.w(PREFIX + tag, String.valueOf(message));
    }

    public static void exception(String tag, String message) {
        android.util.Log.e(PREFIX + tag, String.valueOf(message));
    }
}
