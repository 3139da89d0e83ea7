/*
 * Base for a table that tells registered listeners when its contents change. beginUpdate and
 * endUpdate must be called in pairs; they may nest, and only the outermost endUpdate sends
 * onChanged, after every listener has had onEndUpdate. Subclasses may also call notifyChanged
 * directly for a change outside an update.
 */
package com.dorvifen.storage.common;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Table {
    private final AtomicInteger depth = new AtomicInteger();
    private final LinkedList<ChangeListener> changeListeners = new LinkedList<ChangeListener>();


    public void beginUpdate() {
        depth.incrementAndGet();
        notifyBeginUpdate();
    }

    public void endUpdate() {
        // End is sent before the count drops, so a listener that counts begins and ends is already
        // balanced when onChanged arrives.
        notifyEndUpdate();
        if (depth.decrementAndGet() == 0) {
            notifyChanged();
        }
    }

    public synchronized void registerChangeListener(ChangeListener listener) {
        changeListeners.add(listener);
    }

    public synchronized void unregisterChangeListener(ChangeListener listener) {
        changeListeners.remove(listener);
    }

    protected synchronized void notifyChanged() {
        for (ChangeListener l : changeListeners) {
            l.onChanged(this);
        }
    }

    protected synchronized void notifyBeginUpdate() {
        for (ChangeListener l : changeListeners) {
            l.onBeginUpdate(this);
        }
    }

    protected synchronized void notifyEndUpdate() {
        for (ChangeListener l : changeListeners) {
            l.onEndUpdate(this);
        }
    }

    public abstract String getName();

    public interface ChangeListener {
        void onBeginUpdate(Table sender);
        void onEndUpdate(Table sender);
        void onChanged(Table sender);
    }

    /**
     * Empty callbacks, so a listener overrides only those it needs.
     */
    public class ChangeAdapter implements ChangeListener {
        public void onBeginUpdate(Table sender) {
        }

        public void onEndUpdate(Table sender) {
        }

        public void onChanged(Table sender) {
        }
    }
}
