/*
 * Checks that ServicePlatformClient.doPostRegistration returns the server's answer and then closes
 * its connection. A one-connection loopback server in a separate task reads one request, writes a
 * fixed answer and returns the next byte it reads, which must be -1, the end of stream after the
 * client closes.
 */
package com.pelsavio.ds.xdr.provision.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;

/**
 * The provisioning requests against a plain HTTP server on this machine.
 */
class ServicePlatformClientTest {

    @Test
    void aRegistrationGivesItsAnswerAndClosesItsConnection() throws Exception {
        // Port 0 lets the system pick a free port, read back through getLocalPort(); a backlog of
        // one suits the single connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The server answers one request, then reports what it reads next: -1 once the
            // client has closed the connection.
            CompletableFuture<Integer> afterAnswer = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = server.accept()) {
                    // If the client keeps the connection open, the final read times out after five
                    // seconds and the catch returns -2, so the test fails instead of hanging.
                    socket.setSoTimeout(5000);
                    InputStream in = socket.getInputStream();
                    String head = "";
                    while (!head.endsWith("\r\n\r\n")) {
                        head += (char) in.read();
                    }
                    // The header name is matched case-insensitively; without a Content-Length,
                    // parseInt throws and the task returns -2.
                    int length = Integer.parseInt(head.replaceAll("(?is).*content-length: *(\\d+).*", "$1"));
                    in.readNBytes(length);
                    OutputStream out = socket.getOutputStream();
                    // Content-Length 11 counts the ten characters of {"code":0} plus the newline.
                    out.write("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 11\r\n\r\n{\"code\":0}\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    return in.read();
                } catch (Exception e) {
                    return -2;
                }
            });
            HttpResponse response = ServicePlatformClient.doPostRegistration("http://127.0.0.1:" + server.getLocalPort(), "token", "{}");
            assertEquals(200, response.getStatusLine().getStatusCode());
            assertEquals("{\"code\":0}\n", EntityUtils.toString(response.getEntity()));
            assertEquals(-1, afterAnswer.get().intValue());
        }
    }
}
