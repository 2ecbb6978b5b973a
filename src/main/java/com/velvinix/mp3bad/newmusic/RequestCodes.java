/*
 * Hands out increasing int codes from one process-wide counter, starting at the uptime.
 */
package com.velvinix.mp3bad.newmusic;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a fresh one each call, so that a new PendingIntent never stands
 * for an older one with other extras. The count starts from the time since boot, so a restarted
 * process does not hand out the codes of its earlier run again.
 */
public final class RequestCodes {
    /**
     * The cast keeps the low 32 bits of the uptime in ms, so the start can be negative after about
     * 24.8 days.
     */
    private static final AtomicInteger last = new AtomicInteger((int) SystemClock.elapsedRealtime());

    private RequestCodes() {
    }

    public static int next() {
        // incrementAndGet is atomic, so concurrent callers never get the same code.
        return last.incrementAndGet();
    }
}
