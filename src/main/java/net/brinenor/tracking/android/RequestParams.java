/*
 * Describes the configuration request: it reports the scheme, host and path from Endpoints,
 * carries the app key, tracking id and a time as query parameters, and parses a response body into
 * a TrackingConfig. A static helper returns SHA-256 hex digests.
 */
package net.brinenor.tracking.android;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

class RequestParams implements ApiRequest {

    private Map<String, String> params;

    /**
     * With this constructor params stays null, so getParams returns null.
     */
    RequestParams() {
    }

    RequestParams(String appKey, String appTrackingId) {
        /*
         * Request parameters:
         *     _y: appKey
         *     _t: appTrackingId
         *     _k: current time in seconds
         */
        params = new HashMap<String, String>();
        params.put("_y", appKey);
        params.put("_t", appTrackingId);
        // The time is in whole seconds since the epoch, so two requests made in the same second
        // carry the same value.
        params.put("_k", String.valueOf(System.currentTimeMillis()/1000L));
    }

    static String sha256Hex(String s) {
        // Null or empty input gives null rather than a hash.
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // getBytes with no charset uses the platform default, so hashes of non-ASCII text
            // follow that setting.
            md.update(s.getBytes());
            byte[] digest = md.digest();
            for (int i = 0; i < digest.length; i++) {
                // %02x prints each byte as two lowercase hex digits, negatives included, so a
                // 32-byte digest gives 64 characters.
                sb.append(String.format("%02x", digest[i]));
            }
        } catch (NoSuchAlgorithmException e) {
            // nothing to do
        }
        // If SHA-256 is unavailable the builder is still empty, and an empty string is returned.
        return sb.toString();
    }

    @Override
    public String getScheme() {
        return Endpoints.getScheme();
    }

    @Override
    public String getHost() {
        return Endpoints.getHost(Endpoints.Endpoint.Configuration);
    }

    @Override
    public String getPath() {
        return Endpoints.getPath(Endpoints.Endpoint.Configuration);
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    private static TrackingConfig parseBytes(byte[] bytes) {
        return TrackingConfig.parse(bytes);
    }

    @Override
    public Object parseResponse(byte[] bytes) {
        return parseBytes(bytes);
    }
}
