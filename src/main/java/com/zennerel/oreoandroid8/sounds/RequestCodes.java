/*
 * Hands out increasing int request codes that threads may share.
 */
package com.zennerel.oreoandroid8.sounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one. The start value comes from the
 * clock, so codes differ from those of an earlier run of the app too.
 */
final class RequestCodes {

    /**
     * Seconds since the epoch masked to 30 bits: the start is never negative, and about a billion
     * codes can follow before the int wraps.
     */
    private static final AtomicInteger last =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000L) & 0x3fffffff);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
