package net.brinenor.tracking.android;

import java.util.Map;

/**
 * A GET request to one of the endpoints, and how to read its response.
 */
interface ApiRequest {
    String getScheme();

    String getHost();

    String getPath();

    /**
     * May return null; ApiClient then adds no query parameters.
     */
    Map<String, String> getParams();

    /**
     * A RuntimeException thrown here comes out of ApiClient.send as an IOException.
     */
    Object parseResponse(byte[] bytes);
}
