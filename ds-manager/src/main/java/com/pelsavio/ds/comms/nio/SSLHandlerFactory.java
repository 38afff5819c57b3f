package com.pelsavio.ds.comms.nio;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.SettableFuture;
import com.pelsavio.ds.comms.SSLConfiguration;
import com.pelsavio.ds.comms.ssl.X509CredentialCache;

import io.netty.handler.ssl.SslHandler;

import java.security.GeneralSecurityException;
import java.security.Principal;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

/**
 * Provides utility methods to create configured {@link SslHandler} instances for client and server.
 *
 */
public final class SSLHandlerFactory {
    private SSLHandlerFactory() {}

    /**
     * Creates an {@link SslHandler} for client with given credentials and
     * configuration.
     *
     * @param x509CredentialCache
     *            the credential cache that contains credentials
     * @param sslConfiguration
     *            the SSL configuration
     * @return a configured {@code SslHandler} for client mode
     * @throws GeneralSecurityException
     *             if an error occurs while creating SSL engine
     * @see SslHandler
     */
    public static SslHandler buildClientSSLHandler(
            X509CredentialCache x509CredentialCache, SSLConfiguration sslConfiguration)
            throws GeneralSecurityException {
        Preconditions.checkArgument(x509CredentialCache != null, "Credential cache cannot be null");
        Preconditions.checkArgument(sslConfiguration != null, "SSL configuration cannot be null");
        // A new engine per call; it holds per-connection handshake state, so each handler needs
        // its own.
        final SSLEngine engine = x509CredentialCache.getClientSSLContext().createSSLEngine();
        // Client mode makes this end send the ClientHello; it must be set before the handshake
        // starts.
        engine.setUseClientMode(true);
        // Only allow the configured TLS protocols and ciphers for client
        engine.setEnabledProtocols(sslConfiguration.getClientTlsProtocols());
        // JSSE rejects protocols or suites the engine does not support with
        // IllegalArgumentException, so the configured lists must match what the context supports.
        engine.setEnabledCipherSuites(sslConfiguration.getClientCipherSuites());

        final SslHandler handler = new SslHandler(engine);
        // If the handshake does not finish within the configured milliseconds, it fails.
        handler.setHandshakeTimeout(sslConfiguration.getHandshakeTimeoutMs(), TimeUnit.MILLISECONDS);
        return handler;
    }

    /**
     * Creates an {@link SslHandler} for server with given credentials and
     * configuration.
     *
     * @param x509CredentialCache
     *            the credential cache that contains credentials
     * @param trustedPrincipalPromise
     *            the promise with the list of trusted principals. It can be
     *            used to build proper server TLS chain, i.e. to use only
     *            certificates signed by trusted principals
     * @param sslConfiguration
     *            the SSL configuration
     * @return a configured {@code SslHandler} for server mode
     * @throws GeneralSecurityException
     *             if an error occurs while creating SSL engine
     * @see SslHandler
     */
    public static SslHandler buildServerSSLHandler(
            X509CredentialCache x509CredentialCache,
            SettableFuture<List<Principal>> trustedPrincipalPromise,
            SSLConfiguration sslConfiguration)
            throws GeneralSecurityException {
        Preconditions.checkArgument(x509CredentialCache != null, "Credential cache cannot be null");
        Preconditions.checkArgument(trustedPrincipalPromise != null, "Promise with trusted principals cannot be null");
        Preconditions.checkArgument(sslConfiguration != null, "SSL configuration cannot be null");
        // The server context depends on the trusted principals promise, which is filled from the
        // client's ClientHello, so it can pick a chain the client trusts.
        final SSLEngine engine = x509CredentialCache.getServerSSLContext(trustedPrincipalPromise).createSSLEngine();
        engine.setUseClientMode(false);
        // Client authentication is required, not just requested, so a client without a certificate
        // fails the handshake.
        engine.setNeedClientAuth(true);
        // Only allow the configured TLS protocols and ciphers for server
        engine.setEnabledProtocols(sslConfiguration.getServerTlsProtocols());
        engine.setEnabledCipherSuites(sslConfiguration.getServerCipherSuites());

        // getSSLParameters returns a copy, so the change only applies once it is set back below.
        final SSLParameters sslParameters = engine.getSSLParameters();
        // The server picks the cipher suite by its own configured order, not the client's
        // preference.
        sslParameters.setUseCipherSuitesOrder(true);
        engine.setSSLParameters(sslParameters);

        final SslHandler handler = new SslHandler(engine);
        handler.setHandshakeTimeout(sslConfiguration.getHandshakeTimeoutMs(), TimeUnit.MILLISECONDS);
        return handler;
    }
}
