/*
 * Static helpers for the MRGS classes: random UUID strings and the current time in whole seconds.
 */
package ru.pelraro.mrgservice;

import java.util.UUID;

/**
 * Small helpers shared by the MRGS classes.
 */
public class MRGS {

    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Seconds since the Unix epoch.
     */
    public static long timeUnix() {
        // Integer division truncates, e.g. 1999 ms gives 1.
        return System.currentTimeMillis() / 1000;
    }
}
