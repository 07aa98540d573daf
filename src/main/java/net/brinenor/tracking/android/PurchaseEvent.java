/*
 * A purchase event with the transaction id, the four prices as a JSON array in argument order, and
 * the items.
 */
package net.brinenor.tracking.android;

import org.json.JSONArray;

import java.util.Arrays;

final class PurchaseEvent extends Event {

    PurchaseEvent(String trackingId, String appVersion, String referrer, String transactionId,
                  double price1, double price2, double price3, double price4, Item[] items) {
        super("purchase", trackingId, appVersion, referrer);
        json.put("transactionId", transactionId)
                .put("prices", new JSONArray(Arrays.asList(price1, price2, price3, price4)))
                .put("items", toJson(items));
    }
}
