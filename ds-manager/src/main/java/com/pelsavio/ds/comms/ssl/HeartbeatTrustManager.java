/*
 * Decides whether a peer certificate chain is trusted, for both client and server checks. Each
 * check builds a fresh in-memory keystore holding the cached certificates for the leaf's issuer DN
 * plus every bootstrap certificate. It then hands the chain to a PKIX trust manager built from
 * that keystore. Spectator counters track each attempt: peerAuthTotal on every keystore build,
 * peerAuthFail on each failure path, peerAuthSuccess after the delegate accepts, and
 * peerAuthNewAgent for one fixed issuer DN.
 */
package com.pelsavio.ds.comms.ssl;

import com.netflix.spectator.api.Id;
import com.netflix.spectator.api.Registry;
import com.pelsavio.ds.comms.BootstrapCredentialsException;
import com.pelsavio.ds.comms.X509Credential;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An HearbeatTrustManager is used to validate peer certificates.
 */
class HeartbeatTrustManager implements X509TrustManager {

  /**
   * Constructors.
   *
   * @param x509CredentialCache
   */
  HeartbeatTrustManager(final X509CredentialCache x509CredentialCache, Registry metricsRegistry) {
    // All four counter ids are created once here and reused on every check.
    this.x509CredentialCache = x509CredentialCache;
    this.metricsRegistry = metricsRegistry;
    this.peerAuthNewAgent = metricsRegistry.createId("dscomms.peerAuthNewAgent");
    this.peerAuthTotal = metricsRegistry.createId("dscomms.peerAuthTotal");
    this.peerAuthSuccess = metricsRegistry.createId("dscomms.peerAuthSuccess");
    this.peerAuthFail = metricsRegistry.createId("dscomms.peerAuthFail");
  }

  @Override
  public void checkClientTrusted(final X509Certificate[] chain, final String authType)
      throws CertificateException {
    
    // Only the leaf's issuer selects the tenant credentials; chain must be non-null and non-empty,
    // or this line throws before any counter moves.
    final String issuerDN = chain[0].getIssuerDN().getName();
    logger.trace("Checking client certificate trust; certIssuerDN={}", issuerDN);

    /*
     * Get a keystore that contains this certificate's tenant's credentials
     * and all the bootstrap certs.
     */
    final KeyStore keystore = initializeAndLoadKeyStore(issuerDN);

    try {
      validateCertificate(keystore, chain, authType);
    } catch (CertificateException ce) {
      // A rejection from the delegate is counted as a failure and rethrown unchanged.
      logger.error("Client certificate is not trusted", ce);
      metricsRegistry.counter(peerAuthFail).increment();
      throw ce;
    } catch (Exception e) {
      // Any other failure, such as the PKIX algorithm being unavailable, is wrapped so callers
      // only ever see CertificateException.
      logger.error("Client to check if server certificate is trusted", e);
      metricsRegistry.counter(peerAuthFail).increment();
      throw new CertificateException(e);
    }

  }


  @Override
  public void checkServerTrusted(final X509Certificate[] chain, final String authType)
      throws CertificateException {
    
    // Same flow as checkClientTrusted, differing only in the log messages.
    final String issuerDN = chain[0].getIssuerDN().getName();
    logger.trace("Checking server certificate trust; certIssuerDN={}", issuerDN);

    /*
     * Get a keystore that contains this certificate's tenant's credentials
     * and all the bootstrap certs.
     */
    final KeyStore keystore = initializeAndLoadKeyStore(issuerDN);

    try {
      validateCertificate(keystore, chain, authType);
    } catch (CertificateException ce) {
      logger.error("Server certificate is not trusted", ce);
      metricsRegistry.counter(peerAuthFail).increment();
      throw ce;
    } catch (Exception e) {
      logger.error("Failed to check if server certificate is trusted", e);
      metricsRegistry.counter(peerAuthFail).increment();
      throw new CertificateException(e);
    }
  }

