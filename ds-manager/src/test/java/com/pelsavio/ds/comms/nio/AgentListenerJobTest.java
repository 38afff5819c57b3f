/*
 * Connects to the running manager's heartbeat port as an agent would and checks which TLS role the
 * manager takes. RunningManager.baseUrl() is called in each test before
 * ManagerGlobals.getHeartbeatPort() is read. activatedAgentTls builds the agent side: a fresh key
 * pair, a certificate signed with the primary tenant's issuer credential, and a trust manager that
 * accepts any peer. With that setup, a failed handshake points at the manager's role or
 * certificate request rather than at certificate checks on the agent's side.
 */
package com.pelsavio.ds.comms.nio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.start.RunningManager;
import com.pelsavio.ds.comms.X509Credential;
import com.pelsavio.ds.comms.ssl.X509CredentialSupplier;

/**
 * The agent listener on the heartbeat port: an agent that opens with a ClientHello gets the manager
 * as TLS server (with a certificate of the manager's certificate authority); an agent that sends
 * nothing gets the manager as TLS client (its ClientHello after the delay).
 */
class AgentListenerJobTest {

    @Test
    void agentClientHelloGetsManagerAsTlsServer() throws Exception {
        RunningManager.baseUrl();
        SSLContext tls = activatedAgentTls("TLSv1.2");

        // As TLS client, the agent sends the first ClientHello, so the manager must answer as
        // server; entry 0 of the peer chain is the manager's own certificate.
        try (SSLSocket agent = (SSLSocket) tls.getSocketFactory().createSocket("localhost", ManagerGlobals.getHeartbeatPort())) {
            // The ten-second read timeout makes a manager that never answers fail the test instead
            // of hanging it.
            agent.setSoTimeout(10_000);
            agent.startHandshake();
            X509Certificate server = (X509Certificate) agent.getSession().getPeerCertificates()[0];
            assertTrue(server.getIssuerX500Principal().getName().contains("Manager Certificate Authority"),
                    "server certificate not issued by the manager's CA: " + server.getIssuerX500Principal());
        }
    }

    @Test
    void silentAgentGetsManagerAsTlsClient() throws Exception {
        RunningManager.baseUrl();
        // A plain TCP socket that sends nothing, so any bytes that arrive are the manager starting
        // the handshake itself.
        try (Socket agent = new Socket("localhost", ManagerGlobals.getHeartbeatPort())) {
            agent.setSoTimeout(10_000);
            DataInputStream in = new DataInputStream(agent.getInputStream());
            // Six bytes cover the TLS record header (content type, two version bytes, two length
            // bytes) and the first byte of the handshake message.
            byte[] header = new byte[6];
            in.readFully(header);
            // 0x16 is the handshake record type and 0x03 the major record version; byte 5 is the
            // handshake message type, where 1 means ClientHello.
            assertEquals(0x16, header[0], "not a TLS handshake record");
            assertEquals(0x03, header[1], "not TLS");
            assertEquals(0x01, header[5], "not a ClientHello");
        }
    }

    @Test
    void silentAgentAskingAnyClientCertificateCompletesHandshake() throws Exception {
        RunningManager.baseUrl();
        // An activated agent that waits for the manager's ClientHello and, as TLS server, asks
        // for a client certificate without naming any certificate authority.
        SSLContext tls = activatedAgentTls("TLS");

        // The TLS socket is layered over the TCP socket with autoClose true, so closing it also
        // closes the TCP connection.
        try (Socket tcp = new Socket("localhost", ManagerGlobals.getHeartbeatPort());
                SSLSocket agent = (SSLSocket) tls.getSocketFactory().createSocket(tcp, "localhost", tcp.getPort(), true)) {
            // In server mode, the agent waits for the manager's ClientHello. wantClientAuth asks
            // for a client certificate without requiring one, and the empty accepted-issuer list
            // means the request names no authority.
            agent.setUseClientMode(false);
            agent.setWantClientAuth(true);
            agent.setSoTimeout(10_000);
            agent.startHandshake();
            // A valid session after startHandshake returns shows that the manager completed the
            // handshake as client.
            assertTrue(agent.getSession().isValid(), "handshake failed");
        }
    }

    /**
     * The TLS context of an activated agent: its certificate issued by the primary tenant's issuer
     * credential, trusting any peer.
     */
    private static SSLContext activatedAgentTls(String protocol) throws Exception {
        // The first T0 client credential from the supplier is used: its private key signs the
        // agent certificate, and its subject name becomes the issuer name.
        X509Credential issuer = new X509CredentialSupplier().getTLSClientCredentialForT0().iterator().next();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair agentKeys = generator.generateKeyPair();
        // The serial comes from System.nanoTime. Validity starts one minute back and ends
        // 86,400,000 ms, one day, ahead. The subject CN is a random UUID.
        X509Certificate agentCert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name(issuer.getCertificate().getSubjectX500Principal().getName()), BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 86_400_000),
                new X500Name("CN=" + UUID.randomUUID()), agentKeys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivateKey())));
        // An in-memory PKCS12 store with an empty password holds the agent key and its
        // one-certificate chain; the key managers are opened with the same empty password.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("agent", agentKeys.getPrivate(), new char[0], new X509Certificate[] { agentCert });
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, new char[0]);
        // Accepts every chain in both directions and lists no accepted issuers.
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        // "TLSv1.2" pins the protocol and "TLS" lets the provider choose; a null SecureRandom
        // takes the default.
        SSLContext tls = SSLContext.getInstance(protocol);
        tls.init(keyManagers.getKeyManagers(), new TrustManager[] { trustAll }, null);
        return tls;
    }
}
