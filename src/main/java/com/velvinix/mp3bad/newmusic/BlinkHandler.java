/*
 * Repeats a task every 500 milliseconds on the handler's thread until stopped. Each tick runs the
 * task, then posts itself again, so the loop lasts until stop() removes the pending tick. The
 * no-argument Handler binds to the looper of the thread that constructs this object, so it must be
 * created on a thread with a looper, normally the main thread.
 */
package com.velvinix.mp3bad.newmusic;

import android.os.Handler;

/** Runs a task every half second from start() until stop(): the screens blink their time with it while paused. */
public class BlinkHandler {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler();
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting after the task, not before, means the next tick is scheduled only once
            // this one has finished.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkHandler(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing any pending tick first keeps a second start() from running two loops at twice
        // the rate.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        // A tick already running still finishes, but it reposts before this removal can take
        // effect only if called from another thread; on the handler's own thread this ends the
        // loop.
        handler.removeCallbacks(tick);
    }
}
