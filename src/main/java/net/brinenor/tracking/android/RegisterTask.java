/*
 * Defers a registration report: handle queues a RegisterEvent built from the config's tracking id,
 * the app version, the stored referrer and the captured member.
 */
package net.brinenor.tracking.android;

final class RegisterTask implements TrackerImpl.ResponseHandler {

    private TrackerImpl tracker;
    private Member member;

    RegisterTask(TrackerImpl tracker, Member member) {
        this.tracker = tracker;
        this.member = member;
    }

    @Override
    public void handle(TrackingConfig response) {
        tracker.eventQueue.add(new RegisterEvent(response.trackingId, tracker.getAppVersion(), tracker.getReferrer(), member));
    }
}
