/*
 * Supplies client-side TLS credentials from an X509CredentialCache. During the handshake,
 * chooseClientAlias or chooseEngineClientAlias turns the first issuer into an alias string.
 * getCertificateChain and getPrivateKey then fetch the cached set under that alias and pick the
 * credential whose subject DN string equals it. Lookup failures are caught in those two methods
 * and become an empty chain or a null key rather than an exception.
 */
package com.pelsavio.ds.comms.ssl;

import com.pelsavio.ds.comms.BootstrapCredentialsException;
import com.pelsavio.ds.comms.Stringifier;
import com.pelsavio.ds.comms.X509Credential;
import com.pelsavio.ds.comms.X509CredentialNotFoundException;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.SortedSet;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An X509KeyManager used by the HeartbeatSslContext on the client side.  If
 * there is no certificate chain to be used for client authentication, an empty
 * array is returned so that client authentication will be effectively disabled.
 */
public class HeartbeatClientKeyManager extends X509ExtendedKeyManager {


    public HeartbeatClientKeyManager(final X509CredentialCache x509CredentialCache){
        this.x509CredentialCache = x509CredentialCache;
    }


    @Override
    public String chooseClientAlias(final String[] keyType, final Principal[] issuers,
                                    final Socket socket) {
        // With no issuers, no alias is chosen and the handshake goes on without client auth.
        // Otherwise the alias is the first issuer's string form, and
        // getCertificateChain matches it against each cached credential's subject DN.
        if (issuers == null || issuers.length == 0) {
            return null;
        }
        String alias = issuers[0].toString();
        if (logger.isTraceEnabled()) {
            logger.trace("Choosing client alias; alias={}, issuers={}",
                    alias, Stringifier.stringify(issuers));
        }
        return alias;
    }


    /**
     * Same rule as chooseClientAlias, for SSLEngine-based connections, but without trace logging.
     */
    @Override
    public String chooseEngineClientAlias(final String[] keyTypes, final Principal[] issuers,
                                          final SSLEngine engine) {
        if (issuers == null || issuers.length == 0) {
            return null;
        }
        return issuers[0].toString();
    }


    /**
     * This manager does not pick a server identity; it always answers with the empty string rather
     * than throwing.
     */
    @Override
    public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
        return "";
    }


    /**
     * Example: alias "CN=Tenant CA" fetches the set cached under that name and returns a
     * one-element array holding the credential whose own subject is "CN=Tenant CA"; only that
     * single certificate is sent, never a longer chain.
     */
    @Override
    public X509Certificate[] getCertificateChain(final String alias) {
        logger.trace("Getting certificate chain for client auth; alias={}", alias);
        try {
            final Set<X509Credential> x509Credentials = x509CredentialCache.get(alias);
            if (logger.isTraceEnabled()) {
                logger.trace("Got certificate chain; numCerts={}, chain={}, alias={}",
                        x509Credentials.size(), Stringifier.stringify(x509Credentials), alias);
            }
            final X509Certificate cert = getX509CredentialForAlias(x509Credentials, alias).getCertificate();
            final X509Certificate[] certificates = new X509Certificate[]{cert};
            return certificates;
        } catch (final BootstrapCredentialsException ex) {
            // The cache signals bootstrap aliases with this exception; it is treated as an
            // ordinary no-credential case and logged only at trace.
            logger.trace("No certificate chain for bootstrap certificate; alias={}", alias);
        } catch (final X509CredentialNotFoundException ex) {
            logger.trace("No certificate chain found for client auth; alias={}", alias, ex);
        } catch (final Exception ex) {
            logger.error("Failed to get a certificate chain for client auth; alias={}", alias, ex);
        }
        // All three failure branches fall through to this empty array, and the success path
        // returns earlier, so null is never returned.
        return new X509Certificate[0];
    }


    @Override
    public String[] getClientAliases(final String keyType, final Principal[] issuers) {
        // Lists exactly one alias, built with getName rather than the toString used by the choose
        // methods; it expects a non-empty issuers array.
        return new String[]{issuers[0].getName()};
    }


    /**
     * Same lookup as getCertificateChain, but a missing matching credential is not singled out: it
     * reaches the generic catch, is logged at error and yields null.
     */
    @Override
    public PrivateKey getPrivateKey(final String alias) {
        logger.trace("Getting private key; alias={}", alias);
        try {
            final SortedSet<X509Credential> x509Credentials = x509CredentialCache.get(alias);
            if (logger.isTraceEnabled()) {
                logger.trace("Got private keys; numKeys={}, alias={}",
                        x509Credentials.size(), alias);
            }
            return getX509CredentialForAlias(x509Credentials, alias).getPrivateKey();
        } catch (final BootstrapCredentialsException ex) {
            logger.trace("No private key for bootstrap certificate; alias={}", alias);
        } catch (final Exception ex) {
            logger.error("Failed get private key; alias={}", alias, ex);
        }
        return null;
    }


    @Override
    public String[] getServerAliases(final String keyType, final Principal[] issuers) {
        return new String[]{""};
    }


    /**
     * Linear scan that returns the first credential, in the set's iteration order, whose subject
     * DN string equals the alias; an empty set or no match throws X509CredentialNotFoundException.
     */
    private X509Credential getX509CredentialForAlias(final Set<X509Credential> x509Credentials,
                                                     final String alias) throws X509CredentialNotFoundException {
        for (final X509Credential credential : x509Credentials) {
            if (alias.equals(credential.getCertificate().getSubjectDN().toString())) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Found X509 credential matching alias; alias={}", alias);
                }
                return credential;
            }
        }
        throw new X509CredentialNotFoundException(alias);
    }


    private final X509CredentialCache x509CredentialCache;

    private final static Logger logger = LoggerFactory.getLogger(HeartbeatClientKeyManager.class);
}
