/*
 * Captures a purchase at call time, and when handle receives a tracking config, queues one
 * PurchaseEvent with the config's tracking id, the app version, the current referrer and the
 * captured transaction id, prices and items.
 */
package net.brinenor.tracking.android;

final class BoughtItemsTask implements TrackerImpl.ResponseHandler {

    private TrackerImpl tracker;
    private String transactionId;
    private double price1;
    private double price2;
    private double price3;
    private double price4;
    private Item[] items;

    BoughtItemsTask(TrackerImpl tracker, String transactionId, double price1, double price2,
                    double price3, double price4, Item[] items) {
        this.tracker = tracker;

        this.transactionId = transactionId;
        this.price1 = price1;
        this.price2 = price2;
        this.price3 = price3;
        this.price4 = price4;
        this.items = items;
    }

    @Override
    public void handle(TrackingConfig response) {
        // The four prices reach the event in constructor order, while the app version and referrer
        // are read when handle runs, not when the task is built.
        tracker.eventQueue.add(new PurchaseEvent(response.trackingId, tracker.getAppVersion(), tracker.getReferrer(),
                transactionId, price1, price2, price3, price4, items));
    }
}
