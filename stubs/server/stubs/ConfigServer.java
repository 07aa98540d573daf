/*
 * Stand-in for the configuration and opt-out server, on port 443 of this machine. stubs/hosts
 * points the hosts that Endpoints names here, and TLS uses the JVM's trust store, stubs/keystore.p12.
 * GET /gc answers the config for a tracking id; GET /optout opts that id out.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ConfigServer {

    private final HttpsServer server;
    private final Set<String> optedOut = Collections.synchronizedSet(new HashSet<String>());
    private final List<String> installPageAppKeys;

    /**
     * Starts the server; the install page shows for the given app keys.
     */
    public ConfigServer(String... installPageAppKeys) throws Exception {
        this.installPageAppKeys = Arrays.asList(installPageAppKeys);
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/gc", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = query(exchange);
                String trackingId = query.get("_t");
                long timeOffset = System.currentTimeMillis() / 1000L - Long.parseLong(query.get("_k"));
                respond(exchange, String.format("{\"trackingId\":\"%s\",\"timeOffset\":%d,\"optedOut\":%b,\"showInstallPage\":%b}",
                        trackingId, timeOffset, optedOut.contains(trackingId),
                        ConfigServer.this.installPageAppKeys.contains(query.get("_y"))));
            }
        });
        server.createContext("/optout", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                optedOut.add(query(exchange).get("_t"));
                respond(exchange, "<html><body>Opted out.</body></html>");
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void respond(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
