/*
 * An addToCart event: the shared event fields plus the items as a JSON array.
 */
package net.brinenor.tracking.android;

final class AddToCartEvent extends Event {

    AddToCartEvent(String trackingId, String appVersion, String referrer, Item[] items) {
        super("addToCart", trackingId, appVersion, referrer);
        json.put("items", toJson(items));
    }
}
