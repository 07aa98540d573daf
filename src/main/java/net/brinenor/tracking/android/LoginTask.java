/*
 * Defers a login report: handle queues a LoginEvent built from the config's tracking id, the app
 * version, the stored referrer and the captured member.
 */
package net.brinenor.tracking.android;

final class LoginTask implements TrackerImpl.ResponseHandler {

    private TrackerImpl tracker;
    private Member member;

    LoginTask(TrackerImpl tracker, Member member) {
        this.tracker = tracker;
        this.member = member;
    }

    @Override
    public void handle(TrackingConfig response) {
        tracker.eventQueue.add(new LoginEvent(response.trackingId, tracker.getAppVersion(), tracker.getReferrer(), member));
    }
}
