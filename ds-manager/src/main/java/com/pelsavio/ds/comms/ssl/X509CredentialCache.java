package com.pelsavio.ds.comms.ssl;

import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;
import com.google.common.util.concurrent.SettableFuture;
import com.netflix.spectator.api.Id;
import com.netflix.spectator.api.Registry;
import com.pelsavio.ds.comms.metrics.CacheMetrics;
import com.pelsavio.ds.certs.CertificateAuthority;
import com.pelsavio.ds.certs.CertificateAuthorityUtil;
import com.pelsavio.ds.comms.BootstrapCredentialsException;
import com.pelsavio.ds.comms.CacheLoaderException;
import com.pelsavio.ds.comms.CacheLoaderFunction;
import com.pelsavio.ds.comms.GenericCommsCache;
import com.pelsavio.ds.comms.ICredentialService;
import com.pelsavio.ds.comms.NoValidX509CredentialFoundException;
import com.pelsavio.ds.comms.X509Credential;
import com.pelsavio.ds.comms.X509CredentialNotFoundException;
import com.pelsavio.ds.comms.X509CredentialRetrievalFailureException;

import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class X509CredentialCache {
    
    /**
     * Builder for {@link X509CredentialCache}
     *
     */
    public static class Builder {
        
        /**
         * Default constructor for Builder.
         */
        public Builder() {}
        
        /**
         * Sets the credentialService.
         *
         * @param credentialService credential services 
         * @return Builder pattern
         */
        public Builder setCredentialService(ICredentialService credentialService) {
            Preconditions.checkArgument(credentialService != null);
            this.credentialService = credentialService;
            return this;
        }
        
        /**
         * Set the metrics registry.
         *
         * @param metricsRegistry Metric registry
         * @return Builder pattern
         */
        public Builder setMetricsRegistry(Registry metricsRegistry) {
            Preconditions.checkArgument(metricsRegistry != null);
            this.metricsRegistry = metricsRegistry;
            return this;
        }
        
        /**
         * Set the TLS protocol.
         *
         * @param tlsProtocol see SSLContext.getInstance
         * @return Builder pattern
         */
        public Builder setTlsProtocol(String tlsProtocol) {
            Preconditions.checkArgument(tlsProtocol != null);
            this.tlsProtocol = tlsProtocol;
            return this;
        }
        
        /**
         * Set certificate authority service.
         *
         * @param certificateAuthority certificate authority service
         * @return Builder pattern
         */
        public Builder setCertificateAuthority(CertificateAuthority certificateAuthority) {
            Preconditions.checkArgument(certificateAuthority != null);
            this.certificateAuthority = certificateAuthority;
            return this;
        }
        
        /**
         * Sets FIPS compliance.
         *
         * @param isFips compliant or not
         * @return Builder pattern
         */
        public Builder setIsFips(boolean isFips) {
            this.isFips = isFips;
            return this;
        }
        
        /**
         * The default is the system ticker. Replacing it changes only how the bootstrap cache
         * measures time.
         */
        protected Builder setTicker(Ticker ticker) {
            Preconditions.checkArgument(ticker != null);
            this.ticker = ticker;
            return this;
        }
        
        /**
         * Generate X509CredentialCache.
         * @return X509CredentialCache
         */
        public X509CredentialCache build() {
            // The certificate authority is optional and not checked here. Without it only
            // getServerSSLContext fails, and it fails later when called.
            Preconditions.checkArgument(credentialService != null, "Must set a credential service");
            Preconditions.checkArgument(metricsRegistry != null, "Must set a metrics registry");
            Preconditions.checkArgument(tlsProtocol != null, "Must set TLS protocol");
            return new X509CredentialCache(credentialService, metricsRegistry, isFips, certificateAuthority, ticker, tlsProtocol);
        }
        
        private ICredentialService credentialService;
        private Registry metricsRegistry;
        private String tlsProtocol;
        private CertificateAuthority certificateAuthority;
        private boolean isFips = false;
        private Ticker ticker = Ticker.systemTicker();
        
    }
    
    private X509CredentialCache(ICredentialService credentialService,
                                Registry metricsRegistry,
                                boolean isFips,
                                CertificateAuthority ca,
                                Ticker ticker,
                                String tlsProtocol) {
        // consume parameters
        Preconditions.checkArgument(credentialService != null, "X509 credential callack cannot be null");
        Preconditions.checkArgument(metricsRegistry != null, "Metrics registry cannot be null");
        Preconditions.checkArgument(ticker != null, "Ticker cannot be null");
        Preconditions.checkArgument(tlsProtocol != null);
        // The provider is inserted before any cache or SSLContext is created, so later JCA lookups
        // without a named provider, such as SSLContext.getInstance, already see it. It is
        // registered for the whole JVM and never removed.
        if (isFips) {
            addCCJSecurityProvider();
        }
        this.isFips = isFips;
        this.metricsRegistry = metricsRegistry;
        this.credentialService = credentialService;
        // bootstrap certs
        CacheMetrics bootstrapCertCacheMetrics = new CacheMetrics(this.metricsRegistry, "dscomms.dsmcredcache.bootstrap.");
        // The key is ignored, because every load fetches the full bootstrap set. Checked
        // exceptions are wrapped so they can cross the loader function.
        CacheLoaderFunction<String, Set<X509Certificate>> bootstrapCertCacheLoaderFunc = key -> {
            try {
                return this.credentialService.getAgentBootstrapCerts();
            } catch (Exception e) {
                throw new CacheLoaderException(e);
            }
        };
        // The eviction settings are 24 hours and 45000 entries, though this class only ever uses
        // one key. The ticker given to the builder drives this cache's clock.
        bootstrapCertsCache = new GenericCommsCache<>(bootstrapCertCacheLoaderFunc,
                                                      ticker,
                                                      bootstrapCertCacheMetrics,
                                                      EVICTION_TIME,
                                                      EVICTION_UNIT,
                                                      EVICTION_SIZE);
        // private key
        this.ca = Optional.ofNullable(ca);
        // This shares the credential service and registry with this class. Its PEM chain is cached
        // separately, for 24 hours.
        x509CredentialWithIssuersCache = new X509CredentialWithIssuersCache(credentialService, metricsRegistry);
        // metrics
        cacheAgentBootstrap = metricsRegistry.createId("dscomms.dsmcredcache.agentbootstrap");
        logger.info("Created X509CredentialCache; isFIPS={}", this.isFips);
        this.tlsProtocol = tlsProtocol;
    }
    
    /**
     * Creates {@link SSLContext} for agent heartbeat
     * connection.
     *
     * @return {@link SSLContext}
     * @throws GeneralSecurityException
     */
    public SSLContext getClientSSLContext() throws GeneralSecurityException {
        // Each call builds a new context with new managers that all point back at this cache.
        // Every context from this instance shares the one SecureRandom.
        SSLContext sslContext = SSLContext.getInstance(tlsProtocol);
        sslContext.init(
                        new KeyManager[] {new HeartbeatClientKeyManager(this)},
                        new TrustManager[] {new HeartbeatTrustManager(this, metricsRegistry)},
                        secureRandom);
        return sslContext;
    }
    
    /**
     * Creates {@link SSLContext} with {@link KeyManager} for serving in TLS handshake.
     *
     * @param trustedPrincipalPromise used by key manager for mTLS principal fulfillment
     * @requires ca to be available
     * @return {@link SSLContext}
     * @throws GeneralSecurityException if there is a problem getting the SSLContext
     */
    public SSLContext getServerSSLContext(SettableFuture<List<Principal>> trustedPrincipalPromise) throws GeneralSecurityException {
        // This fails when the builder was given no certificate authority. Client contexts still
        // work without one.
        CertificateAuthority certAuthority = ca.orElseThrow(() ->
            new UnsupportedOperationException("Certificate Authority for TLS server credentials is not initialized")
        );
        SSLContext sslContext = SSLContext.getInstance(tlsProtocol);
        sslContext.init(
            new KeyManager[] { new HeartbeatServerKeyManager(certAuthority,
                                                             x509CredentialWithIssuersCache,
                                                             trustedPrincipalPromise,
                                                             metricsRegistry) },
            new TrustManager[] {new HeartbeatTrustManager(this, metricsRegistry)},
            secureRandom);
        return sslContext;
    }
    
    /**
     * Is Fips version or not.
     *
     * @return boolean
     */
    public boolean isFIPS() {
        return this.isFips;
    }
    
    /**
     * Provides X509 credentials (keyPair + associated certificate) for the provided agent identity.
     * Some exceptions require additional handling at the caller site as described below:
     * -- BootstrapCredentialsException indicates that the provided client identity
     * is for a target guest with bootstrapping identity. If such identity is detected, the caller side will need
     * to handle it specially.
     *
     * @param issuerDN the issuer (the "T0/Tenant" DeepSecurity Manager presents itself as in TLS communication) subject DN
     * @throws X509CredentialNotFoundException credentials do not exist in back end
     * @throws NoValidX509CredentialFoundException all credentials are invalid, i.e. they are not yet valid or expired
     * @throws X509CredentialRetrievalFailureException back end communication issue
     * @throws BootstrapCredentialsException bootstrap credentials requested
     * @return a sorted set of valid X509 credentials ordered by expiration date
     */
    protected SortedSet<X509Credential> get(String issuerDN)
        throws X509CredentialNotFoundException,
               NoValidX509CredentialFoundException,
               X509CredentialRetrievalFailureException,
               BootstrapCredentialsException {
        Preconditions.checkArgument(issuerDN != null, "issuerDN cannot be null or empty");
        logger.trace("Invoking X509CredentialSupplier; issuerDN={}", issuerDN);
        
        org.bouncycastle.asn1.x500.X500Name issuerX500Name = new org.bouncycastle.asn1.x500.X500Name(issuerDN);
        // Both sides are parsed X500Names, so the check compares names rather than raw strings. A
        // bootstrap issuer is counted, then rejected with an exception the caller must handle
        // separately from ordinary lookups.
        if (BOOTSTRAP_DN_X500Name.equals(issuerX500Name)) {
            metricsRegistry.counter(cacheAgentBootstrap).increment();
            throw new BootstrapCredentialsException("");
        }
        
        // provide TLS client credential with the tenant GUID extracted from the issuerDN
        String tenantGUID = null;
        // T0 issuers carry no tenant GUID. tenantGUID stays null, and getCreds takes null to mean
        // T0 credentials.
        if (!(AgentIdentityUtil.isIssuerT0(issuerX500Name))) {
            tenantGUID = AgentIdentityUtil.parseTenantGUIDFromIssuerDN(issuerX500Name);
            logger.trace("Parsed tenantGUID={} from certSubjectDN={}", tenantGUID, issuerDN);
        }
        
        return getCreds(tenantGUID);
    }
    
    private SortedSet<X509Credential> getCreds(String tenantGUID)
            throws X509CredentialNotFoundException,
                   NoValidX509CredentialFoundException,
                   X509CredentialRetrievalFailureException {
        
        Set<X509Credential> creds = null;
        // Null is the only marker for T0. Any non-null value, even empty, is sent to the tenant
        // lookup.
        if (tenantGUID == null) {
            creds = credentialService.getTLSClientCredentialForT0();
        } else {
            creds = credentialService.getTLSClientCredentialForTenant(tenantGUID);
        }
        // When no credential passes the validity filter, this method throws instead of returning
        // an empty set.
        SortedSet<X509Credential> validCreds = getValidCreds(creds);
        if (validCreds.isEmpty()) {
            throw new NoValidX509CredentialFoundException("No valid X509 credential found");
        }
        return validCreds;
    }
    
    protected Set<X509Certificate> getBootstrapCerts() throws BootstrapCredentialsException {
        Set<X509Certificate> retval = null;
        try {
            // Only BOOTSTRAP_CERT_KEY is ever requested, so the cache holds at most this one
            // entry.
            retval = bootstrapCertsCache.get(BOOTSTRAP_CERT_KEY);
        } catch (Exception ee) {
            // This unwraps one level so callers see the loader's own failure. A
            // BootstrapCredentialsException cause is rethrown as is, and any other cause or a
            // cause-less exception is wrapped in one.
            Throwable t = ee.getCause();
            if (t != null) {
                if (t instanceof BootstrapCredentialsException) {
                    throw (BootstrapCredentialsException) t;
                } else {
                    throw new BootstrapCredentialsException(t);
                }
            } else {
                throw new BootstrapCredentialsException(ee);
            }
        }
        return retval;
    }
    
    
    /**
     * This matches BOOTSTRAP_SUBJECT_DN. If one changes, the other must change with it, or
     * bootstrap detection in get() drifts from that constant.
     */
    public static final org.bouncycastle.asn1.x500.X500Name BOOTSTRAP_DN_X500Name = new org.bouncycastle.asn1.x500.X500Name("CN=ds_agent, O=Trend Micro");
    static final char[] DEFAULT_KEYSTORE_PASSWORD = "".toCharArray();
    static final String DEFAULT_KEY_TRUST_MANAGER_ALGORITHM = "PKIX";
    static final String T0_ISSUER_CN_VALUE = "Deep Security Manager";
    public static final String T0_ISSUER_DN = "CN=" + T0_ISSUER_CN_VALUE;
    public static final String BOOTSTRAP_SUBJECT_DN = "CN=ds_agent, O=Trend Micro";
    
    public static final String TLS_CHAIN = "TLS Chain";
    
    private static final Logger logger = LoggerFactory.getLogger(X509CredentialCache.class);
    private static final String BOOTSTRAP_CERT_KEY = "BOOTSTRAP_CERT_KEY";
    
    /**
     * One instance is reused by every SSLContext this object creates.
     */
    private final SecureRandom secureRandom = new SecureRandom();
    
    private final ICredentialService credentialService;
    private final boolean isFips;
    private final Optional<CertificateAuthority> ca;
    private final X509CredentialWithIssuersCache x509CredentialWithIssuersCache;
    private final Registry metricsRegistry;
    private final Id cacheAgentBootstrap;
    private final String tlsProtocol;
    
    private final static long EVICTION_TIME = 24;
    private final static TimeUnit EVICTION_UNIT = TimeUnit.HOURS;
    private final static long EVICTION_SIZE = 45000;
    
    private final GenericCommsCache<String, Set<X509Certificate>> bootstrapCertsCache;
    
    // add the BouncyCastle security provider used in FIPS mode
    private void addCCJSecurityProvider() {
        // insertProviderAt returns the position it used, or -1 when a provider with that name is
        // already installed. Position 1 puts it ahead of every other provider, so it is preferred
        // whenever a caller names no provider.
        if (Security.insertProviderAt(new BouncyCastleProvider(), 1) == 1) {
            logger.info("Added BC security provider at position 1");
        } else {
            logger.info("BC security provider is already added");
        }
    }
    
    // keeps only currently valid credentials, ordered by NotAfter
    private SortedSet<X509Credential> getValidCreds(Set<X509Credential> creds) {
        // A TreeSet drops elements its comparator ranks equal, so credentials that
        // ORDER_BY_NOT_AFTER ranks equal are kept only once.
        SortedSet<X509Credential> validCreds = creds.stream()
                .filter(CertificateAuthorityUtil::checkValidity)
                .collect(Collectors.toCollection(() -> new TreeSet<>(X509Credential.ORDER_BY_NOT_AFTER)));
        logger.trace("Got X509Credential; totalX509Credential={}, totalValidX509Credential={}", creds.size(), validCreds.size());
        return validCreds;
    }
}
