/*
 * Wraps an org.json JSONObject parsed from initial text and lets callers chain put calls. It turns
 * the checked JSONException into an IllegalArgumentException, so event constructors need no try
 * block.
 */
package net.brinenor.tracking.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds values to a JSON object text.
 */
final class JsonBuilder {

    private final JSONObject json;

    JsonBuilder(String json) {
        try {
            this.json = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A null value removes the key.
     */
    JsonBuilder put(String key, Object value) {
        try {
            // Rejects, for example, a NaN or infinite number.
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    String build() {
        return json.toString();
    }
}
