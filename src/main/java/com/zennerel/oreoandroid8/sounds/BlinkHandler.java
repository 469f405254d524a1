/*
 * Runs the runnable on the handler's thread at once and then every INTERVAL_MILLIS until stop().
 */
package com.zennerel.oreoandroid8.sounds;

import android.os.Handler;

/**
 * Runs a runnable over and over, every half second, between start() and stop().
 */
class BlinkHandler extends Handler {

    private static final long INTERVAL_MILLIS = 500L;

    private final Runnable blink;
    /**
     * Reposts itself after each run; start() removes any running chain first, so two never
     * overlap.
     */
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            blink.run();
            postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkHandler(Runnable blink) {
        this.blink = blink;
    }

    void start() {
        stop();
        post(repeat);
    }

    void stop() {
        removeCallbacks(repeat);
    }
}
