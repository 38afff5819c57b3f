/*
 * Keeps the manager's agent-communication credentials as DSMCredential rows named
 * "kind:owner:hexSerial". store writes one row per credential in its own primary-tenant
 * transaction, with the private key PEM encrypted under the manager key. load finds rows by name
 * prefix, then parses each row's first certificate and decrypts its key. loadOrCreateIssuer
 * creates a tenant's self-signed issuer on first use, under a class-wide lock.
 * issueAgentCredentials signs new agent certificates with that issuer, and validOnly drops
 * credentials outside their validity period before TLS client use.
 */
package com.pelsavio.ds.comms.ssl;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.DSMCredential;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IT0Session;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.comms.BootstrapCredentialsException;
import com.pelsavio.ds.comms.ICredentialService;
import com.pelsavio.ds.comms.NoValidX509CredentialFoundException;
import com.pelsavio.ds.comms.X509Credential;
import com.pelsavio.ds.comms.X509CredentialNotFoundException;
import com.pelsavio.ds.comms.X509CredentialRetrievalFailureException;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The manager's credentials for agent communication, kept as {@link DSMCredential} rows of the
 * primary database (certificate as PEM, private key as PEM encrypted with the manager's key):
 * <ul>
 * <li>the issuer credential of each tenant (and of the primary tenant): a self-signed certificate
 * whose subject is the issuer named in the certificates of the tenant's agents, with which the
 * manager authenticates itself as the TLS client of an agent;</li>
 * <li>the certificates of the bootstrap issuer of agents not yet activated (certificate only);</li>
 * <li>the certificate authority and TLS server credentials that
 * {@link com.pelsavio.ds.certs.CertificateAuthority} issues and stores here;</li>
 * <li>a PEM chain that the administrator configured for TLS with agents.</li>
 * </ul>
 * Bootstrap certificates and the configured chain are rows that the administrator adds.
 * A row's name is its kind, the tenant ("T0" for the primary tenant) and the certificate's serial
 * number, separated by colons.
 */
public class X509CredentialSupplier implements ICredentialService {
    private static final Logger logger = LoggerFactory.getLogger(X509CredentialSupplier.class);

    /**
     * Each kind starts a row name, and select matches on "kind:owner:", so the colon after the
     * kind keeps one kind's rows from matching another's.
     */
    static final String KIND_ISSUER = "AgentIssuer";
    static final String KIND_BOOTSTRAP = "AgentBootstrap";
    static final String KIND_CA = "CA";
    static final String KIND_TLS_SERVER = "TLSServer";
    static final String KIND_USER_CONFIGURED = "UserConfiguredChain";
    /**
     * Tenant owners are upper-cased GUIDs, so every lookup upper-cases the tenant too.
     */
    static final String T0_OWNER = "T0";

    static final String KEY_TYPE = "RSA";
    static final int KEY_LENGTH = 2048;
    static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    /**
     * Used as 365 days per year, so 20 gives 7300 days, with leap days not counted.
     */
    static final int ISSUER_VALIDITY_YEARS = 20;
    /** Certificates start this long before they are issued, for agents whose clocks lag. */
    static final long SKEW_BACK_MS = TimeUnit.HOURS.toMillis(1);

    /**
     * One shared generator supplies both the RSA keys and the random serial numbers.
     */
    private static final SecureRandom secureRandom = new SecureRandom();

    public X509CredentialSupplier() {
    }

    /**
     * The subject of the issuer credential of a tenant: the primary tenant's name with the
     * tenant's GUID as organisational unit, as {@link AgentIdentityUtil} reads it back.
     */
    static String getIssuerDN(String tenantGUID) {
        // A null GUID stands for the primary tenant, whose subject has no OU.
        if (tenantGUID == null) {
            return X509CredentialCache.T0_ISSUER_DN;
        }
        // The GUID is upper-cased here, so tenant "ab12" always gets "OU=AB12" in its subject.
        return "CN=" + X509CredentialCache.T0_ISSUER_CN_VALUE + ", OU=" + tenantGUID.toUpperCase();
    }

    @Override
    public Set<X509Credential> getTLSClientCredentialForTenant(String tenantID)
            throws X509CredentialNotFoundException, NoValidX509CredentialFoundException, X509CredentialRetrievalFailureException {
        // Unlike the primary-tenant path, this never creates an issuer. A tenant with no rows gets
        // X509CredentialNotFoundException from validOnly, and a null tenantID fails on
        // toUpperCase.
        return validOnly(load(KIND_ISSUER, tenantID.toUpperCase()), tenantID);
    }

    @Override
    public Set<X509Credential> getTLSClientCredentialForT0()
            throws X509CredentialNotFoundException, NoValidX509CredentialFoundException, X509CredentialRetrievalFailureException {
        // The primary tenant's issuer is created on first use, so this fails only on storage
        // errors or when every issuer has expired.
        return validOnly(loadOrCreateIssuer(null), T0_OWNER);
    }

    /**
     * The issuer credentials of the context's tenant, created on first use.
     */
    public Set<X509Credential> getX509Credential(UserContext context) throws X509CredentialRetrievalFailureException {
        TenantInfo tenantInfo = context.getTenantInfo();
        // A missing TenantInfo is treated as the primary tenant.
        String tenantGUID = tenantInfo == null || tenantInfo.isT0() ? null : tenantInfo.getTenantGUID();
        return loadOrCreateIssuer(tenantGUID);
    }

    @Override
    public Set<X509Certificate> getAgentBootstrapCerts() throws BootstrapCredentialsException {
        try {
            Set<X509Certificate> certificates = new HashSet<>();
            // A row's certificate column may hold several PEM blocks, and all of them are
            // collected. The set drops certificates that are equal, and the private key column is
            // not read.
            for (DSMCredential row : select(KIND_BOOTSTRAP, T0_OWNER)) {
                certificates.addAll(CryptoUtil.getCertificateChainFromPEMChain(row.getCertificate()));
            }
            return certificates;
        } catch (Exception e) {
            // Database, decryption and PEM errors are all wrapped in one exception type.
            throw new BootstrapCredentialsException(e);
        }
    }

    @Override
    public X509Credential storeCACredential(X509Credential caCredential) {
        try {
            store(KIND_CA, T0_OWNER, caCredential.getCertificate(), caCredential.getPrivateKey());
            return caCredential;
        } catch (X509CredentialRetrievalFailureException e) {
            // The checked storage failure becomes unchecked here, so callers see no checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public X509Credential storeTLSServerCredential(X509Credential tlsServerCredential) {
        try {
            store(KIND_TLS_SERVER, T0_OWNER, tlsServerCredential.getCertificate(), tlsServerCredential.getPrivateKey());
            return tlsServerCredential;
        } catch (X509CredentialRetrievalFailureException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Set<X509Credential> getAllCACredentials() {
        try {
            // Every CA row is returned, expired ones too; only the TLS client paths filter by
            // validity.
            return load(KIND_CA, T0_OWNER);
        } catch (X509CredentialRetrievalFailureException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Set<X509Credential> getAllTlsServerCredentials() {
        try {
            return load(KIND_TLS_SERVER, T0_OWNER);
        } catch (X509CredentialRetrievalFailureException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The configured chain: the key and certificate first, then its issuers, as PEM; empty when
     * none is configured.
     */
    @Override
    public String getUserConfiguredPEMChain() {
        try {
            List<DSMCredential> rows = select(KIND_USER_CONFIGURED, T0_OWNER);
            if (rows.isEmpty()) {
                // Callers get an empty string, not null, when no chain is configured.
                return "";
            }
            // Rows come back ordered by CREATED, and only the last row in that order is used.
            DSMCredential row = rows.get(rows.size() - 1);
            // The result holds the private key in clear: the decrypted key PEM first, then the
            // stored certificate text as it was saved.
            return decryptPrivateKey(row.getPrivateKey()) + row.getCertificate();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to read the configured certificate chain", e);
        }
    }

    private Set<X509Credential> loadOrCreateIssuer(String tenantGUID) throws X509CredentialRetrievalFailureException {
        String owner = tenantGUID == null ? T0_OWNER : tenantGUID.toUpperCase();
        // The lock covers both the lookup and the creation. This way two threads asking for the
        // same tenant cannot both find nothing and store two issuers. It also serialises lookups
        // across all tenants.
        synchronized (X509CredentialSupplier.class) {
            Set<X509Credential> credentials = load(KIND_ISSUER, owner);
            if (!credentials.isEmpty()) {
                return credentials;
            }
            // The new issuer is a self-signed CA valid for ISSUER_VALIDITY_YEARS.
            X509Credential credential = generateSelfSigned(getIssuerDN(tenantGUID), ISSUER_VALIDITY_YEARS);
            store(KIND_ISSUER, owner, credential.getCertificate(), credential.getPrivateKey());
            logger.info("Created agent issuer credential; subjectDN={}", credential.getCertificate().getSubjectDN());
            // The set returned by load is an empty mutable HashSet here, so the new credential is
            // added to it instead of reading the row back.
            credentials.add(credential);
            return credentials;
        }
    }

    /**
     * New credentials for an agent being activated: a key and a certificate issued by the tenant's
     * issuer credential whose subject names the agent GUID (and the tenant GUID outside the primary
     * tenant), as {@link com.pelsavio.ds.comms.AgentIdentity} reads it back. As a PEM chain: the
     * key, the certificate, then the issuer's certificate.
     */
    public String issueAgentCredentials(String tenantGUID, String agentGUID) throws X509CredentialRetrievalFailureException {
        // With one issuer row this is that row. A HashSet has no order, so with several rows any
        // one of them may be picked.
        X509Credential issuer = loadOrCreateIssuer(tenantGUID).iterator().next();
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_TYPE);
            generator.initialize(KEY_LENGTH, secureRandom);
            KeyPair keyPair = generator.generateKeyPair();
            long now = System.currentTimeMillis();
            // Agent "x1" in tenant "t2" gets "CN=X1, OU=T2"; in the primary tenant it gets just
            // "CN=X1".
            X500Name subject = new X500Name("CN=" + agentGUID.toUpperCase() + (tenantGUID == null ? "" : ", OU=" + tenantGUID.toUpperCase()));
            // The issuer name is taken from the issuer's encoded subject, so the bytes match that
            // subject exactly. The serial is 64 random bits, made non-negative by abs. The
            // certificate ends when the issuer's does, so it never outlives its issuer.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    X500Name.getInstance(issuer.getCertificate().getSubjectX500Principal().getEncoded()), new BigInteger(64, secureRandom).abs(),
                    new Date(now - SKEW_BACK_MS), issuer.getCertificate().getNotAfter(), subject, keyPair.getPublic());
            // The key usage is critical and allows only signatures and key encipherment. No basic
            // constraints are added, so this certificate cannot sign other certificates.
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
            X509Certificate certificate = new JcaX509CertificateConverter()
                    .getCertificate(builder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(issuer.getPrivateKey())));
            // The order is agent key, agent certificate, then issuer certificate, which
            // CryptoUtil's chain and key readers can both parse.
            return toPEM(keyPair.getPrivate()) + CryptoUtil.encodeX509CertificateToPEM(certificate)
                    + CryptoUtil.encodeX509CertificateToPEM(issuer.getCertificate());
        } catch (GeneralSecurityException | IOException | OperatorCreationException e) {
            throw new X509CredentialRetrievalFailureException("Failed to issue credentials for agent " + agentGUID, e);
        }
    }

    private Set<X509Credential> validOnly(Set<X509Credential> credentials, String owner)
            throws X509CredentialNotFoundException, NoValidX509CredentialFoundException {
        // Having no rows and having no valid rows throw different exceptions, so callers can tell
        // the two apart.
        if (credentials.isEmpty()) {
            throw new X509CredentialNotFoundException("No credential for tenant " + owner);
        }
        Set<X509Credential> valid = new HashSet<>();
        for (X509Credential credential : credentials) {
            try {
                // The check uses the current time, and both expired and not-yet-valid certificates
                // fail it. The SKEW_BACK_MS start makes a fresh certificate pass at once.
                credential.getCertificate().checkValidity();
                valid.add(credential);
            } catch (GeneralSecurityException e) {
                logger.debug("Skipping credential out of its validity; serialNumber={}", credential.getCertificate().getSerialNumber());
            }
        }
        if (valid.isEmpty()) {
            throw new NoValidX509CredentialFoundException("No valid credential for tenant " + owner);
        }
        return valid;
    }

    /**
     * A self-signed certificate authority of a new RSA key.
     */
    static X509Credential generateSelfSigned(String subjectDN, int validityYears) throws X509CredentialRetrievalFailureException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_TYPE);
            generator.initialize(KEY_LENGTH, secureRandom);
            KeyPair keyPair = generator.generateKeyPair();
            long now = System.currentTimeMillis();
            Date notBefore = new Date(now - SKEW_BACK_MS);
            // For 20 years this ends 7300 days after now, while the start is one hour before now.
            Date notAfter = new Date(now + TimeUnit.DAYS.toMillis(365L * validityYears));
            X500Name subject = new X500Name(subjectDN);
            // The same name is used as subject and issuer, which marks the certificate as
            // self-signed.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, new BigInteger(64, secureRandom).abs(),
                    notBefore, notAfter, subject, keyPair.getPublic());
            // The CA flag is critical and sets no path length limit.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true,
                    new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
            X509Certificate certificate = new JcaX509CertificateConverter()
                    .getCertificate(builder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keyPair.getPrivate())));
            return new X509Credential(keyPair.getPrivate(), certificate);
        } catch (GeneralSecurityException | IOException | OperatorCreationException e) {
            throw new X509CredentialRetrievalFailureException("Failed to generate a credential for " + subjectDN, e);
        }
    }

    private Set<X509Credential> load(String kind, String owner) throws X509CredentialRetrievalFailureException {
        try {
            Set<X509Credential> credentials = new HashSet<>();
            for (DSMCredential row : select(kind, owner)) {
                // Only the first certificate of the row is kept. A row with no certificate throws
                // here, and that throw fails the whole load.
                X509Certificate certificate = CryptoUtil.getCertificateChainFromPEMChain(row.getCertificate()).get(0);
                // The key column is decrypted first, then parsed as PEM; getPrivateKeyFromPEMChain
                // throws if no key block comes out.
                PrivateKey privateKey = CryptoUtil.getPrivateKeyFromPEMChain(decryptPrivateKey(row.getPrivateKey()));
                credentials.add(new X509Credential(privateKey, certificate));
            }
            return credentials;
        } catch (Exception e) {
            // One unreadable row fails the whole kind and owner; bad rows are not skipped.
            throw new X509CredentialRetrievalFailureException("Failed to load " + kind + " credentials of " + owner, e);
        }
    }

    private void store(String kind, String owner, X509Certificate certificate, PrivateKey privateKey)
            throws X509CredentialRetrievalFailureException {
        SystemContext t0Context = Tenants.t0SystemContext();
        try (T0Transaction transaction = t0Context.beginT0Transaction()) {
            DSMCredential row = new DSMCredential();
            row.setName(name(kind, owner, certificate));
            row.setCertificate(CryptoUtil.encodeX509CertificateToPEM(certificate));
            // A null key is stored as an empty string. Otherwise the key's PEM is encrypted under
            // the manager key of the primary-tenant context.
            row.setPrivateKey(privateKey == null ? "" : Crypt.encrypt(toPEM(privateKey), ManagerGlobals.getPrivateKey(t0Context)));
            // The creation time drives select's ordering, which getUserConfiguredPEMChain relies
            // on to find the newest row.
            row.setCreated(new Date());
            row.save(transaction);
            // The commit is explicit; the try-with-resources only closes the transaction
            // afterwards.
            t0Context.commit(transaction);
        } catch (Exception e) {
            throw new X509CredentialRetrievalFailureException("Failed to store a " + kind + " credential of " + owner, e);
        }
    }

    private static List<DSMCredential> select(String kind, String owner) throws Exception {
        // Each select opens its own primary-tenant connection and closes it before returning.
        try (T0Connection connection = Tenants.getT0SystemContext().beginT0Connection()) {
            return select(kind, owner, connection);
        }
    }

    private static List<DSMCredential> select(String kind, String owner, IT0Session session) throws Exception {
        // For kind "AgentIssuer" and owner "T0" the pattern is "AgentIssuer:T0:%", which matches
        // every serial of that owner.
        Criteria criteria = new Criteria(new Where(DSMCredential.NAME, Where.LIKE, Types.Type.VARCHAR, kind + ":" + owner + ":%"));
        criteria.orderBy(DSMCredential.CREATED, Types.Type.TIMESTAMP, true);
        return PersistentPeer.doSelect(DSMCredential.class, criteria, session);
    }

    private static String name(String kind, String owner, X509Certificate certificate) {
        // The serial is written in lower-case hex, so serial 255 of a CA row gives "CA:T0:ff".
        return kind + ":" + owner + ":" + certificate.getSerialNumber().toString(16);
    }

    private static String decryptPrivateKey(String encrypted) throws Exception {
        // This uses the same manager key that store encrypts with.
        return Crypt.decrypt(encrypted, ManagerGlobals.getPrivateKey(Tenants.getT0SystemContext()));
    }

    /**
     * The key is written as one PEM block, which the readers in CryptoUtil can parse back.
     */
    static String toPEM(PrivateKey privateKey) throws IOException {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(privateKey);
        }
        return out.toString();
    }
}
