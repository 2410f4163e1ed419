/*
 * Thin wrappers around android.util.Log under the tag "MRGService"; function() logs the calling
 * method's name, found from a stack trace.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

/**
 * Log output of the MRGS classes, under one tag.
 */
public class MRGSLog {
    public static final String LOG_TAG = "MRGService";

    public static void v(String message) {
        Log.v(LOG_TAG, message);
    }

    /**
     * Verbose output that holds purchase data.
     */
    public static void vp(String message) {
        // Logged exactly like v.
        Log.v(LOG_TAG, message);
    }

    public static void error(String message) {
        Log.e(LOG_TAG, message);
    }

    public static void error(String message, Throwable e) {
        Log.e(LOG_TAG, message, e);
    }

    /**
     * Logs the name of the method that calls it.
     */
    public static void function() {
        logCaller(false);
    }

    /**
     * Logs the name of the method that calls it, with its class when withClass is true.
     */
    public static void function(boolean withClass) {
        logCaller(withClass);
    }

    private static void logCaller(boolean withClass) {
        // Index 0 is logCaller and 1 is function, so 2 is the method that called function.
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        Log.v(LOG_TAG, (withClass ? caller.getClassName() + "." : "") + caller.getMethodName());
    }
}
