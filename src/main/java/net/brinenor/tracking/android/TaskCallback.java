package net.brinenor.tracking.android;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs a task once the tracking id is fetched: loads the config for it off the main thread and
 * hands it to the task. A failed fetch or load drops the task.
 */
final class TaskCallback implements ResultCallback<String> {

    /**
     * One thread for all tasks, so events are queued in the order they were tracked.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Each task loads the config again, which means one request per task.
     */
    private TrackerImpl tracker;
    private TrackerImpl.ResponseHandler task;

    TaskCallback(TrackerImpl tracker, TrackerImpl.ResponseHandler task) {
        this.tracker = tracker;
        this.task = task;
    }

    @Override
    public void onResult(final String trackingId, Exception exception) {
        if (exception != null) {
            // The task is dropped and not retried.
            Logger.warn("Failed to fetch the tracking id.", exception);
            return;
        }
        // Moves off the caller's thread, because loadConfig does network I/O.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.handle(tracker.prefsStore.loadConfig(trackingId));
                } catch (IOException e) {
                    Logger.warn("Failed to load the config.", e);
                }
            }
        });
    }
}
