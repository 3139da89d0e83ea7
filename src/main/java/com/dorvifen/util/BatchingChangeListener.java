/*
 * Coalesces bursts of changes into fewer calls to a wrapped listener, posted to a Handler or View
 * and so run on that queue's thread.
 */
package com.dorvifen.util;

import android.os.Handler;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class BatchingChangeListener implements ChangeListener {
    /**
     * Either a Handler or a View, as the two constructors set it.
     */
    private final Object queue;
    private final ChangeListener listener;
    private final long maxDelayMillis;
    private final int batchSize;
    private final AtomicInteger numUpdates = new AtomicInteger();
    private Runnable oldCallback;

    public BatchingChangeListener(Handler handler, ChangeListener onChange, int batchSize, long batchingMillis) {
        this.queue = handler;
        this.listener = onChange;
        maxDelayMillis = batchingMillis;
        this.batchSize = batchSize;
    }

    public BatchingChangeListener(View view, ChangeListener listener, int batchSize, long maxDelayMillis) {
        this.queue = view;
        this.listener = listener;
        this.maxDelayMillis = maxDelayMillis;
        this.batchSize = batchSize;
    }
    public void onChange(final Object sender) {
        // Each change cancels the last delayed post. Example with batchSize 3 and 500 ms: change 1
        // posts after 500 ms, change 2 replaces it, change 3 reaches the count, resets it and
        // posts at once, so the listener runs once, with change 3's sender.
        if (numUpdates.incrementAndGet() == batchSize) {
            numUpdates.set(0);
            postDelayedOnChange(sender, 0);
        } else {
            postDelayedOnChange(sender, maxDelayMillis);
        }
    }

    private void postDelayedOnChange(final Object sender, long delay) {
        Runnable fireOnChange = new Runnable() {
            public void run() {
                listener.onChange(sender);
            }
        };
        if (queue instanceof View) {
            View view = (View) queue;
            view.removeCallbacks(oldCallback);
            view.postDelayed(fireOnChange, delay);
        } else if (queue instanceof Handler) {
            Handler handler = (Handler) queue;
            handler.removeCallbacks(oldCallback);
            handler.postDelayed(fireOnChange, delay);
        } else {
            throw new IllegalStateException("Unknown queue type");
        }
        // Only delayed posts are remembered, so a later change never cancels an immediate one.
        if(delay > 0)
            oldCallback = fireOnChange;
    }
}
