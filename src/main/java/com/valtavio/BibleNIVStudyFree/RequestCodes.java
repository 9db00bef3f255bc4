/*
 * Hands out one increasing int per call from a shared atomic counter, for use as PendingIntent
 * request codes.
 */
package com.valtavio.BibleNIVStudyFree;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, each one different from the last, so two pending
 * intents that differ only in their extras are never merged by the system.
 */
public final class RequestCodes {
    /**
     * Starts at 1000 in each process; getAndIncrement keeps codes distinct even when several
     * threads call next() at once.
     */
    private static final AtomicInteger nextCode = new AtomicInteger (1000);

    private RequestCodes () {
    }

    public static int next () {
        return nextCode.getAndIncrement ();
    }
}
