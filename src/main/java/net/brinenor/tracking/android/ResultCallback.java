package net.brinenor.tracking.android;

/**
 * Receives a Future's result, or the exception that it failed with.
 *
 * @param <V> the result type
 */
interface ResultCallback<V> {
    /**
     * Exactly one of the two is meaningful: result when exception is null.
     */
    void onResult(V result, Exception exception);
}
