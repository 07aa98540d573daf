package net.brinenor.tracking.android;

/**
 * A Future whose result is also handed to a callback.
 *
 * @param <V> the result type
 */
interface Future<V> extends java.util.concurrent.Future<V> {
    /**
     * Inside this package, Future means this type; the java.util.concurrent one must be written
     * out in full.
     */
    Future<V> setCallback(ResultCallback<V> callback);
}
