/*
 * Runs an in-process certificate authority. It keeps a self-signed CA credential, and TLS server
 * credentials signed by it, in an ICredentialService, and issues new ones when none are stored or
 * when the chosen one has entered its update window. Reads go through two caches built in the
 * constructor. getCACertificate loads through getCACredential. getTLSCredential loads through
 * getTlsCredentials, which filters the stored TLS credentials by issuer DN. Both caches are built
 * with a 24-hour eviction time, using a ticker taken from the injected clock. Each generation
 * method reads its parameters from ICAConfigProvider on every call, so a config change affects the
 * next certificate issued.
 */
package com.pelsavio.ds.certs;

import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;
import com.netflix.spectator.api.Registry;
import com.pelsavio.ds.comms.metrics.CacheMetrics;
import com.pelsavio.ds.comms.CacheLoaderException;
import com.pelsavio.ds.comms.CacheLoaderFunction;
import com.pelsavio.ds.comms.GenericCommsCache;
import com.pelsavio.ds.comms.ICredentialService;
import com.pelsavio.ds.comms.X509CertificateRetrievalFailureException;
import com.pelsavio.ds.comms.X509Credential;
import com.pelsavio.ds.comms.X509CredentialRetrievalFailureException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509ExtensionUtils;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DS Manager Certificate Authority
 *
 */
public final class CertificateAuthority {
    /**
     * One shared generator for all instances, used only to draw certificate serial numbers.
     */
    private static final SecureRandom secureRandom = new SecureRandom();
    /**
     * Together with EVICTION_UNIT this is the eviction time passed to both caches: 24 hours.
     */
    private static final long EVICTION_TIME = 24; // hours
    private static final TimeUnit EVICTION_UNIT = TimeUnit.HOURS;
    /**
     * The TLS cache is keyed by issuer DN, so this limits how many distinct issuer DNs it holds at
     * once; the CA cache gets a size of 1.
     */
    private static final int TLS_CRED_CACHE_SIZE = 10;
    /**
     * The latest-CA cache holds a single entry, and its loader ignores the key, so any constant
     * key works as long as every lookup uses the same one.
     */
    private static final String UNUSED_CACHE_KEY = "unused";

    /**
     * Every generated CA subject is this prefix, a space and the epoch millisecond of generation,
     * so isIssuedByCA can recognise any generation by a prefix test.
     */
    static final String CA_ISSUER_DN_PREFIX = "CN=Deep Security Manager Certificate Authority";

    /**
     * Collects the collaborators before construction. Each setter rejects null at once with
     * IllegalArgumentException, and build checks again so that a setter never called is also
     * caught.
     */
    public static class Builder {
        private ICAConfigProvider configProvider;
        private ICredentialService credService;
        private IKeyPairProvider keyPairProvider;
        private Registry registry;
        private Clock clock;

        public Builder setRegistry(Registry registry) {
            Preconditions.checkArgument(registry != null);
            this.registry = registry;
            return this;
        }

        public Builder setCredService(ICredentialService credService) {
            Preconditions.checkArgument(credService != null);
            this.credService = credService;
            return this;
        }

        public Builder setConfigProvider(ICAConfigProvider configProvider) {
            Preconditions.checkArgument(configProvider != null);
            this.configProvider = configProvider;
            return this;
        }

        public Builder setKeyPairProvider(IKeyPairProvider keyPairProvider) {
            Preconditions.checkArgument(keyPairProvider != null);
            this.keyPairProvider = keyPairProvider;
            return this;
        }

        public Builder setClock(Clock clock) {
            Preconditions.checkArgument(clock != null);
            this.clock = clock;
            return this;
        }

