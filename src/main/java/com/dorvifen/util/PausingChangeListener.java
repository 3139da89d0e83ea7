/*
 * Passes changes to a wrapped listener while listening, and while paused keeps only the latest
 * one, delivered once on resume. Example: pause, changes A then B, resume: the listener gets B
 * only.
 */
package com.dorvifen.util;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class PausingChangeListener implements ChangeListener {
    private final ChangeListener listener;
    private final AtomicBoolean listening = new AtomicBoolean(true);
    private final AtomicReference<Runnable> callback = new AtomicReference<Runnable>();

    public PausingChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    public void setListening(boolean listening) {
        boolean old = this.listening.getAndSet(listening);
        // Only a switch from paused to listening delivers the held change.
        if (!old && listening) {
            onResume();
        }
    }

    public void onChange(final Object sender) {
        Runnable onChange = new Runnable() {
            public void run() {
                PausingChangeListener.this.listener.onChange(sender);
            }
        };
        if (!listening.get()) {
            callback.set(onChange);
            // A resume between the check and the set has missed this change: it goes out now.
            if (listening.get()) {
                onResume();
            }
        } else {
            onChange.run();
        }
    }

    private void onResume() {
        // getAndSet hands the held change to one caller only, so a resume racing with onChange
        // delivers it once.
        Runnable onChanged = callback.getAndSet(null);
        if (onChanged != null) {
            onChanged.run();
        }
    }
}
