package com.fenvenix.lbrfcse.app035;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, distinct within the process, so two PendingIntents with equal
 * intents never replace each other's extras.
 */
public final class PendingIds {

    private static final AtomicInteger lastId = new AtomicInteger();

    private PendingIds() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
