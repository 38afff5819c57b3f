/*
 * Serves one package from a JDK HttpServer on the loopback address and calls download twice: once
 * for that path, once for a path the server does not know. The server is stopped in a finally
 * block so it ends even when an assertion fails.
 */
package com.dranotix.manager.core.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Downloading a package from the download location: the file is written whole, and a failed
 * download leaves no file and names the package.
 */
class AgentInstallerStoreCommandTest {

    /**
     * JUnit gives each test a new empty folder and removes it afterwards.
     */
    @TempDir
    File folder;

    @Test
    void downloadsThePackageOrFails() throws Exception {
        byte[] content = "package bytes".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back when the base address is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler sends status 200 with the exact length before the body; any other path gets
        // the server's default 404.
        server.createContext("/Agent-test.zip", exchange -> {
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        });
        server.start();
        try {
            String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
            // The sub folder does not exist yet, so a readable file afterwards shows that download
            // creates the parent folder.
            File target = new File(folder, "sub/Agent-test.zip");
            AgentInstallerStoreCommand.download(new URL(base + "/Agent-test.zip"), target, "Agent-test.zip", null);
            assertArrayEquals(content, Files.readAllBytes(target.toPath()));

            File missing = new File(folder, "Agent-missing.zip");
            // The 404 turns into an IOException whose message starts with the package name given
            // as the third argument, and no partial file is left behind.
            IOException e = assertThrows(IOException.class,
                    () -> AgentInstallerStoreCommand.download(new URL(base + "/Agent-missing.zip"), missing, "Agent-missing.zip", null));
            assertTrue(e.getMessage().startsWith("Agent-missing.zip"));
            assertFalse(missing.exists());
        } finally {
            server.stop(0);
        }
    }
}
