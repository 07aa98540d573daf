/*
 * A one-shot future that is settled once, by complete, fail or cancel, and then passes its outcome
 * to any blocked get callers and to a single callback posted to the main looper. All state is
 * guarded by the object's monitor. A zero-permit Semaphore is created only when a get has to
 * block, and it is flooded with permits when the future settles. The callback is taken out of its
 * field under the lock and posted only after the lock is released, so it runs at most once,
 * whether it was set before or after completion.
 */
package net.brinenor.tracking.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An internal Future class with a callback.
 *
 * @param <V> the result type of method get
 */
final class CallbackFuture<V> implements Future<V> {

    private boolean cancelled;
    private boolean done;
    private V result;
    private Exception error;

    /**
     * Null until a get has to block, and nulled again on release; once settled, get returns early
     * and never recreates it.
     */
    private Semaphore waiter;
    /**
     * Held until dispatch; takeCallback clears it so a later finish or cancel cannot post it a
     * second time.
     */
    private ResultCallback<V> callback;
    private final Handler handler;

    CallbackFuture() {
        handler = new MainThreadHandler();
        cancelled = false;
        done = false;
        result = null;
        error = null;
        waiter = null;
        callback = null;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        ResultCallback<V> pending;
        // Cancelling stores a CancellationException as the error, so a later get throws an
        // ExecutionException wrapping it; returns false if already completed, failed or cancelled.
        synchronized (this) {
            if (isDone()) {
                return false;
            }
            cancelled = true;
            error = new CancellationException();
            result = null;
            releaseWaiter();
            pending = takeCallback();
        }
        dispatch(pending);
        return true;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        Semaphore waiter;
        synchronized (this) {
            if (isDone()) {
                return getResult();
            }
            // The local reference keeps this semaphore even if finish releases it and nulls the
            // field before acquire runs, so the release is not missed.
            waiter = getOrCreateWaiter();
        }
        waiter.acquire();
        return getResult();
    }

    @Override
    public V get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        Semaphore waiter;
        synchronized (this) {
            if (isDone()) {
                return getResult();
            }
            waiter = getOrCreateWaiter();
        }
        // On timeout the waiter stays in the field, so a later finish still releases it for other
        // callers.
        if (!waiter.tryAcquire(timeout, unit)) {
            throw new TimeoutException();
        }
        return getResult();
    }

    private V getResult() throws ExecutionException {
        if (error != null) {
            throw new ExecutionException(error);
        }
        return result;
    }

    @Override
    public boolean isCancelled() {
        synchronized (this) {
            return cancelled;
        }
    }

    @Override
    public boolean isDone() {
        synchronized (this) {
            return done || cancelled;
        }
    }

    /**
     * Set a final callback.
     *
     * @param callback the callback, invoked on the main thread once this Future
     *                 completes or is cancelled
     * @return this Future object
     */
    @Override
    public Future<V> setCallback(ResultCallback<V> callback) {
        ResultCallback<V> pending;
        synchronized (this) {
            this.callback = callback;
            // If the future has already settled, the new callback is taken and posted at once;
            // otherwise a later call before completion replaces the earlier callback.
            pending = isDone() ? takeCallback() : null;
        }
        dispatch(pending);
        return this;
    }

    void complete(V result) {
        finish(result, null);
    }

    void fail(Exception error) {
        finish(null, error);
    }

    private void finish(V result, Exception error) {
        ResultCallback<V> pending;
        synchronized (this) {
            // Only the first of complete, fail and cancel takes effect; later calls return with no
            // change and post nothing.
            if (isDone()) {
                return;
            }
            done = true;
            this.result = result;
            this.error = error;
            releaseWaiter();
            pending = takeCallback();
        }
        dispatch(pending);
    }

    private ResultCallback<V> takeCallback() {
        ResultCallback<V> copy = callback;
        callback = null;
        return copy;
    }

    private void dispatch(ResultCallback<V> pending) {
        if (pending != null) {
            // result and error are read after the lock is released, but they no longer change once
            // done or cancelled is set, so the Completion matches the settled state.
            handler.sendMessage(handler.obtainMessage(0, Completion.create(result, error, pending)));
        }
    }

    private Semaphore getOrCreateWaiter() {
        if (waiter == null) {
            waiter = new Semaphore(0);
        }
        return waiter;
    }

    /**
     * Integer.MAX_VALUE permits wake every blocked get together, whether one caller or many are
     * waiting.
     */
    private void releaseWaiter() {
        if (waiter != null) {
            // One permit for each get that may be blocked on it.
            waiter.release(Integer.MAX_VALUE);
            waiter = null;
        }
    }

    static final class Completion<V> {

        private V value;
        private Exception error;
        private ResultCallback<V> callback;

        private Completion(V value, Exception error, ResultCallback<V> callback) {
            this.value = value;
            this.error = error;
            this.callback = callback;
        }

        private static <V> Completion<V> create(V value, Exception error, ResultCallback<V> callback) {
            return new Completion<V>(value, error, callback);
        }

        private void invoke() {
            callback.onResult(value, error);
        }

    }

    static final class MainThreadHandler extends Handler {

        MainThreadHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message message) {
            // The Completion travels in obj and the what code is ignored; a message without one is
            // skipped.
            Completion completion = (Completion) message.obj;
            if (completion != null) {
                completion.invoke();
            }
        }
    }
}
