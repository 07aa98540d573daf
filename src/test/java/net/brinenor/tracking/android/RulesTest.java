/*
 * Unit tests for CallbackFuture, PriceValidator and RequestParams.sha256Hex. A future finishes
 * once and keeps its first outcome, delivers that outcome to a callback through the main looper,
 * and wakes every blocked get. A price must be finite and not negative. The hash is lowercase hex,
 * and it is null for empty or null input.
 */
package net.brinenor.tracking.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void callbackFutureFinishesOnce() throws Exception {
        final List<String> results = new ArrayList<String>();
        CallbackFuture<String> future = new CallbackFuture<String>();
        future.complete("first");
        // The second complete is ignored, and the first result stays.
        future.complete("second");
        // A callback set after completion still receives the result.
        future.setCallback((result, exception) -> results.add(result));
        shadowOf(Looper.getMainLooper()).idle();
        // Idling a second time shows that the callback runs once and does not run again on a later
        // pass.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("first"), results);
        assertEquals("first", future.get());
        // Cancelling after completion returns false and changes nothing.
        assertFalse(future.cancel(true));
    }

    @Test
    public void callbackFutureReportsCancelAndFailure() throws Exception {
        final List<Exception> errors = new ArrayList<Exception>();
        CallbackFuture<String> cancelled = new CallbackFuture<String>();
        cancelled.setCallback((result, exception) -> errors.add(exception));
        // Cancelling an unfinished future succeeds and reports a CancellationException to the
        // callback.
        assertTrue(cancelled.cancel(true));
        // A result that arrives after cancel is ignored.
        cancelled.complete("late");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(errors.get(0) instanceof CancellationException);
        assertTrue(cancelled.isCancelled());

        CallbackFuture<String> failed = new CallbackFuture<String>();
        failed.fail(new IOException("broken"));
        try {
            // get on a failed future throws an ExecutionException that wraps the original cause.
            failed.get();
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    @Test
    public void callbackFutureTimesOutAndWakesEveryWaiter() throws Exception {
        CallbackFuture<String> future = new CallbackFuture<String>();
        try {
            // An unfinished future times out after 10 ms.
            future.get(10, TimeUnit.MILLISECONDS);
            fail();
        } catch (TimeoutException expected) {
        }
        ExecutorService waiters = Executors.newFixedThreadPool(2);
        var first = waiters.submit(() -> future.get());
        var second = waiters.submit(() -> future.get());
        // Gives both waiters time to block in get before the result arrives.
        Thread.sleep(100);
        future.complete("done");
        // Both blocked waiters wake with the same result.
        assertEquals("done", first.get(5, TimeUnit.SECONDS));
        assertEquals("done", second.get(5, TimeUnit.SECONDS));
        waiters.shutdownNow();
    }

    @Test
    public void priceMustBeFiniteAndNotNegative() {
        assertTrue(PriceValidator.isValid(0));
        // A price just below zero fails, while zero itself passes.
        assertFalse(PriceValidator.isValid(-0.01));
        assertFalse(PriceValidator.isValid(Double.NaN));
        assertFalse(PriceValidator.isValid(Double.POSITIVE_INFINITY));
    }

    @Test
    public void sha256HexIsLowercaseHexOrNull() {
        // The expected digest of abc, written in lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                RequestParams.sha256Hex("abc"));
        // Empty and null input both give null rather than a hash.
        assertNull(RequestParams.sha256Hex(""));
        assertNull(RequestParams.sha256Hex(null));
    }
}
