/*
 * Hands out this install's tracking id through a CallbackFuture that is already finished when
 * returned. The id is read from the shared preferences, or on first use made as a random UUID and
 * committed. Any failure, such as preferences that can't be read, fails the future instead of
 * throwing.
 */
package net.brinenor.tracking.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Provides this device's tracking id: a random UUID made on first use and kept in preferences.
 */
final class TrackingIdProvider {

    private static final String trackingIdKey = "net.brinenor.tracking.android.tracking.id";
    private static final TrackingIdProvider instance = new TrackingIdProvider();

    static TrackingIdProvider getInstance() {
        return instance;
    }

    /**
     * Synchronized, so two first-time callers can't each make and store a different UUID.
     */
    synchronized CallbackFuture<String> fetch(Context context) {
        CallbackFuture<String> future = new CallbackFuture<String>();
        try {
            SharedPreferences prefs = PreferenceStore.getPreferences(context);
            String trackingId = prefs.getString(trackingIdKey, null);
            if (trackingId == null) {
                trackingId = UUID.randomUUID().toString();
                // commit writes synchronously and reports failure, so an id is never handed out
                // without having been stored.
                if (!prefs.edit().putString(trackingIdKey, trackingId).commit()) {
                    throw new IOException("Failed to store the tracking id.");
                }
            }
            future.complete(trackingId);
        } catch (Exception e) {
            future.fail(e);
        }
        return future;
    }
}
