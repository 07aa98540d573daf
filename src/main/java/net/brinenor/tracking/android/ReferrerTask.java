/*
 * Defers an install report: handle calls the tracker's sendInstall with the config and the
 * referrer captured at construction.
 */
package net.brinenor.tracking.android;

final class ReferrerTask implements TrackerImpl.ResponseHandler {

    private TrackerImpl tracker;
    private String referrer;

    ReferrerTask(TrackerImpl tracker, String referrer) {
        this.tracker = tracker;
        this.referrer = referrer;
    }

    @Override
    public void handle(TrackingConfig response) {
        tracker.sendInstall(response, referrer);
    }
}
