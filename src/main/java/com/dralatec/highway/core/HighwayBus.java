/*
 * Routes every post, register and unregister on the shared Otto bus onto the Android main thread,
 * which Otto's default thread enforcer requires.
 */
package com.dralatec.highway.core;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * The Highway bus wrapper. Wrapper to {@code com.squareup.otto.Bus}.
 * Calls made off the main thread are re-posted to the main looper.
 */
public class HighwayBus extends Bus {
    /**
     * Bound to the main looper, so the runnables posted here run on the main thread in the order
     * they were queued.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Re-entering the override on the main thread makes the looper check pass, so
                    // the call then reaches super.post.
                    HighwayBus.this.post(event);
                }
            });
        }
    }

    @Override
    public void register(final Object object) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.register(object);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    HighwayBus.this.register(object);
                }
            });
        }
    }

    @Override
    public void unregister(final Object object) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.unregister(object);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    HighwayBus.this.unregister(object);
                }
            });
        }
    }
}
