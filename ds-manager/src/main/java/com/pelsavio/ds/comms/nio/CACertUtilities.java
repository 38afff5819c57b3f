package com.pelsavio.ds.comms.nio;

import com.google.common.base.Preconditions;
import com.pelsavio.ds.certs.CertificateAuthority;
import com.pelsavio.ds.comms.X509CertificateRetrievalFailureException;
import com.pelsavio.ds.comms.X509CredentialRetrievalFailureException;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;

/**
 * Handling agent TLS certs during TLS handshake
 */
public class CACertUtilities {
    private CACertUtilities() {
        // prevent instantiating this class
    }

    /**
     * Whether the agent is the TLS client, i.e. this engine is not in client mode
     */
    public static boolean isAgentTLSClient(SSLEngine engine) {
        Preconditions.checkArgument(engine != null);

        // Client mode off means this side is the TLS server, so the agent opened the connection.
        return !engine.getUseClientMode();
    }

    /**
     * Compare the entire local certificate of the session with the CA's current TLS certificate
     * @throws X509CertificateRetrievalFailureException
     * @throws X509CredentialRetrievalFailureException
     */
    public static boolean isLocalPeerCertLatest(CertificateAuthority certificateAuthority, SSLEngine engine) throws X509CertificateRetrievalFailureException, X509CredentialRetrievalFailureException {
        Preconditions.checkArgument(certificateAuthority != null);
        Preconditions.checkArgument(engine != null);

        // JSSE returns null when no local certificate was sent. In that case .length throws
        // NullPointerException, not the precondition's IllegalArgumentException.
        final Certificate[] peerCertList = engine.getSession().getLocalCertificates();
        Preconditions.checkArgument(peerCertList.length != 0 && peerCertList[0] instanceof X509Certificate);

        // Only the leaf certificate is compared, and equals compares encoded forms. After the CA's
        // TLS credential changes, sessions using the old certificate return false.
        return certificateAuthority.getTLSCredential().getCertificate().equals(peerCertList[0]);
    }
}
