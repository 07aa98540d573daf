/*
 * Defers a cart-add report: handle queues an AddToCartEvent built from the config's tracking id,
 * the app version, the stored referrer and the items captured at construction.
 */
package net.brinenor.tracking.android;

final class AddToCartTask implements TrackerImpl.ResponseHandler {

    private TrackerImpl tracker;
    private Item[] items;

    AddToCartTask(TrackerImpl tracker, Item[] items) {
        this.tracker = tracker;
        this.items = items;
    }

    @Override
    public void handle(TrackingConfig response) {
        tracker.eventQueue.add(new AddToCartEvent(response.trackingId, tracker.getAppVersion(), tracker.getReferrer(), items));
    }
}
