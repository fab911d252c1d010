package com.mivorio.dev130378.app204275;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new code for the life of the process, so
 * PendingIntents made in one process that differ only in their extras are not merged by the system.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger(0);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
