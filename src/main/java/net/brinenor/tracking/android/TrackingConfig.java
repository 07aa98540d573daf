package net.brinenor.tracking.android;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * The configuration that the server returns for a tracking id.
 */
final class TrackingConfig {

    final String trackingId;
    final boolean showInstallPage;
    final boolean optedOut;
    /**
     * The server's clock less the device's, in seconds.
     */
    final long timeOffset;

    /**
     * Each getter throws JSONException for a missing key or a wrong type.
     */
    private TrackingConfig(JSONObject json) throws JSONException {
        trackingId = json.getString("trackingId");
        showInstallPage = json.getBoolean("showInstallPage");
        optedOut = json.getBoolean("optedOut");
        // For example, a server clock of 1000 and a device clock of 990 give 10.
        timeOffset = json.getLong("timeOffset");
    }

    /**
     * Throws IllegalArgumentException for bytes that are not such a JSON object.
     */
    static TrackingConfig parse(byte[] bytes) {
        try {
            return new TrackingConfig(new JSONObject(new String(bytes, Charset.forName("UTF-8"))));
        } catch (JSONException e) {
            // Becomes an IOException in ApiClient.send.
            throw new IllegalArgumentException(e);
        }
    }
}
