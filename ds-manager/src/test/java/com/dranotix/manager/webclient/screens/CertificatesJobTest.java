/*
 * Starts a loopback TLS listener with a self-signed certificate made on the spot and points the
 * directory wizard at it, so the manager's connection fails and the wizard offers that
 * certificate. The test posts the offer back to accept it, checks that the retry offers nothing,
 * then finds the certificate's row in the certificate list opened from Settings and deletes it by
 * the row's data-id. Each wizard step posts back the previous page's hidden fields with command
 * NEXTORFINISH, waiting on the page's guid wherever a connect runs in the background.
 * Try-with-resources closes the listener, which also ends its acceptor loop.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.http.HttpClient;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * A server certificate the manager does not trust is offered in a wizard; once the
 * administrator accepts it, the retry trusts it, it shows in the certificate list, and the list
 * deletes it. The server is
 * a TLS listener of this test with a certificate made here (the directory wizard, LDAP over TLS).
 */
class CertificatesJobTest {

    @Test
    void acceptedServerCertificateIsListedAndDeleted() throws Exception {
        // The nanoTime suffix keeps the common name apart from certificates left by other runs, so
        // the row pattern matches this run's certificate only.
        String commonName = "certificates-job-" + System.nanoTime();
        try (SSLServerSocket server = tlsServer(commonName)) {
            HttpClient client = RunningManager.signedIn();
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("command", "NEXTORFINISH");
            fields.put("name", "TLS directory");
            fields.put("serverAddrexx", "127.0.0.1");
            fields.put("serverPort", String.valueOf(server.getLocalPort()));
            fields.put("accessMethod", "3");
            fields.put("serverAcct", "reader");
            fields.put("serverPass", "secret");
            Map<String, String> connecting = RunningManager.hiddenFields(RunningManager.submit(client, "DirectoryWizard.screen", fields).body());
            RunningManager.awaitProgress(client, connecting.get("guid"));
            connecting.put("command", "NEXTORFINISH");
            Map<String, String> offered = RunningManager.hiddenFields(RunningManager.post(client, "DirectoryWizard.screen", connecting).body());
            // Step 1 with a non-empty serverCertificate means the wizard stopped to offer the
            // certificate.
            assertEquals("1", offered.get("step"));
            assertFalse(offered.get("serverCertificate").isEmpty(), "the wizard offers the server's certificate");

            // Posting the offered page's hidden fields back, serverCertificate included, accepts
            // the certificate and starts a second connect.
            offered.put("command", "NEXTORFINISH");
            Map<String, String> retrying = RunningManager.hiddenFields(RunningManager.post(client, "DirectoryWizard.screen", offered).body());
            RunningManager.awaitProgress(client, retrying.get("guid"));
            retrying.put("command", "NEXTORFINISH");
            Map<String, String> retried = RunningManager.hiddenFields(RunningManager.post(client, "DirectoryWizard.screen", retrying).body());
            assertEquals("", retried.get("serverCertificate"), "the accepted certificate is trusted on the retry");

            String list = RunningManager.get(client, RunningManager.opener(RunningManager.get(client, "Settings.screen").body(), "CertificateList")).body();
            // Group 1 is the data-id of the first row whose text reaches the common name before
            // its own closing tr tag. DOTALL lets the match span lines. For example, <tr
            // data-id="7"> followed by a cell holding CN=certificates-job-42 gives 7.
            Matcher row = Pattern.compile("<tr[^>]*data-id=\"(\\d+)\"[^>]*>(?:(?!</tr>).)*" + commonName, Pattern.DOTALL).matcher(list);
            assertTrue(row.find(), list);

            // The list page's hidden fields form the delete post, and cmdArguments carries the
            // row's id.
            Map<String, String> delete = RunningManager.hiddenFields(list);
            delete.put("command", "DELETE");
            delete.put("cmdArguments", row.group(1));
            assertFalse(RunningManager.post(client, "CertificateList.screen", delete).body().contains(commonName));
        }
    }

    /**
     * A TLS listener on this machine with a self-signed certificate for the common name; it
     * accepts and handshakes until closed.
     */
    private static SSLServerSocket tlsServer(String commonName) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // Issuer and subject are the same name and the key signs its own certificate, so it is
        // self-signed.
        X500Name name = new X500Name("CN=" + commonName);
        long now = System.currentTimeMillis();
        // The serial is the current millisecond count, and the certificate is valid from one day
        // before now (86400000 ms) until 30 days after.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 86400000L * 30), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store, which must happen before any entry is set.
        store.load(null, null);
        store.setKeyEntry("server", keys.getPrivate(), "pw".toCharArray(), new X509Certificate[] { certificate });
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The password must match the one used in setKeyEntry, or the key cannot be recovered.
        keyManagers.init(store, "pw".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 picks a free port, with a backlog of 5, bound to loopback only.
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            // accept throws once the socket closes; the catch swallows that and the loop then
            // ends.
            while (!server.isClosed()) {
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    socket.startHandshake();
                } catch (Exception e) {
                    // the manager refuses the handshake while it does not trust the certificate
                }
            }
        });
        // As a daemon thread, the acceptor does not keep the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }
}
