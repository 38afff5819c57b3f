package com.pelsavio.ds.comms.ssl;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;
import com.netflix.spectator.api.Registry;
import com.pelsavio.ds.certs.CertificateAuthority;
import com.pelsavio.ds.comms.Stringifier;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An X509KeyManager used by the HeartbeatSslContext on the server side.  The
 * alias returned by chooseServerAlias is either the name of a principal issued
 * by the comms CA, the public certificate alias, or the latest TLS credential alias.
 */
public class HeartbeatServerKeyManager extends X509ExtendedKeyManager {

    /**
     * Calling callers can use this constant to get certificate of public cert chain.
     */
    protected static final String PUBLIC_CERTIFICATE_ALIAS = "publicCertificateAlias";
    /**
     * Alias for the CA's latest TLS credential, used as the last fallback.
     */
    protected static final String LATEST_TLS_CREDENTIAL_ALIAS = "latestTLSCredentialAlias";

    private static final Logger logger = LoggerFactory.getLogger(HeartbeatServerKeyManager.class);
    private static final String CHOSEN_ALIAS_LOG_MSG = "Chose alias= {}";

    private final CertificateAuthority ca;
    private final X509CredentialWithIssuersCache credentialWithIssuerCache;
    private final SettableFuture<List<Principal>> trustedPrincipalPromise;
    private final Registry registry;

    /**
     * Constructor.
     *
     * @param ca - the CertificateAuthority
     * @param credentialWithIssuerCache - the X509CredentialsWithIssuerCache
     */
    public HeartbeatServerKeyManager(final CertificateAuthority ca,
                                     final X509CredentialWithIssuersCache credentialWithIssuerCache,
                                     final SettableFuture<List<Principal>> trustedPrincipalPromise,
                                     final Registry registry) {
        // Null dependencies fail at construction with IllegalArgumentException rather than later
        // during a handshake.
        Preconditions.checkArgument(ca != null);
        Preconditions.checkArgument(credentialWithIssuerCache != null);
        Preconditions.checkArgument(trustedPrincipalPromise != null);
        Preconditions.checkArgument(registry != null);

        this.ca = ca;
        this.credentialWithIssuerCache = credentialWithIssuerCache;
        this.trustedPrincipalPromise =  trustedPrincipalPromise;
        this.registry = registry;
    }


    @Override
    public String chooseClientAlias(final String[] keyType, final Principal[] issuers,
                                    final Socket socket) {
        // Server-side only; any client-role call throws.
        throw new UnsupportedOperationException();
    }


    @Override
    public String[] getClientAliases(final String keyType, final Principal[] issuers) {
        throw new UnsupportedOperationException();
    }


    @Override
    public String chooseEngineServerAlias(final String keyType, final Principal[] issuers,
                                          final SSLEngine engine) {
        // The engine, socket and getServerAliases paths all share one selection, so they agree on
        // the alias.
        return selectServerAliasImpl(issuers);
    }


