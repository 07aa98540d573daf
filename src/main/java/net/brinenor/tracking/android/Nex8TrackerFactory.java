package net.brinenor.tracking.android;

import android.content.Context;

/**
 * The public start of the library.
 */
public final class Nex8TrackerFactory {

    private Nex8TrackerFactory() {
    }

    /**
     * Create a tracker for a given app key.
     *
     * @param context a context, such as your Activity
     * @param appKey the app key in string
     * @return the tracker
     */
    public static Nex8Tracker newTracker(Context context, String appKey) {
        // Must come before the tracker is built, so that dev-mode endpoints are in effect for it.
        Endpoints.loadDevMode(context);
        // The application context, so the tracker does not keep an activity alive.
        return new TrackerImpl(context.getApplicationContext(), appKey);
    }
}