        /**
         * Registry, config provider, credential service and key pair provider are required. The
         * clock is optional.
         */
        public CertificateAuthority build() throws GeneralSecurityException {
            Preconditions.checkArgument(this.registry != null);
            Preconditions.checkArgument(this.configProvider != null);
            Preconditions.checkArgument(this.credService != null);
            Preconditions.checkArgument(this.keyPairProvider != null);

            // Without an injected clock, validity dates and cache timing use the system UTC clock.
            if (this.clock == null) {
                this.clock = Clock.systemUTC();
            }

            // Construction only creates extension utilities and caches, so no CA is generated
            // here. A GeneralSecurityException is logged and rethrown unchanged.
            try {
                return new CertificateAuthority(this.credService, this.configProvider,
                        this.keyPairProvider, this.clock, this.registry);
            } catch (GeneralSecurityException e) {
                logger.error("Failed to build CA", e);
                throw e;
            }
        }
    }

    private final ICredentialService credService;
    private final ICAConfigProvider configProvider;
    private final IKeyPairProvider keyPairProvider;
    private final Registry registry;
    /**
     * Builds the authority and subject key identifier extensions from public keys in both
     * generators.
     */
    private final X509ExtensionUtils x509ExtUtils;
    private final Clock clock;
    /**
     * Maps an issuer DN string to that CA's currently valid TLS credentials, with the list's first
     * entry being the one handed out.
     */
    private final GenericCommsCache<String, List<X509Credential>> tlsCredsCache;
    /**
     * Holds the CA certificate that getCACredential chose or created, under the single
     * UNUSED_CACHE_KEY.
     */
    private final GenericCommsCache<String, X509Certificate> latestCACache;

    /**
     * Constructor
     *
     * @param credService inject the credential service implementation
     * @param configProvider inject the configuration provider
     * @param registry monitoring metrics
     * @param keyPairProvider inject the keypair provider implementation
     * @param clock inject the clock
     * @throws GeneralSecurityException if any security operations fail.
     */
    private CertificateAuthority(ICredentialService credService, ICAConfigProvider configProvider,
            IKeyPairProvider keyPairProvider, Clock clock, Registry registry) throws GeneralSecurityException {
        this.credService = credService;
        this.configProvider = configProvider;
        this.keyPairProvider = keyPairProvider;
        this.clock = clock;
        this.registry = registry;
        this.x509ExtUtils = new JcaX509ExtensionUtils();

        // The two metric prefixes keep hit and miss figures for the caches apart in the registry.
        CacheMetrics tlsCredsCacheMetrics = new CacheMetrics(this.registry, "dscomms.tlsCredCache.");
        CacheMetrics caCredsCacheMetrics = new CacheMetrics(this.registry, "dscomms.latestCACache.");

        // Loads the TLS credential list for one issuer DN. It then checks again that every
        // credential's issuer equals that DN. A mismatch throws IllegalStateException, which is
        // caught below, so no list with a foreign issuer is cached.
        CacheLoaderFunction<String, List<X509Credential>> tlsCredsLoaderFunc = (issuerDN) -> {
            try {
                logger.trace("Load TLS credential for caching; issuerDN={}", issuerDN);
                List<X509Credential> creds = getTlsCredentials(issuerDN);
                X500Name x500IssuerDN = new X500Name(issuerDN);
                creds.forEach((cred) -> {
                    Preconditions.checkState(isIssuedByCADN(cred, x500IssuerDN), "CADN mismatch");
                });
                return creds;
            } catch (Exception e) {
                logger.error("Failed to TLS crededentials", e);
                throw new CacheLoaderException(e);
            }
        };

        // Calling getCACredential can itself generate and store a new CA and TLS credential, so a
        // cache miss here may change what the credential service holds.
        CacheLoaderFunction<String, X509Certificate> latestCALoaderFunc = (notUsedKey) -> {
            try {
                logger.trace("Load latest CA certificate for caching");
                return getCACredential().getCertificate();
            } catch (GeneralSecurityException e) {
                throw new CacheLoaderException(e);
            }
        };

        // Both caches share this ticker, so their expiry is measured against the injected clock
        // rather than against system time.
        Ticker ticker = CertificateAuthorityUtil.toTicker(clock);

        // The caches are created last because the loader lambdas call instance methods that need
        // the fields assigned above.
        this.tlsCredsCache = new GenericCommsCache<>(tlsCredsLoaderFunc, ticker, tlsCredsCacheMetrics,
                EVICTION_TIME, EVICTION_UNIT, TLS_CRED_CACHE_SIZE);

        this.latestCACache = new GenericCommsCache<>(latestCALoaderFunc, ticker, caCredsCacheMetrics,
                EVICTION_TIME, EVICTION_UNIT, 1);
    }

