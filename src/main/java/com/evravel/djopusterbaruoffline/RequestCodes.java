/*
 * Gives every caller a distinct int from one counter shared by the whole process.
 */
package com.evravel.djopusterbaruoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call.
 */
public final class RequestCodes {
    /**
     * Starts at 1000, so the first code is 1001. The atomic increment keeps two threads from
     * getting the same code.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int nextRequestCode() {
        return lastCode.incrementAndGet();
    }
}