    @Override
    public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
        return selectServerAliasImpl(issuers);
    }


    @Override
    public String[] getServerAliases(final String keyType, final Principal[] issuers) {
        return new String[]{selectServerAliasImpl(issuers)};
    }


    @Override
    public X509Certificate[] getCertificateChain(final String alias) {

        try {
            // The alias is one of the two constants or a principal name from
            // selectServerAliasImpl. A null alias throws NullPointerException here, which the
            // catch turns into a null return.
            switch (alias) {
                case LATEST_TLS_CREDENTIAL_ALIAS:
                    X509Certificate[] certificates;
                    // Only the latest TLS certificate is sent, with no issuers.
                    certificates = new X509Certificate[]{ca.getTLSCredential().getCertificate()};
                    return certificates;
                case PUBLIC_CERTIFICATE_ALIAS:
                    final List<X509Certificate> publicChainList = credentialWithIssuerCache.getX509CredentialIssuers();
                    // The leaf goes at index 0 so the chain is leaf-first, followed by its
                    // issuers.
                    publicChainList.add(0, credentialWithIssuerCache.getX509Credential().getCertificate());
                    return convertListToArray(publicChainList);

                default:
                    // Any other alias is treated as a comms CA principal name.
                    return new X509Certificate[]{ca.getTLSCredential(alias).getCertificate()};
            }
        } catch (final Exception ex) {
            logger.warn("Failure to retrieve server certificate; alias={}", alias, ex);
            registry.counter("dscomms.nio.ACT.keyManager.certRetrFailure").increment();
            // Returns null after logging and counting the failure.
            return null;
        }
    }

    @Override
    public PrivateKey getPrivateKey(final String alias) {
        try {
            switch (alias) {
                case LATEST_TLS_CREDENTIAL_ALIAS:
                    return ca.getTLSCredential().getPrivateKey();
                case PUBLIC_CERTIFICATE_ALIAS:
                    return credentialWithIssuerCache.getX509Credential().getPrivateKey();

                default:
                    return ca.getTLSCredential(alias).getPrivateKey();
            }
        } catch (final Exception ex) {
            logger.warn("Failure to retrieve server private key; alias={}", alias, ex);
            registry.counter("dscomms.nio.ACT.keyManager.privKeyRetrFailure").increment();
            return null;
        }
    }


    /**
     * Return the name of the first principal (from the issuers parameter or the
     * trusted authorities) that was issued by the comms CA.  Otherwise return the
     * public certificate alias if a public credential is available, or the latest
     * TLS credential alias as the last fallback.
     * @param issuers - the principals to match
     * @return the chosen server alias
     */
    private String selectServerAliasImpl(final Principal[] issuers) {
        // issuers may be null, and then only the trusted authorities are considered.
        final List<Principal> principalList = new ArrayList<>();
        // the list of issuers would come from the client hello packet
        if(issuers != null) {
            principalList.addAll(Arrays.asList(issuers));
        }

        // the list of trusted authorities is from CAs in clients keystore and need to add
        // it to the issuer list
        if(trustedPrincipalPromise.isDone() && !trustedPrincipalPromise.isCancelled()) {
            try {
                principalList.addAll(Futures.getDone(trustedPrincipalPromise));
            } catch(ExecutionException ex) {
                logger.warn("Failed to retrieve trusted authorities", ex);
            }
        } else {
            logger.error("Trusted principal promise was not set");
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Choosing server alias; issuers={}", Stringifier.stringify(principalList));
        }

        // Public credential availability matters only when no comms CA principal matches.
        final boolean isPublicCAAvailable = credentialWithIssuerCache.getX509Credential() != null ? true : false;

        // First check if server certificate issued by comms CA is applicable (regardless of the availability of the public CA)
        final Optional<Principal> commsCAPrincipal =
            principalList.stream().filter(ca::isIssuedByCA).findFirst();
        if (commsCAPrincipal.isPresent()) {
            // getCertificateChain and getPrivateKey pass this string to
            // ca.getTLSCredential(alias).
            String alias = commsCAPrincipal.get().toString();
            logger.trace(CHOSEN_ALIAS_LOG_MSG, alias);
            return alias;
        }

        // If no server certificate issued by comms CA found - check if public server certificate issued by known CA is available
        if (isPublicCAAvailable) {
            logger.trace(CHOSEN_ALIAS_LOG_MSG, PUBLIC_CERTIFICATE_ALIAS);
            return PUBLIC_CERTIFICATE_ALIAS;
        }

        // return LATEST_TLS_CREDENTIAL_ALIAS as the last fallback alias
        logger.trace(CHOSEN_ALIAS_LOG_MSG, LATEST_TLS_CREDENTIAL_ALIAS);
        return LATEST_TLS_CREDENTIAL_ALIAS;
    }

    private X509Certificate[] convertListToArray(List<X509Certificate> list) {
        X509Certificate[] publicChain = new X509Certificate[list.size()];
        return list.toArray(publicChain);
    }
}
