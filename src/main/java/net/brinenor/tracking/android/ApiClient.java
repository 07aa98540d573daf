/*
 * Performs one GET for an ApiRequest over HttpURLConnection. It builds the URL from scheme, host,
 * path and query parameters, requires a 200 status, reads the whole body into memory and hands the
 * bytes to the request's own parser.
 */
package net.brinenor.tracking.android;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends an ApiRequest and returns its parsed response.
 */
final class ApiClient {

    private ApiClient() {
    }

    /**
     * Anything but a 200 response that parses is an IOException.
     */
    static Object send(ApiRequest request) throws IOException {
        Uri.Builder builder = new Uri.Builder().scheme(request.getScheme())
                .authority(request.getHost())
                .path(request.getPath());
        // A null parameter map means the URL gets no query string.
        if (request.getParams() != null) {
            for (Map.Entry<String, String> param : request.getParams().entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(builder.toString()).openConnection();
        try {
            // getResponseCode sends the request; a network failure surfaces here as an IOException
            // and passes through unchanged.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Unexpected response " + status + ".");
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the body in chunks of up to 4096 bytes until read returns -1; for example, a
            // 10000-byte body can arrive as reads of 4096, 4096 and 1808.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return request.parseResponse(body.toByteArray());
        } catch (RuntimeException e) {
            throw new IOException("Failed to parse the response.", e);
        } finally {
            connection.disconnect();
        }
    }
}
