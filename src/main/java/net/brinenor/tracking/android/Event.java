/*
 * Builds each tracked event as a JSON object and serializes it to UTF-8 bytes for the queue. The
 * constructor sets the shared fields first, and subclasses then add their own.
 */
package net.brinenor.tracking.android;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * One tracked event: a JSON object that names its type and holds the values passed in.
 */
abstract class Event {

    final JsonBuilder json = new JsonBuilder("{}");

    Event(String type, String trackingId, String appVersion, String referrer) {
        // A null trackingId, appVersion or referrer leaves that key out, as JsonBuilder.put
        // removes keys whose value is null.
        json.put("event", type).put("_t", trackingId).put("appVersion", appVersion).put("referrer", referrer);
    }

    static JSONArray toJson(Item[] items) {
        JSONArray array = new JSONArray();
        // The array must be non-null; each item becomes an object with code, price and quantity.
        for (Item item : items) {
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("code", item.code);
            values.put("price", item.price);
            values.put("quantity", item.quantity);
            array.put(new JSONObject(values));
        }
        return array;
    }

    final byte[] toBytes() {
        return json.build().getBytes(Charset.forName("UTF-8"));
    }
}
