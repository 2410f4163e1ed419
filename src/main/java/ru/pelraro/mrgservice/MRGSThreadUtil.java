/*
 * Runs a Runnable on a new thread.
 */
package ru.pelraro.mrgservice;

/**
 * Runs work off the calling thread.
 */
public class MRGSThreadUtil {

    public static void invokeInBackground(Runnable runnable) {
        // A new thread on every call, with no pool or queue, so separate calls finish in no fixed
        // order.
        new Thread(runnable).start();
    }
}
