package com.dranotix.manager.core.db.general;

import com.dranotix.manager.core.db.SSLCertificate;
import com.dranotix.manager.core.db.SSLCertificatePeer;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

/**
 * Decides which servers the manager trusts when it connects over TLS (vCenter, NSX, directories,
 * syslog, the analyzers and other services): those whose certificate a public authority of the
 * Java runtime vouches for, and those whose certificate an administrator trusted (the tenant's
 * SSLCertificates). An untrusted server fails the handshake with a CertificateException whose
 * message is "CERTIFICATE=" and the Base64 DER of its certificate, so that the screens can offer
 * it to the administrator.
 */
public class DSMTrustManager implements X509TrustManager
{
    private static final Log log = LogFactory.getLog(DSMTrustManager.class);

    public static final String CERTIFICATE_PREFIX = "CERTIFICATE=";

    /** The trusted certificates of each tenant, read on first use. */
    private static final Map<Integer, List<X509Certificate>> cache = new ConcurrentHashMap<Integer, List<X509Certificate>>();

    private final ILimitedContext context;
    private final X509TrustManager runtimeTrustManager;

    public DSMTrustManager(ILimitedContext context)
    {
        this.context = context;
        this.runtimeTrustManager = runtimeTrustManager();
    }

    private static X509TrustManager runtimeTrustManager()
    {
        try
        {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore)null);
            for (TrustManager manager : factory.getTrustManagers())
            {
                if (manager instanceof X509TrustManager)
                {
                    return (X509TrustManager)manager;
                }
            }
        }
        catch (GeneralSecurityException e)
        {
            log.error("The trusted authorities of the Java runtime cannot be read", e);
        }
        return null;
    }

    private static Integer tenantID(TenantInfo tenantInfo)
    {
        return tenantInfo == null ? Integer.valueOf(0) : tenantInfo.getID();
    }

    /**
     * The certificates the tenant's administrators trusted.
     */
    private List<X509Certificate> getTrustedCertificates()
    {
        Integer tenantID = tenantID(context.getTenantInfo());
        List<X509Certificate> certificates = cache.get(tenantID);
        if (certificates == null)
        {
            certificates = new ArrayList<X509Certificate>();
            try (TNConnection connection = context.beginConnection())
            {
                for (SSLCertificate stored : SSLCertificatePeer.doSelect(new Criteria(), connection))
                {
                    X509Certificate certificate = stored.getCertificate();
                    if (certificate != null)
                    {
                        certificates.add(certificate);
                    }
                }
            }
            catch (Exception e)
            {
                log.error("The trusted certificates cannot be read", e);
                return certificates;
            }
            cache.put(tenantID, certificates);
        }
        return certificates;
    }

    /**
     * Whether an administrator trusted the certificate itself.
     */
    public boolean isExplicitlyTrusted(X509Certificate certificate)
    {
        return certificate != null && getTrustedCertificates().contains(certificate);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
        if (runtimeTrustManager == null)
        {
            throw new CertificateException("No trusted authorities");
        }
        runtimeTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
        if (chain == null || chain.length == 0)
        {
            throw new CertificateException("The server presented no certificate");
        }
        List<X509Certificate> trusted = getTrustedCertificates();
        for (int i = 0; i < chain.length; i++)
        {
            if (trusted.contains(chain[i]) && isSignedAlong(chain, i))
            {
                return;
            }
        }
        if (runtimeTrustManager != null)
        {
            try
            {
                runtimeTrustManager.checkServerTrusted(chain, authType);
                return;
            }
            catch (CertificateException e)
            {
                log.debug("Server certificate not trusted: " + chain[0].getSubjectX500Principal().getName());
            }
        }
        throw new CertificateException(CERTIFICATE_PREFIX + Base64.getEncoder().encodeToString(chain[0].getEncoded()));
    }

    /**
     * Whether each certificate of the chain before the index is signed by the next one.
     */
    private static boolean isSignedAlong(X509Certificate[] chain, int index)
    {
        try
        {
            for (int i = 0; i < index; i++)
            {
                chain[i].verify(chain[i + 1].getPublicKey());
            }
            return true;
        }
        catch (GeneralSecurityException e)
        {
            return false;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        List<X509Certificate> issuers = new ArrayList<X509Certificate>(getTrustedCertificates());
        if (runtimeTrustManager != null)
        {
            issuers.addAll(Arrays.asList(runtimeTrustManager.getAcceptedIssuers()));
        }
        return issuers.toArray(new X509Certificate[0]);
    }

    /**
     * A TLS context that trusts as this trust manager does (and presents the key managers' keys,
     * when given).
     */
    public SSLContext getSSLContext(KeyManager[] keyManagers)
        throws GeneralSecurityException
    {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers, new TrustManager[] { this }, null);
        return sslContext;
    }

    /**
     * The socket factory of the Apache HTTP client for the servers this trust manager trusts; the
     * host name must match the certificate unless an administrator trusted the certificate itself.
     */
    public SSLConnectionSocketFactory getSSLConnectionFactory()
    {
        try
        {
            final HostnameVerifier standard = new DefaultHostnameVerifier();
            HostnameVerifier verifier = new HostnameVerifier()
            {
                public boolean verify(String hostname, SSLSession session)
                {
                    if (standard.verify(hostname, session))
                    {
                        return true;
                    }
                    try
                    {
                        return session.getPeerCertificates().length > 0 && session.getPeerCertificates()[0] instanceof X509Certificate
                            && isExplicitlyTrusted((X509Certificate)session.getPeerCertificates()[0]);
                    }
                    catch (SSLPeerUnverifiedException e)
                    {
                        return false;
                    }
                }
            };
            return new SSLConnectionSocketFactory(getSSLContext(null), verifier);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("No TLS context", e);
        }
    }

    /**
     * Trusts the certificate for TLS connections (when no certificate of the same fingerprint and
     * purpose is trusted yet).
     *
     * @param audit record the change as a system event
     */
    public static void addCertificate(X509Certificate certificate, boolean audit, ILimitedContext context)
    {
        addCertificateHelper(certificate, audit, SSLCertificate.PURPOSE_SSL, context);
    }

    public static void addCertificate(X509Certificate certificate, boolean audit, int purpose, ILimitedContext context)
    {
        addCertificateHelper(certificate, audit, purpose, context);
    }

    /**
     * As addCertificate; returns the ID of the stored certificate (the one stored before, when it
     * was trusted already). A database failure is thrown as an IllegalStateException.
     */
    public static Integer addCertificateHelper(X509Certificate certificate, boolean audit, int purpose, ILimitedContext context)
    {
        try
        {
            return storeCertificate(certificate, audit, purpose, context);
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("The certificate cannot be stored", e);
        }
    }

    private static Integer storeCertificate(X509Certificate certificate, boolean audit, int purpose, ILimitedContext context)
        throws SQLException
    {
        Integer certificateID;
        try (TNTransaction transaction = context.beginTransaction())
        {
            for (SSLCertificate stored : SSLCertificatePeer.doSelect(new Criteria().where(SSLCertificate.PURPOSE, Integer.valueOf(purpose)), transaction))
            {
                if (certificate.equals(stored.getCertificate()))
                {
                    return stored.getCertificateID();
                }
            }
            SSLCertificate sslCertificate = new SSLCertificate();
            sslCertificate.setCertificate(certificate);
            sslCertificate.setPurpose(purpose);
            sslCertificate.save(transaction);
            if (audit)
            {
                sslCertificate.auditCreated(transaction);
            }
            transaction.commit();
            certificateID = sslCertificate.getCertificateID();
        }
        clearCache(context.getTenantInfo());
        return certificateID;
    }

    /**
     * Forgets the tenant's trusted certificates (after they changed).
     */
    public static void clearCache(TenantInfo tenantInfo)
    {
        cache.remove(tenantID(tenantInfo));
    }
}
