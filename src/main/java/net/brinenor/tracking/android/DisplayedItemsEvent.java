/*
 * A displayedItems event: the shared event fields plus the shown items as a JSON array.
 */
package net.brinenor.tracking.android;

final class DisplayedItemsEvent extends Event {

    DisplayedItemsEvent(String trackingId, String appVersion, String referrer, Item[] items) {
        super("displayedItems", trackingId, appVersion, referrer);
        json.put("items", toJson(items));
    }
}
