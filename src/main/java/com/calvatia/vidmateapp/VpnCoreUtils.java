/*
 * Turns exceptions into readable messages and writes debug logs under one tag.
 */
package com.calvatia.vidmateapp;

import android.util.Log;

public final class VpnCoreUtils {
    private static final String TAG = "UniversalOpenVPN";
    private VpnCoreUtils() {}

    /**
     * Falls back to toString() when the message is null or blank, e.g. a bare new Exception()
     * gives "java.lang.Exception".
     */
    public static String getErrors(Exception e) {
        if (e == null) return "Unknown error";
        String message = e.getMessage();
        return message == null || message.trim().isEmpty() ? e.toString() : message;
    }

    public static String getErrors(Throwable t) {
        if (t == null) return "Unknown error";
        String message = t.getMessage();
        return message == null || message.trim().isEmpty() ? t.toString() : message;
    }

    public static void log(String message) {
        Log.d(TAG, message == null ? "" : message);
    }

    public static void log(Object value) {
        Log.d(TAG, value == null ? "null" : String.valueOf(value));
    }
}
