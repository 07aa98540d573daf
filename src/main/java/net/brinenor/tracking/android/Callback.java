package net.brinenor.tracking.android;

/**
 * Receives the opt-out URL from Nex8Tracker.getOptOutURL, on the main thread.
 */
public interface Callback {
    /**
     * Not called at all if fetching the tracking id fails.
     */
    void onResult(String url);
}