    /**
     * Returns the cached CA certificate, loading it through getCACredential on a miss.
     */
    public X509Certificate getCACertificate() throws X509CertificateRetrievalFailureException {
        logger.trace("Get latest CA certificate");
        try {
            return this.latestCACache.get(UNUSED_CACHE_KEY);
        } catch (Exception e) {
            logger.error("Failed to get CA certificate", e);
            // When the caught exception has a cause, that cause is wrapped instead, so the
            // loader's wrapper is peeled off one level.
            if (e.getCause() != null) {
                throw new X509CertificateRetrievalFailureException(e.getCause());
            }
            throw new X509CertificateRetrievalFailureException(e);
        }
    }

    /**
     * Uses the current CA's subject DN as the issuer key. A newly generated CA therefore leads to
     * a new cache key and a fresh load for that issuer.
     */
    public X509Credential getTLSCredential() throws X509CertificateRetrievalFailureException, X509CredentialRetrievalFailureException {
        logger.trace("Get latest TLS credential");
        X509Certificate caCert = getCACertificate();
        // A self-signed CA has issuer equal to subject, so its subject DN is the issuer DN that
        // its TLS certificates carry.
        return getTLSCredential(caCert.getSubjectDN().toString());
    }

    /**
     * Returns the first credential of the cached list for this issuer. An empty list makes get(0)
     * throw, and the catch turns that into X509CredentialRetrievalFailureException, just like a
     * loader failure.
     */
    public X509Credential getTLSCredential(String issuerDN) throws X509CredentialRetrievalFailureException {
        Preconditions.checkArgument(issuerDN != null, "issuerDN cannot be null");
        logger.trace("Get TLS credential; issuerDN={}", issuerDN);

        try {
            List<X509Credential> tlsCreds = this.tlsCredsCache.get(issuerDN);

            return tlsCreds.get(0);
        } catch (Exception e) {
            logger.warn("Failed to get TLS credential; issuerDN={}", issuerDN, e);
            // As in getCACertificate, one level of cause is unwrapped when present.
            if (e.getCause() != null) {
                throw new X509CredentialRetrievalFailureException(e.getCause());
            } else {
                throw new X509CredentialRetrievalFailureException(e);
            }
        }
    }

    /**
     * Compares the principal's string form with the fixed prefix. For example, a CA generated at
     * epoch millisecond 5000 has the prefix, a space and 5000 as its DN, and it matches. No
     * signature or key is checked.
     */
    public boolean isIssuedByCA(Principal principal) {
        Preconditions.checkArgument(principal != null);
        return principal.toString().startsWith(CA_ISSUER_DN_PREFIX);
    }

    /**
     * Generate a new CA certificate
     *
     * @return the newly generated CA certificate
     * @throws GeneralSecurityException if
     *             <ol>
     *             <li>certificate cannot be signed correctly</li>
     *             <li>unable to communicate with the credential store</li>
     *             <li>there are algorithm issues</li>
     *             </ol>
     */
    public X509Certificate forceGenerateNewCACertificate() throws GeneralSecurityException {
        // Always issues and stores a new CA together with a matching TLS credential, whatever
        // state the current CA is in. The caches are not touched.
        return generateCaAndTlsCreds().getCertificate();
    }

