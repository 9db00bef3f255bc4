/*
 * Repeats a task on the main looper by having one Runnable post itself again after each run, with
 * the running flag as the only switch.
 */
package com.valtavio.BibleNIVStudyFree;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(), e.g. to make the
 * elapsed time blink while playback is paused.
 */
public class BlinkHandler {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler (Looper.getMainLooper ());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable () {
        @Override
        public void run () {
            // The flag check matters for a tick already taken off the queue when stop() ran, so no
            // run follows stop.
            if (running) {
                task.run ();
                handler.postDelayed (this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkHandler (Runnable task) {
        this.task = task;
    }

    public void start () {
        // This guard keeps a second start() from queuing a second chain of ticks, which would
        // double the rate.
        if (!running) {
            running = true;
            handler.postDelayed (tick, INTERVAL_MILLIS);
        }
    }

    public void stop () {
        running = false;
        handler.removeCallbacks (tick);
    }
}
