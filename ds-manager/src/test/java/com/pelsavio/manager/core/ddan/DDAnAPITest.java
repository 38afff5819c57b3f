/*
 * Runs a local HTTP server that records each request as method, path and API key header, and
 * answers all with the same JSON array, with status 200 for the key "good" and 401 otherwise. The
 * tests check that DDAnAPI calls reach the right paths, carry the key, and turn failures into its
 * two exception types.
 */
package com.pelsavio.manager.core.ddan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dranotix.manager.core.util.DSMHttpClientWithProxy;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DDAnAPITest {
    private HttpServer server;
    /**
     * JUnit makes a new instance for each test, so keys holds only the running test's requests, in
     * order.
     */
    private final List<String> keys = new ArrayList<String>();

    @BeforeEach
    void startService() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String key = exchange.getRequestHeaders().getFirst(DDAnAPI.API_KEY_HEADER);
            keys.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + key);
            byte[] body = "[{\"type\":\"url\"}]".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders("good".equals(key) ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopService() {
        server.stop(0);
    }

    private DDAnAPI api(String key) {
        // The base URL ends in /analyzer, and the recorded paths show each call path follows it.
        return new DDAnAPI("http://127.0.0.1:" + server.getAddress().getPort() + "/analyzer", key, new DSMHttpClientWithProxy("https", null));
    }

    @Test
    void callsCarryTheKeyAndReturnTheServicesAnswer() throws Exception {
        DDAnAPI api = api("good");
        api.testConnection();
        assertEquals("[{\"type\":\"url\"}]", api.getSuspiciousObjects());
        assertEquals("GET /analyzer/api/connection good", keys.get(0));
        assertEquals("GET /analyzer/api/suspicious-objects good", keys.get(1));
    }

    @Test
    void aRefusedKeyIsAResponseErrorWithItsStatus() {
        // The refused request still reaches the server, so the failure is a response error
        // carrying the 401 status.
        DDAnResponseException e = assertThrows(DDAnResponseException.class, () -> api("bad").register());
        assertEquals(401, e.getStatus());
        assertEquals("POST /analyzer/api/products/register bad", keys.get(0));
    }

    @Test
    void anUnreachableServiceIsAClientError() {
        // With nothing listening, the failure comes from the connection itself and is reported as
        // DDAnClientException.
        server.stop(0);
        assertThrows(DDAnClientException.class, () -> api("good").testConnection());
    }
}
