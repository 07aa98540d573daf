/*
 * Queues a SessionEvent carrying the captured session start time once the tracking config arrives;
 * unlike the other tasks, it passes true as a second argument to the queue's add.
 */
package net.brinenor.tracking.android;

final class SessionEndTask implements TrackerImpl.ResponseHandler {

    private TrackerImpl tracker;
    private long sessionStartTime;

    SessionEndTask(TrackerImpl tracker, long sessionStartTime) {
        this.tracker = tracker;
        this.sessionStartTime = sessionStartTime;
    }

    @Override
    public void handle(TrackingConfig response) {
        tracker.eventQueue.add(new SessionEvent(response.trackingId, tracker.getAppVersion(), tracker.getReferrer(), sessionStartTime), true);
    }
}
