package com.evretec.splashing.sounds;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a fresh request code on each call, so PendingIntents never replace one another. */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