    /**
     * Get latest CA credential.
     *
     * <p>If there is no latest CA credential, then a new CA credential
     * will be issued.
     *
     * <p>If the latest CA credential needs to be updated, then a new CA
     * credential is issued. However, it is the caller's responsibility to
     * update the cache if necessary.
     *
     * @return the latest CA credential
     * @throws GeneralSecurityException if there is an error within the cred service
     */
    X509Credential getCACredential() throws GeneralSecurityException {
        // Picks the minimum of all stored CA credentials under ORDER_BY_NOT_AFTER. A null or empty
        // set, or a pick inside its update window, leads to a new CA and TLS pair being generated
        // and stored.
        logger.trace("Get latest CA credentials");
        try {
            Set<X509Credential> caCreds = this.credService.getAllCACredentials();
            // A null set from the credential service is treated like an empty one.
            Optional<X509Credential> latestCACred = caCreds != null ? caCreds.stream().min(X509Credential.ORDER_BY_NOT_AFTER) : Optional.empty();

            if (!latestCACred.isPresent()) {
                logger.trace("No latest CA credential");
                return generateCaAndTlsCreds();
            } else {
                logger.trace("Check if latest CA credential requires update");
                if (isRequireCACertUpdate(latestCACred.get())) {
                    return generateCaAndTlsCreds();
                }
                return latestCACred.get();
            }
        } catch (Exception e) {
            logger.error("Failed to get latest CA credential", e);
            throw new GeneralSecurityException(e);
        }
    }

    /**
     * Returns the valid TLS credentials issued by issuerDN, ordered by ORDER_BY_NOT_AFTER. A newly
     * issued one is placed at the front when the first one needs renewal.
     */
    List<X509Credential> getTlsCredentials(String issuerDN) throws GeneralSecurityException {
        logger.trace("Get TLS credentials; issuerDN={}", issuerDN);
        try {
            // Parsed before any lookup, so a malformed DN fails straight away and is wrapped by
            // the catch below.
            X500Name x500IssuerDN = new X500Name(issuerDN);
            Set<X509Credential> tlsCreds = this.credService.getAllTlsServerCredentials();

            // With no TLS credentials stored at all, a new one is issued through the DN overload.
            // That overload returns null when the current CA's DN differs from the one requested,
            // and this method then returns an empty list.
            if (tlsCreds == null || tlsCreds.isEmpty()) {
                logger.trace("No TLS server credentials available; issuerDN={}", issuerDN);

                // attempt again now that the CA might have been updated
                X509Credential tlsCred = generateTLSServerCredential(x500IssuerDN);

                if (tlsCred == null) {
                    // in this case, the CA wasn't updated in which case there was really no creds
                    return Collections.emptyList();
                }

                logger.warn("Latest CA had not generated a TLS server cred but a new one was generated");
                // The list returned here is fixed-size, and it skips the issuer filter and
                // validity filter applied below.
                return Arrays.asList(tlsCred);
            }

            logger.trace("Filter TLS server credentials by issuerDN={}", issuerDN);
            // Keeps only credentials whose encoded issuer equals the requested DN. Ones that
            // cannot be parsed count as non-matching.
            Set<X509Credential> tlsCredsByCA = tlsCreds.stream()
                    .filter((cred) -> isIssuedByCADN(cred, x500IssuerDN))
                    .collect(Collectors.toSet());

            logger.trace("TLS server credentials available; issuerDN={}, total={}, byIssuerDN={}",
                    issuerDN, tlsCreds.size(), tlsCredsByCA.size());

            List<X509Credential> tlsCredsByCAList = new ArrayList<>(tlsCredsByCA);
            // If other CAs have credentials but none are from this issuer, an
            // IllegalStateException is thrown and ends up wrapped as GeneralSecurityException.
            Preconditions.checkState(!tlsCredsByCAList.isEmpty(), "No TLS credentials found for " + issuerDN);
            Collections.sort(tlsCredsByCAList, X509Credential.ORDER_BY_NOT_AFTER);

            X509Credential tlsServerCred = tlsCredsByCAList.get(0); // get latest
            // When the first credential is inside its update window, a replacement is issued. It
            // is stored and also put at the front, so getTLSCredential returns it at once even
            // though the older one stays in the list.
            if (isRequireTLSServerCertUpdate(tlsServerCred)) {
                logger.trace("Latest TLS server cred requires update; issuerDN={}, serialNum={}",
                        tlsServerCred.getCertificate().getSubjectDN(),
                        tlsServerCred.getCertificate().getSerialNumber());

                X509Credential tlsCred = generateTLSServerCredential(x500IssuerDN);
                if (tlsCred != null) {
                    logger.trace("TLS server cred updated, issuerDN={}, newSubjectDN={}",
                            issuerDN, tlsCred.getCertificate().getSubjectDN());
                    tlsCredsByCAList.add(0, tlsCred);
                } else {
                    // Reached when getCACredential rolled to a CA with a different DN during the
                    // renewal. The old list is kept and no new credential is added for this
                    // issuer.
                    logger.warn("TLS server cred not updated as there was a CA update");
                }
            }

            // The validity check runs last, so credentials that are expired, or not yet valid, are
            // dropped after any renewal. This can leave the list empty.
            List<X509Credential> validTlsCreds = tlsCredsByCAList.stream()
                    .filter(CertificateAuthorityUtil::checkValidity)
                    .collect(Collectors.toList());

            return validTlsCreds;
        } catch (Exception e) {
            logger.error("Failed to get TLS credentials", e);
            throw new GeneralSecurityException(e);
        }
    }

