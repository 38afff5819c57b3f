package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.KeyUtilities;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import org.w3c.dom.Document;

import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;

/**
 * A server certificate the administrators trust (the manager accepts TLS connections to servers
 * that present it): the certificate (PEM), what it is trusted for (Purpose: 1 TLS connections, 2
 * single sign-on), its subject and expiry.
 */
public class SSLCertificate extends TNPersistentObject implements ITNAuditable
{
    public static final String TABLE_NAME = "sslcertificates";
    public static final String CERTIFICATEID = "CertificateID";
    public static final String CERTIFICATE = "Certificate";
    public static final String PURPOSE = "Purpose";
    public static final String SUBJECTDN = "SubjectDN";
    public static final String CERTIFICATEEXPIRY = "CertificateExpiry";

    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic()
    {
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(CERTIFICATEID),
            new SchemaColumn(CERTIFICATE, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE),
            new SchemaColumn(PURPOSE, Types.INTEGER, Integer.valueOf(PURPOSE_SSL), false),
            new SchemaColumn(SUBJECTDN, Types.VARCHAR, "", false, 1024),
            new SchemaColumn(CERTIFICATEEXPIRY, Types.TIMESTAMP, null, true) });
    }

    public SSLCertificate()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.sSLCertificate";
    }

    public Integer getCertificateID()
    {
        return getPropertyAsInteger(CERTIFICATEID);
    }

    public void setCertificateID(Integer certificateID)
    {
        setProperty(CERTIFICATEID, certificateID);
    }

    public String getSubjectDN()
    {
        return getPropertyAsString(SUBJECTDN);
    }

    public void setSubjectDN(String subjectDN)
    {
        setProperty(SUBJECTDN, subjectDN);
    }

    public Date getCertificateExpiry()
    {
        return getPropertyAsDate(CERTIFICATEEXPIRY);
    }

    public void setCertificateExpiry(Date certificateExpiry)
    {
        setProperty(CERTIFICATEEXPIRY, certificateExpiry);
    }


    public void auditCreated(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.SSL_CERTIFICATE_CREATED, this, getSummarySubjectDN(), session);
    }

    public void auditUpdated(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.SSL_CERTIFICATE_UPDATED, this, getSummarySubjectDN(), session);
    }

    public void auditDeleted(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.SSL_CERTIFICATE_DELETED, this, getSummarySubjectDN(), session);
    }

    public String getFullDescription(Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        builder.append(AuditBuilder.NAME, getSummarySubjectDN());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.subject"), getSummarySubjectDN());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.purpose"), getPurpose());
        return builder.toString();
    }

    public String getChangedDescription(Date date, Document snapshot, PersistentObject<?> lastObject, Date lastDate, Document lastSnapshot,
        boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        if (!(lastObject instanceof SSLCertificate))
        {
            return "";
        }
        SSLCertificate last = (SSLCertificate)lastObject;
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.subject"), last.getSummarySubjectDN(), getSummarySubjectDN());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.purpose"), last.getPurpose(), getPurpose());
        return builder.toString();
    }

    public String toString()
    {
        return getSummarySubjectDN();
    }

    public static final int PURPOSE_SSL = 1;
    public static final int PURPOSE_SSO = 2;

    private String summarySubjectDN = "";
    private String summaryInfo = "";
    private String summaryHTML = "";

    public String getName()
    {
        return getSummarySubjectDN();
    }

    /**
     * The certificate, or null when none is stored.
     */
    public X509Certificate getCertificate()
    {
        String pem = getPropertyAsString(CERTIFICATE);
        return pem == null || pem.isEmpty() ? null : KeyUtilities.certFromPEM(pem);
    }

    /**
     * Stores the certificate (PEM) with its subject and expiry.
     */
    public void setCertificate(X509Certificate certificate)
    {
        setProperty(CERTIFICATE, certificate == null ? "" : KeyUtilities.writeCertToPEM(certificate));
        setSubjectDN(certificate == null ? "" : certificate.getSubjectX500Principal().getName());
        setCertificateExpiry(certificate == null ? null : certificate.getNotAfter());
    }

    public int getPurpose()
    {
        Integer value = getPropertyAsInteger(PURPOSE);
        return value == null ? PURPOSE_SSL : value.intValue();
    }

    public void setPurpose(int purpose)
    {
        setProperty(PURPOSE, Integer.valueOf(purpose));
    }

    public void populateSummaryFields(ResourceManager rm, ILimitedContext context)
    {
        populateSummaryFields(rm);
    }

    public void populateSummaryFields(ResourceManager rm, TNSession session)
    {
        populateSummaryFields(rm);
    }

    /**
     * The certificate's subject, and its details as text (summaryInfo) and as HTML (summaryHTML):
     * subject, issuer, serial number, validity and fingerprints.
     */
    private void populateSummaryFields(ResourceManager rm)
    {
        X509Certificate certificate = getCertificate();
        if (certificate == null)
        {
            summarySubjectDN = "";
            summaryInfo = "";
            summaryHTML = "";
            return;
        }
        summarySubjectDN = certificate.getSubjectX500Principal().getName();
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, rm.getLocale());
        String[][] rows = new String[][] {
            { rm.getString("certificate.subject"), summarySubjectDN },
            { rm.getString("certificate.issuer"), certificate.getIssuerX500Principal().getName() },
            { rm.getString("certificate.serialNumber"), certificate.getSerialNumber().toString(16) },
            { rm.getString("certificate.validFrom"), format.format(certificate.getNotBefore()) },
            { rm.getString("certificate.validUntil"), format.format(certificate.getNotAfter()) },
            { rm.getString("certificate.sha1Fingerprint"), fingerprint(certificate, "SHA-1") },
            { rm.getString("certificate.sha256Fingerprint"), fingerprint(certificate, "SHA-256") } };
        StringBuilder info = new StringBuilder();
        StringBuilder html = new StringBuilder("<table class=\"certificate\">");
        for (String[] row : rows)
        {
            info.append(row[0]).append(": ").append(row[1]).append('\n');
            html.append("<tr><td>").append(EncodingUtilities.encodeHTML(row[0])).append("</td><td>")
                .append(EncodingUtilities.encodeHTML(row[1])).append("</td></tr>");
        }
        html.append("</table>");
        summaryInfo = info.toString();
        summaryHTML = html.toString();
    }

    private static String fingerprint(X509Certificate certificate, String algorithm)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(certificate.getEncoded());
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < digest.length; i++)
            {
                text.append(i == 0 ? "" : ":").append(String.format("%02X", digest[i] & 0xff));
            }
            return text.toString();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public String getSummarySubjectDN()
    {
        return summarySubjectDN.isEmpty() && getSubjectDN() != null ? getSubjectDN() : summarySubjectDN;
    }

    public String getSummaryInfo()
    {
        return summaryInfo;
    }

    public String getSummaryHTML()
    {
        return summaryHTML;
    }
}
