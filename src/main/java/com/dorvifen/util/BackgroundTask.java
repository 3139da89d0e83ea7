/*
 * Runs a subclass's execute on a given Executor and reports state changes to listeners. start
 * wraps execute in a new FutureTask each time, so get, isDone, isCancelled and cancel act on the
 * latest run and need start to have been called first. Listeners hear only real transitions, on
 * the thread that makes them: start's caller for PENDING, the executor thread for RUNNING and
 * DONE.
 */
package com.dorvifen.util;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BackgroundTask<Result> {
    private FutureTask<Result> future;
    private final Executor executor;
    // Registered on the UI thread while the executor thread notifies.
    private final List<StateListener<Result>> stateListeners = new CopyOnWriteArrayList<StateListener<Result>>();
    private final AtomicInteger state = new AtomicInteger(State.PENDING);

    public BackgroundTask(Executor executor) {
        this.executor = executor;
    }

    public void start() {
        assert (getState() != State.RUNNING);
        // On a first start the state is already PENDING and nothing is sent; after a finished run
        // this sends DONE to PENDING.
        setState(State.PENDING);
        future = new FutureTask<Result>(new Callable<Result>() {
            public Result call() throws Exception {
                setState(State.RUNNING);
                try {
                    return execute();
                } finally {
                    // In finally, so DONE is also reported when execute throws; the exception
                    // reaches callers of get wrapped in ExecutionException.
                    setState(State.DONE);
                }
            }
        });
        executor.execute(future);
    }

    public int getState() {
        return state.get();
    }

    private void setState(int state) {
        int oldState = this.state.getAndSet(state);
        if (oldState != state) {
            notifyStateChanged(state);
        }
    }

    public Result get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    public final Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }

    public boolean isDone() {
        return future.isDone();
    }

    public boolean isCancelled() {
        return future.isCancelled();
    }

    public void cancel(boolean mayInterruptIfRunning) {
        // Cancelled before the executor runs it, the FutureTask skips the call, so state stays
        // PENDING and DONE is never sent.
        future.cancel(mayInterruptIfRunning);
    }

    public void registerStateListener(StateListener<Result> listener) {
        if (listener != null) {
            stateListeners.add(listener);
        }
    }

    public void unregisterStateListener(StateListener<Result> listener) {
        stateListeners.remove(listener);
    }

    private void notifyStateChanged(int state) {
        for (StateListener<Result> l : stateListeners) {
            l.onChanged(this, state);
        }
    }

    protected abstract Result execute();

    public interface StateListener<Result> {
        void onChanged(BackgroundTask<Result> task, int state);
    }

    public interface State {
        int PENDING = 0;
        int RUNNING = 1;
        int DONE = 2;
    }
}