    /**
     * The update window is the configured number of months before notAfter, measured with the
     * injected clock.
     */
    private boolean isRequireTLSServerCertUpdate(X509Credential tlsServerCred) {
        return CertificateAuthorityUtil.isCertInUpdate(
                tlsServerCred.getCertificate(), this.configProvider.getTlsServerCertUpdateMonthsBeforeExpiry(),
                this.clock);
    }

    /**
     * Same test as for TLS certificates, using the CA update-months setting.
     */
    private boolean isRequireCACertUpdate(X509Credential caCred) {
        return CertificateAuthorityUtil.isCertInUpdate(caCred.getCertificate(),
                this.configProvider.getCACertUpdateMonthsBeforeExpiry(), this.clock);
    }

    /**
     * Generates a CA, stores it, and signs a TLS credential with the stored copy. Stores that TLS
     * credential and returns the stored CA.
     */
    private X509Credential generateCaAndTlsCreds() throws GeneralSecurityException {
        X509Credential caCred = generateSelfSignedCA();

        // The credential service's return value replaces the local credential, so later steps use
        // whatever the store hands back. A null return fails the check below before any TLS
        // certificate is issued.
        caCred = this.credService.storeCACredential(caCred);
        Preconditions.checkState(caCred != null, "Cred service failed to store CA credential");
        logger.trace("Stored CA credential, subjectDN={}", caCred.getCertificate().getSubjectDN());

        // The CA is already stored at this point. If TLS issuance or storage fails, the new CA
        // stays stored without a TLS credential, and getTlsCredentials covers that case with its
        // empty-set branch.
        X509Credential tlsCred = generateTLSServerCredential(caCred);
        tlsCred = this.credService.storeTLSServerCredential(tlsCred);

        Preconditions.checkState(tlsCred != null, "Cred service failed to store TLS credential");
        logger.trace("Stored TLS credential, issuerDN={}, subjectDN={}",
                tlsCred.getCertificate().getIssuerDN(),
                tlsCred.getCertificate().getSubjectDN());

        return caCred;
    }

