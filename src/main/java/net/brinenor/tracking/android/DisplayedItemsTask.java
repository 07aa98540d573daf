/*
 * Defers a displayed-items report: handle queues a DisplayedItemsEvent with the config's tracking
 * id, the app version, the stored referrer and the captured items.
 */
package net.brinenor.tracking.android;

final class DisplayedItemsTask implements TrackerImpl.ResponseHandler {

    private TrackerImpl tracker;
    private Item[] items;

    DisplayedItemsTask(TrackerImpl tracker, Item[] items) {
        this.tracker = tracker;
        this.items = items;
    }

    @Override
    public void handle(TrackingConfig response) {
        tracker.eventQueue.add(new DisplayedItemsEvent(response.trackingId, tracker.getAppVersion(), tracker.getReferrer(), items));
    }
}