  /**
   * Builds the per-check keystore. keystoreIdx is shared by both loops so aliases never collide:
   * two tenant certificates and one bootstrap certificate become dsmroot0, dsmroot1 and
   * bootstrap2.
   */
  private KeyStore initializeAndLoadKeyStore(String issuerDN) throws CertificateException {

    KeyStore keystore = null;

    int keystoreIdx = 0;

    try {
      // Counted before anything can fail, so a keystore failure counts as one total and one fail.
      metricsRegistry.counter(peerAuthTotal).increment();

      /*
       * Create an empty keystore and populate it with all the
       * credentials for the tenant who issued the certificate and "all"
       * the bootstrap certificates.
       */
      if(x509CredentialCache.isFIPS()) {
        // FIPS mode uses a BCFKS keystore from the "BC" provider; otherwise JKS.
        keystore = KeyStore.getInstance("BCFKS", BouncyCastleProvider.PROVIDER_NAME);
      } else {
        keystore = KeyStore.getInstance("JKS");
      }
      // Loading with a null stream creates an empty keystore; the password is the cache's default
      // constant.
      keystore.load(null, X509CredentialCache.DEFAULT_KEYSTORE_PASSWORD);

    } catch (Exception e) {
      logger.error("Failed to initialize java keystore");
      metricsRegistry.counter(peerAuthFail).increment();
      throw new CertificateException(e);
    }

    try {
      // Keyed by issuer DN string, the same kind of key the client key manager uses for its alias
      // lookups.
      final Set<X509Credential> tenantCredentials = x509CredentialCache.get(issuerDN);

      for (final X509Credential cred : tenantCredentials) {
        final X509Certificate cert = cred.getCertificate();
        keystore.setCertificateEntry("dsmroot" + keystoreIdx++, cert);
      }
    } catch (BootstrapCredentialsException e) {
      // No tenant credentials to load for bootstrap certificates.
    } catch (Exception e) {
      // Any other lookup failure aborts the check; it is logged at debug, unlike the other failure
      // paths.
      logger.debug("Failed to load issuer credentials in keystore");
      metricsRegistry.counter(peerAuthFail).increment();
      throw new CertificateException(e);
    }

    try {
      // Bootstrap certificates are added whether or not tenant credentials were found, so a chain
      // anchored at a bootstrap root can still validate.
      final Set<X509Certificate> bootstrapCerts = x509CredentialCache.getBootstrapCerts();

      for (final X509Certificate bootstrapCert : bootstrapCerts) {
        keystore.setCertificateEntry("bootstrap" + keystoreIdx++, bootstrapCert);
      } 
    } catch (Exception e) {
      logger.error("Failed to load bootstrap certs in to keystore");
      metricsRegistry.counter(peerAuthFail).increment();
      throw new CertificateException(e);
    }

    return keystore;
  }


  /**
   * Trusts exactly the certificates placed in keystore as anchors; path building and validity
   * checks are left to the JDK's PKIX trust manager.
   */
  private void validateCertificate(final KeyStore keystore, 
      final X509Certificate[] chain, final String authType) throws Exception {

    final String issuerDN = chain[0].getIssuerDN().getName();

    /*
     * Create a trust manager using the keystore we just created.
     */
    final TrustManagerFactory trustManagerFactory = TrustManagerFactory
        .getInstance("PKIX");
    trustManagerFactory.init(keystore);
    X509TrustManager trustManager;

    // The first trust manager returned by the PKIX factory is cast to X509TrustManager.
    trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

    if (logger.isTraceEnabled()) {
      logger.trace("Loaded trust manager; certIssuerDN={}", issuerDN);
    }

    /*
     * The trust manager implemented by keystore will do all the heavy
     * lifting (validating the certificate chain, etc). Throw an exception
     * if the trust manager doesn't trust the certificate.
     */
    trustManager.checkClientTrusted(chain, authType);
    logger.debug("Certificate is trusted; certIssuerDN={}", issuerDN);
    // Success is counted only after the delegate returns without throwing.
    metricsRegistry.counter(peerAuthSuccess).increment();

    // Exact string comparison against the issuer DN; any difference in spacing or attribute order
    // yields no match.
    if(ORG_NAME_NEW_AGENT.equals(issuerDN)) {
      metricsRegistry.counter(peerAuthNewAgent).increment();
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    // An empty array means this trust manager names no accepted issuers to the peer.
    return new X509Certificate[0];
  }

  /*
   * Instance fields.
   */

  private static Logger logger = LoggerFactory
      .getLogger(HeartbeatTrustManager.class);

  /**
   * Source of the tenant credentials, the bootstrap certificates and the FIPS flag.
   */
  private final X509CredentialCache x509CredentialCache;
  private final Registry metricsRegistry;

  private final Id peerAuthNewAgent;
  private final Id peerAuthTotal;
  private final Id peerAuthSuccess;
  private final Id peerAuthFail;

  /*
   * Static fields.
   */

  private static final String ORG_NAME_NEW_AGENT = "CN=ds_agent, O=Example Vendor";
}
