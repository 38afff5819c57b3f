/*
 * Acts as the TLS server key manager for the health check endpoint. Every server alias request
 * gets the same fixed alias. Each chain or key lookup asks the certificate authority for its TLS
 * credential again, so this class caches nothing and shows whatever the authority returns at
 * handshake time. The client alias methods throw, so this manager can only serve the server side.
 */
package com.pelsavio.ds.comms.ssl;

import com.google.common.base.Preconditions;
import com.pelsavio.ds.certs.CertificateAuthority;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server key manager of the health check endpoint: it always presents the certificate
 * authority's latest TLS server credential.
 */
public class HealthCheckKeyManager extends X509ExtendedKeyManager {
    private static final Logger logger = LoggerFactory.getLogger(HealthCheckKeyManager.class);
    /**
     * The chain and key lookups never compare the alias they get with this value, so any alias
     * yields the same credential.
     */
    static final String HEALTH_CHECK_ALIAS = "healthCheckAlias";

    private final CertificateAuthority ca;

    public HealthCheckKeyManager(CertificateAuthority ca) {
        Preconditions.checkArgument(ca != null);
        this.ca = ca;
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return HEALTH_CHECK_ALIAS;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return HEALTH_CHECK_ALIAS;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return new String[]{HEALTH_CHECK_ALIAS};
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        throw new UnsupportedOperationException();
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        try {
            // The chain holds only the server's own certificate, not its issuers.
            return new X509Certificate[]{ca.getTLSCredential().getCertificate()};
        } catch (Exception e) {
            logger.warn("Failed to retrieve health check certificate", e);
            // Any failure is logged and turned into null, the key manager contract's answer for no
            // credential, so the handshake goes on without a server credential instead of getting
            // an exception.
            return null;
        }
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        try {
            return ca.getTLSCredential().getPrivateKey();
        } catch (Exception e) {
            logger.warn("Failed to retrieve health check private key", e);
            // This is looked up apart from the chain, so a credential replaced between the two
            // calls could pair a key with another credential's certificate.
            return null;
        }
    }
}
