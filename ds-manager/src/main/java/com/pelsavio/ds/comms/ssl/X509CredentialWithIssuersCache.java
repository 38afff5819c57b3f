/*
 * Turns a user-configured PEM chain into a TLS credential (private key plus leaf certificate) and
 * the issuer certificates that follow it, and memoizes that result for 24 hours. Both public
 * getters read the same memoized value and each bumps its own counter, while parse runs only when
 * the memo is empty or expired, so the credential service is asked for the chain at most once per
 * period.
 */
package com.pelsavio.ds.comms.ssl;

import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;
import com.netflix.spectator.api.Registry;
import com.pelsavio.ds.certs.CertificateAuthorityUtil;
import com.pelsavio.ds.comms.ICredentialService;
import com.pelsavio.ds.comms.X509Credential;

import java.security.cert.X509Certificate;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class X509CredentialWithIssuersCache {
    private final Supplier<X509CredentialWithIssuers> pemChainSupplier;
    private final Registry metricsRegistry;
    
    /**
     * Both fields are null when no chain is configured; otherwise the credential is set and the
     * issuer list holds zero or more certificates.
     */
    private static final class X509CredentialWithIssuers {
        private final X509Credential x509Credential;
        private final List<X509Certificate> x509CredentialIssuers;
        
        private X509CredentialWithIssuers(X509Credential x509Credential, List<X509Certificate> x509CredentialIssuers) {
            this.x509Credential = x509Credential;
            this.x509CredentialIssuers = x509CredentialIssuers;
        }
    }
    private static final long EXPIRATION_TIME = 24;
    private static final TimeUnit EXPIRATION_UNIT = TimeUnit.HOURS;
    private static final int CERTIFICATE_EXPIRY_WARNING_THRESHOLD_MONTHS = 1;
    
    private static final Logger logger = LoggerFactory.getLogger(X509CredentialWithIssuersCache.class);
    
    public X509CredentialWithIssuersCache(ICredentialService credentialService, Registry metricsRegistry) {
        // After the 24-hour window the next get() fetches and parses the chain again, so a changed
        // configuration takes effect only then.
        this.pemChainSupplier = Suppliers.memoizeWithExpiration(
            () -> parse(credentialService.getUserConfiguredPEMChain()),
            EXPIRATION_TIME,
            EXPIRATION_UNIT
        );
        this.metricsRegistry = metricsRegistry;
    }
    
    /**
     * Returns the first credential in the certificate chain and its private key for use in the TLS client and server key manager.
     */
    public X509Credential getX509Credential() {
        metricsRegistry.counter("dscomms.x509CredentialCacheWithIssuers.credentialRetrieval").increment();
        logger.trace("Retrieving X509 Credential");
        // Returns null when the configured chain is empty.
        return pemChainSupplier.get().x509Credential;
    }
    
    /**
     * Returns the (0 or more) CA certificates in the certificate chain after the first credential
     * for submission in a list of acceptable certificate issuers as part of the TLS client and server key manager
     */
    public List<X509Certificate> getX509CredentialIssuers() {
        metricsRegistry.counter("dscomms.x509CredentialCacheWithIssuers.issuersRetrieval").increment();
        logger.trace("Retrieving list of X509 Credential issuers");
        List<X509Certificate> issuers = pemChainSupplier.get().x509CredentialIssuers;
        // A copy is handed out so callers cannot alter the cached list; null passes through
        // unchanged when no chain is configured.
        return issuers != null ? new ArrayList<>(issuers) : null;
    }
    
    
    private X509CredentialWithIssuers parse(String pemEncodedChain) {
        
        Preconditions.checkArgument(pemEncodedChain != null);
        
        metricsRegistry.counter("dscomms.x509CredentialCacheWithIssuers.pemParsed").increment();
        logger.trace("Extracting X509 Credential and issuers from PEM chain");
        
        // empty content is valid "as no custom certs chain is defined"
        if (pemEncodedChain.isEmpty()) {
            // An empty chain yields a holder with both parts null rather than an error.
            return new X509CredentialWithIssuers(null, null);
        }
        
        try {
            // remove(0) splits off the leaf for the credential, leaving only the issuers in chain
            // order.
            List<X509Certificate> certificates = CryptoUtil.getCertificateChainFromPEMChain(pemEncodedChain);
            X509Credential x509Credential = new X509Credential(
                CryptoUtil.getPrivateKeyFromPEMChain(pemEncodedChain),
                certificates.remove(0)
            );
            // The near-expiry check only logs a warning; the credential is still used.
            if (CertificateAuthorityUtil.isCertInUpdate(x509Credential.getCertificate(), CERTIFICATE_EXPIRY_WARNING_THRESHOLD_MONTHS, Clock.systemUTC())) {
                logger.warn("Certificate used for TLS with agents will expire in less than {} month", CERTIFICATE_EXPIRY_WARNING_THRESHOLD_MONTHS);
            }
            if (!certificates.isEmpty()) {
              // Each certificate must be signed by the next one, e.g. for leaf, A, B: leaf is
              // verified with A's key, then A with B's key; the last certificate's own signature
              // is not checked.
              x509Credential.getCertificate().verify(certificates.get(0).getPublicKey());
              for (int i = 0; i < certificates.size()-1; i++) {
                certificates.get(i).verify(certificates.get(i+1).getPublicKey());
              }
            }
            return new X509CredentialWithIssuers(x509Credential, certificates);
        } catch (Exception e) {
            // Any parse or signature failure surfaces as an unchecked exception from the supplier,
            // so both getters can throw it.
            throw new IllegalStateException(e);
        }
    }
    
}
