package net.brinenor.tracking.android;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * A session lasts while any tracked activity is started.
 */
final class SessionTracker {

    /**
     * These are strong references, held until each activity ends. Starting the same activity twice
     * counts once.
     */
    private final Set<Activity> started = new HashSet<Activity>();
    private long sessionStartTime;

    synchronized void start(Activity activity) {
        if (started.isEmpty()) {
            // Only the first activity sets the time. Start A at 100, B at 105, end A gives -1, end
            // B gives 100.
            sessionStartTime = System.currentTimeMillis() / 1000L;
        }
        started.add(activity);
    }

    /**
     * Returns the session's start time in seconds once its last activity ends, else -1.
     */
    synchronized long end(Activity activity) {
        // Ending an activity that was never started also gives -1.
        if (!started.remove(activity) || !started.isEmpty()) {
            return -1L;
        }
        return sessionStartTime;
    }
}
