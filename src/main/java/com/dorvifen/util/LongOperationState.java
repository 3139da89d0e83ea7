/*
 * Holds one operation state behind the object's lock and tells listeners when it changes.
 * Callbacks run while that lock is held, on the thread calling setState or registerStateListener.
 */
package com.dorvifen.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LongOperationState {
    public enum State {
        PENDING,
        RUNNING,
        FINISHED,
        FAILED
    }

    // A listener may unregister itself from its callback.
    private final List<StateListener> stateListeners = new CopyOnWriteArrayList<StateListener>();
    private State state = State.PENDING;

    public synchronized void setState(State state) {
        // Setting the same state again sends nothing.
        if (state != this.state) {
            this.state = state;
            notifyStateChanged();
        }
    }

    public synchronized State getState() {
        return state;
    }

    public synchronized void registerStateListener(StateListener listener) {
        stateListeners.add(listener);
        // A new listener hears the current state at once, so it does not miss one set before it
        // registered.
        listener.onChange(this);
    }

    public synchronized void unregisterStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    private synchronized void notifyStateChanged() {
        for (StateListener l : stateListeners) {
            l.onChange(this);
        }
    }

    public interface StateListener {
        void onChange(LongOperationState operation);
    }
}