    /**
     * Issues a TLS credential only when the current CA's encoded issuer equals the requested DN.
     * Otherwise it returns null. Calling getCACredential here may itself generate a new CA.
     */
    private X509Credential generateTLSServerCredential(X500Name issuerDN) throws GeneralSecurityException {
        X509Credential caCred = getCACredential();
        if (!isIssuedByCADN(caCred, issuerDN)) {
            logger.warn("Latest CADN != requestedIssuerDN, no TLS cred generated; caDN={}, requested={}",
                    caCred.getCertificate().getSubjectDN(), issuerDN);
            return null;
        }

        X509Credential tlsCred = generateTLSServerCredential(caCred);
        tlsCred = this.credService.storeTLSServerCredential(tlsCred);

        Preconditions.checkState(tlsCred != null, "Cred service failed to store TLS credential");
        logger.trace("Stored TLS server credentials; requestedIssuerDN={}, actualIssuerDN={}",
                issuerDN, tlsCred.getCertificate().getIssuerDN());

        return tlsCred;
    }

    /**
     * Builds and signs a TLS server certificate with the given CA's private key. It does not store
     * the result.
     */
    private X509Credential generateTLSServerCredential(X509Credential caCred) throws GeneralSecurityException {
        logger.info("Issue TLS server certificate");

        int subValidityYears = this.configProvider.getTlsServerCertValidityYears();
        int skewBackHours = this.configProvider.getSkewBackHours();
        String sigAlgorithm = this.configProvider.getSignatureAlgorithm();
        String subjectDN = this.configProvider.getTlsServerCertSubjectDN();
        String keyType = this.configProvider.getTLSServerKeyType();
        int keyLength = this.configProvider.getTLSServerKeyLength();
        int updateMonths = this.configProvider.getTlsServerCertUpdateMonthsBeforeExpiry();

        Preconditions.checkArgument(subValidityYears > 0);
        // The update window must be shorter than the validity: with 2 validity years, updateMonths
        // must be from 1 to 23.
        Preconditions.checkArgument(updateMonths < subValidityYears * 12, "Cert update period > validity");
        Preconditions.checkArgument(updateMonths > 0);
        Preconditions.checkArgument(skewBackHours >= 0);
        Preconditions.checkArgument((sigAlgorithm != null) && !sigAlgorithm.isEmpty());
        Preconditions.checkArgument((subjectDN != null) && !subjectDN.isEmpty());
        Preconditions.checkArgument((keyType != null) && !keyType.isEmpty());
        Preconditions.checkArgument(keyLength > 0);

        Instant now = this.clock.instant();
        // Each factor is multiplied with a long, so there is no int overflow: 2 hours gives
        // 7,200,000 ms, and 2 years gives 2 × 365 days = 63,072,000,000 ms, with leap days
        // ignored.
        long skewBackMillis = skewBackHours * 1000L * 60 * 60;
        long validityMillis = subValidityYears * 1000L * 60 * 60 * 24 * 365;

        // validFrom is moved back by the skew hours so that peers whose clocks run behind still
        // accept the certificate. validTo counts the full validity from that earlier start.
        Date validFrom = new Date(now.toEpochMilli() - skewBackMillis);
        Date validTo = new Date(validFrom.getTime() + validityMillis);

        X509Certificate caCert = caCred.getCertificate();

        // A TLS certificate never outlives its CA. For example, with a CA ending in one year and a
        // TLS validity of 2 years, validTo is cut to the CA's notAfter.
        if (validTo.after(caCert.getNotAfter())) {
            logger.debug("CA certificate will expire before subject certificate; will issue TLS server cert only upto CA notAfter date");
            validTo = caCert.getNotAfter();
        }

        KeyPair subKeyPair = this.keyPairProvider.getKeyPair(keyType, keyLength);
        BigInteger serialNumber = getRandomSerialNumber();

        try {
            AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find(sigAlgorithm);
            AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);
            AsymmetricKeyParameter caKeyParam = PrivateKeyFactory.createKey(caCred.getPrivateKey().getEncoded());
            // The BouncyCastle RSA signer builder is used, so the CA private key must be an RSA
            // key for build to succeed.
            ContentSigner caContentSigner = new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(caKeyParam);
            SubjectPublicKeyInfo caPublicKeyInfo = SubjectPublicKeyInfo.getInstance(caCert.getPublicKey().getEncoded());

            X500Name subDN = new X500Name(subjectDN);
            // Uses the CA certificate's issuer DN as this certificate's issuer. For the
            // self-signed CAs generated here, that equals the CA subject.
            X500Name issuerDN = new X500Name(caCert.getIssuerDN().toString());

            SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(subKeyPair.getPublic().getEncoded());
            X509v3CertificateBuilder certBuilder = new X509v3CertificateBuilder(issuerDN, serialNumber,
                    validFrom, validTo, subDN, subjectPublicKeyInfo);

            // add extensions
            certBuilder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.digitalSignature));
            certBuilder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
            // The authority key identifier comes from the CA's public key, and the subject key
            // identifier from the new key pair.
            certBuilder.addExtension(Extension.authorityKeyIdentifier, false, x509ExtUtils.createAuthorityKeyIdentifier(caPublicKeyInfo));
            certBuilder.addExtension(Extension.subjectKeyIdentifier, false, x509ExtUtils.createSubjectKeyIdentifier(subjectPublicKeyInfo));

            X509CertificateHolder certHolder = certBuilder.build(caContentSigner);
            // Re-parses the BouncyCastle holder into a standard JCA X509Certificate, which is the
            // type X509Credential takes.
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certHolder.getEncoded()));

            // Throws if the signature does not check out against the CA public key, so nothing is
            // counted or returned for a bad certificate.
            cert.verify(caCred.getCertificate().getPublicKey());

            this.registry.counter("dscomms.dsmca.issue").increment();
            logger.info("Issued TLS server certificate; subjectDN={}, issuerDN={}, serialNumber={}",
                cert.getSubjectDN(), cert.getIssuerDN(), cert.getSerialNumber());

            return new X509Credential(subKeyPair.getPrivate(), cert);
        } catch (OperatorCreationException | IOException e) {
            logger.error("Failed to generate TLS server certificate", e);
            throw new GeneralSecurityException(e);
        }
    }

    /**
     * Generates a new key pair and a certificate whose subject and issuer are the same
     * time-stamped DN, signed by its own private key. It does not store the result.
     */
    private X509Credential generateSelfSignedCA() throws GeneralSecurityException {
        logger.info("Issue self-signed CA certificate");

        int skewBackHours = this.configProvider.getSkewBackHours();
        int caValidityYears = this.configProvider.getCACertValidityYears();
        String sigAlgorithm = this.configProvider.getSignatureAlgorithm();
        String keyType = this.configProvider.getCAKeyType();
        int keyLength = this.configProvider.getCAKeyLength();
        int updateMonths = this.configProvider.getCACertUpdateMonthsBeforeExpiry();

        // Same parameter rules as for TLS certificates, except that no subject DN is read, because
        // the CA DN is built from the fixed prefix.
        Preconditions.checkArgument(caValidityYears > 0);
        Preconditions.checkArgument(updateMonths < caValidityYears * 12, "Cert update period > validity");
        Preconditions.checkArgument(updateMonths > 0);
        Preconditions.checkArgument(skewBackHours >= 0);
        Preconditions.checkArgument((sigAlgorithm != null) && !sigAlgorithm.isEmpty());
        Preconditions.checkArgument((keyType != null) && !keyType.isEmpty());
        Preconditions.checkArgument(keyLength > 0);

        Instant now = this.clock.instant();

        long skewBackMillis = skewBackHours * 1000L * 60 * 60;
        long validityMillis = caValidityYears * 1000L * 60 * 60 * 24 * 365;

        Date validFrom = new Date(now.toEpochMilli() - skewBackMillis);
        Date validTo = new Date(validFrom.getTime() + validityMillis);
        // The DN is made unique per generation by adding the epoch millisecond. Issuer filtering
        // tells CA generations apart by this suffix.
        X500Name caIssuerDN = new X500Name(CA_ISSUER_DN_PREFIX + " " + now.toEpochMilli());
        BigInteger serialNumber = getRandomSerialNumber();

        try {
            KeyPair caKeyPair = this.keyPairProvider.getKeyPair(keyType, keyLength);
            AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find(sigAlgorithm);
            AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);
            AsymmetricKeyParameter caKeyParam = PrivateKeyFactory.createKey(caKeyPair.getPrivate().getEncoded());
            ContentSigner caContentSigner = new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(caKeyParam);
            SubjectPublicKeyInfo caPublicKeyInfo = SubjectPublicKeyInfo.getInstance(caKeyPair.getPublic().getEncoded());
            X509v3CertificateBuilder certBuilder = new X509v3CertificateBuilder(caIssuerDN, serialNumber,
                    validFrom, validTo, caIssuerDN, caPublicKeyInfo);

            // add extensions
            certBuilder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.digitalSignature));
            certBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            // Both key identifiers are derived from the same CA public key, as is usual for a
            // self-signed root.
            certBuilder.addExtension(Extension.authorityKeyIdentifier, false, x509ExtUtils.createAuthorityKeyIdentifier(caPublicKeyInfo));
            certBuilder.addExtension(Extension.subjectKeyIdentifier, false, x509ExtUtils.createSubjectKeyIdentifier(caPublicKeyInfo));
            X509CertificateHolder certHolder = certBuilder.build(caContentSigner);
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certHolder.getEncoded()));

            // Checks the self-signature with the new public key before the credential is counted
            // and returned.
            cert.verify(caKeyPair.getPublic());

            this.registry.counter("dscomms.dsmca.generate").increment();
            logger.info("Generated self-signed CA certificate; subjectDN={}, serialNumber={}",
                    cert.getSubjectDN(), cert.getSerialNumber());

            return new X509Credential(caKeyPair.getPrivate(), cert);
        } catch (OperatorCreationException | IOException e) {
            logger.error("Failed to generate self-signed CA certificate", e);
            throw new GeneralSecurityException(e);
        }
    }

    /**
     * Gives a non-negative value of up to 160 bits, drawn uniformly from 0 to 2^160 − 1.
     */
    private BigInteger getRandomSerialNumber() {
        return new BigInteger(160, CertificateAuthority.secureRandom);
    }

    /**
     * Compares the certificate's issuer, re-read from its DER encoding, with the expected X500Name
     * by structural equality rather than by string form. A parse or encoding failure gives false
     * instead of an exception.
     */
    private boolean isIssuedByCADN(X509Credential cred, X500Name issuerDN) {
        try {
            logger.trace("Check if cert is issued by CA; caDN={}, issuerDN={}, subjectDN={}, serialNum={}",
                    issuerDN, cred.getCertificate().getIssuerDN(),
                    cred.getCertificate().getSubjectDN(),
                    cred.getCertificate().getSerialNumber());

            long startTime = System.currentTimeMillis();
            X509CertificateHolder certHolder = new X509CertificateHolder(cred.getCertificate().getEncoded());
            boolean isMatch = certHolder.getIssuer().equals(issuerDN);

            // Records how long each DN comparison takes. Parsing the encoding is repeated on every
            // call, both in the loader and in the filter.
            this.registry.timer("dscomms.dsmca.tlsCredMatchDNTime")
                    .record(System.currentTimeMillis() - startTime, TimeUnit.MILLISECONDS);

            if (isMatch) {
                logger.trace("TLS server cert issuer DN match; issuerDN={}, subjectDN={}, serialNum={}, notBefore={}, notAfter={}",
                        issuerDN,
                        cred.getCertificate().getSubjectDN(),
                        cred.getCertificate().getSerialNumber(),
                        cred.getCertificate().getNotBefore(),
                        cred.getCertificate().getNotAfter());
            }

            return isMatch;
        } catch (Exception e) {
            logger.warn("Failed to parse cert", e);
            return false;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(CertificateAuthority.class);
}
