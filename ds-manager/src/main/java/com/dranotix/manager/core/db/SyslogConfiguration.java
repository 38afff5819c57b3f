package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.util.KeyUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.mt.ITenantInfoProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import org.apache.commons.codec.DecoderException;
import org.w3c.dom.Document;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Where events are forwarded by syslog: server, port, transport (0: UDP, 1: TCP, 2: TLS), event
 * format (0: standard syslog, 1: CEF, 3: LEEF), facility, and whether agents send directly (Direct) or
 * through the manager. For TLS, the client certificate, its chain and its private key (kept
 * encrypted with the tenant's key) are stored as PEM.
 */
public class SyslogConfiguration extends TNPersistentObject implements ITNAuditable
{
    public static final String TABLE_NAME = "syslogconfigurations";
    public static final SchemaColumn<Integer> SYSLOGCONFIGURATIONID = new SchemaColumn<Integer>("SyslogConfigurationID");
    public static final SchemaColumn<String> TBUID = new SchemaColumn<String>("TBUID", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<String> NAME = new SchemaColumn<String>("Name", Types.VARCHAR, "", false, 254).uniqueKey().naming();
    public static final SchemaColumn<String> DESCRIPTION = new SchemaColumn<String>("Description", Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH);
    public static final SchemaColumn<String> SERVERNAME = new SchemaColumn<String>("ServerName", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<Integer> SERVERPORT = new SchemaColumn<Integer>("ServerPort", Types.INTEGER, 514, false);
    public static final SchemaColumn<Integer> TRANSPORT = new SchemaColumn<Integer>("Transport", Types.INTEGER, 0, false);
    public static final SchemaColumn<Integer> EVENTFORMAT = new SchemaColumn<Integer>("EventFormat", Types.INTEGER, 1, false);
    public static final SchemaColumn<Integer> FACILITY = new SchemaColumn<Integer>("Facility", Types.INTEGER, 16, false);
    public static final SchemaColumn<Boolean> DIRECT = new SchemaColumn<Boolean>("Direct", Types.BOOLEAN, false, false);
    public static final SchemaColumn<Integer> SOURCE = new SchemaColumn<Integer>("Source", Types.INTEGER, 0, false);
    public static final SchemaColumn<Integer> LASTSTATUS = new SchemaColumn<Integer>("LastStatus", Types.INTEGER, -1, false);
    public static final SchemaColumn<String> CERTIFICATE = new SchemaColumn<String>("Certificate", Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE);
    public static final SchemaColumn<String> CERTIFICATECHAIN = new SchemaColumn<String>("CertificateChain", Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE);
    public static final SchemaColumn<String> PRIVATEKEY = new SchemaColumn<String>("PrivateKey", Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE).exportable(false);
    public static final SchemaColumn<Date> CERTIFICATEEXPIRY = new SchemaColumn<Date>("CertificateExpiry", Types.TIMESTAMP, null, true);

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
            SYSLOGCONFIGURATIONID, TBUID, NAME, DESCRIPTION, SERVERNAME, SERVERPORT, TRANSPORT, EVENTFORMAT, FACILITY, DIRECT, SOURCE, LASTSTATUS, CERTIFICATE, CERTIFICATECHAIN, PRIVATEKEY, CERTIFICATEEXPIRY });
    }

    public SyslogConfiguration()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.syslogConfiguration";
    }

    public Integer getSyslogConfigurationID()
    {
        return getProperty(SYSLOGCONFIGURATIONID);
    }

    public void setSyslogConfigurationID(Integer syslogConfigurationID)
    {
        setProperty(SYSLOGCONFIGURATIONID, syslogConfigurationID);
    }

    public String getTBUID()
    {
        return getProperty(TBUID);
    }

    public void setTBUID(String tBUID)
    {
        setProperty(TBUID, tBUID);
    }

    public String getName()
    {
        return getProperty(NAME);
    }

    public void setName(String name)
    {
        setProperty(NAME, name);
    }

    public String getDescription()
    {
        return getProperty(DESCRIPTION);
    }

    public void setDescription(String description)
    {
        setProperty(DESCRIPTION, description);
    }

    public String getServerName()
    {
        return getProperty(SERVERNAME);
    }

    public void setServerName(String serverName)
    {
        setProperty(SERVERNAME, serverName);
    }

    public Integer getServerPort()
    {
        return getProperty(SERVERPORT);
    }

    public void setServerPort(Integer serverPort)
    {
        setProperty(SERVERPORT, serverPort);
    }

    public Integer getTransport()
    {
        return getProperty(TRANSPORT);
    }

    public void setTransport(Integer transport)
    {
        setProperty(TRANSPORT, transport);
    }

    public Integer getEventFormat()
    {
        return getProperty(EVENTFORMAT);
    }

    public void setEventFormat(Integer eventFormat)
    {
        setProperty(EVENTFORMAT, eventFormat);
    }

    public Integer getFacility()
    {
        return getProperty(FACILITY);
    }

    public void setFacility(Integer facility)
    {
        setProperty(FACILITY, facility);
    }

    public Boolean getDirect()
    {
        return getProperty(DIRECT);
    }

    public void setDirect(Boolean direct)
    {
        setProperty(DIRECT, direct);
    }

    public Integer getSource()
    {
        return getProperty(SOURCE);
    }

    public void setSource(Integer source)
    {
        setProperty(SOURCE, source);
    }

    public Integer getLastStatus()
    {
        return getProperty(LASTSTATUS);
    }

    public void setLastStatus(Integer lastStatus)
    {
        setProperty(LASTSTATUS, lastStatus);
    }

    public Date getCertificateExpiry()
    {
        return getProperty(CERTIFICATEEXPIRY);
    }

    public void setCertificateExpiry(Date certificateExpiry)
    {
        setProperty(CERTIFICATEEXPIRY, certificateExpiry);
    }


    public void auditCreated(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.SYSLOG_CONFIGURATION_CREATED, this, getName(), session);
    }

    public void auditUpdated(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.SYSLOG_CONFIGURATION_UPDATED, this, getName(), session);
    }

    public void auditDeleted(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.SYSLOG_CONFIGURATION_DELETED, this, getName(), session);
    }

    public String getFullDescription(Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        builder.append(AuditBuilder.NAME, getName());
        builder.append(AuditBuilder.DESCRIPTION, getDescription());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.serverName"), getServerName());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.serverPort"), getServerPort());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.transport"), getTransport());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.eventFormat"), getEventFormat());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.facility"), getFacility());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.direct"), getDirect());
        return builder.toString();
    }

    public String getChangedDescription(Date date, Document snapshot, PersistentObject<?> lastObject, Date lastDate, Document lastSnapshot,
        boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        if (!(lastObject instanceof SyslogConfiguration))
        {
            return "";
        }
        SyslogConfiguration last = (SyslogConfiguration)lastObject;
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        builder.appendIfChanged(AuditBuilder.NAME, last.getName(), getName());
        builder.appendIfChanged(AuditBuilder.DESCRIPTION, last.getDescription(), getDescription());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.serverName"), last.getServerName(), getServerName());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.serverPort"), last.getServerPort(), getServerPort());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.transport"), last.getTransport(), getTransport());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.eventFormat"), last.getEventFormat(), getEventFormat());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.facility"), last.getFacility(), getFacility());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.direct"), last.getDirect(), getDirect());
        return builder.toString();
    }

    protected void validateNameAndDescription()
        throws ValidationException
    {
        if (getName() == null || getName().trim().length() == 0)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        if (!ValidationUtilities.isValidName(getName()))
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
        if (!ValidationUtilities.isValidDescription(getDescription()))
        {
            throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(
                new Object[] { Integer.valueOf(ValidationUtilities.MAX_DESCRIPTION_LENGTH) }));
        }
    }

    public String toString()
    {
        return getName();
    }

    public static final int TRANSPORT_UDP = 0;
    public static final int TRANSPORT_TCP = 1;
    public static final int TRANSPORT_TLS = 2;

    private boolean referenced;

    public String getServer()
    {
        return getServerName();
    }

    public Integer getPort()
    {
        return getServerPort();
    }

    public boolean isDirect()
    {
        Boolean direct = getDirect();
        return direct != null && direct;
    }

    public void setLastStatus(int lastStatus)
    {
        setProperty(LASTSTATUS, lastStatus);
    }

    public boolean isReferenced()
    {
        return referenced;
    }

    public void setReferenced(boolean referenced)
    {
        this.referenced = referenced;
    }

    private static final String[] FACILITY_NAMES = { "Kernel", "User", "Mail", "Daemon", "Authorization", "Syslog", "Printer", "News",
        "UUCP", "Cron", "Authpriv", "FTP", "NTP", "Log audit", "Log alert", "Clock", "Local0", "Local1", "Local2", "Local3", "Local4",
        "Local5", "Local6", "Local7" };

    private transient String summaryTransport = "";
    private transient String summaryEventFormat = "";
    private transient String summaryIncludeTimezone = "";
    private transient String summaryFacility = "";
    private transient String summaryDirect = "";
    private transient String summaryLastStatus = "";
    private transient String summaryReferenced = "";

    /**
     * Fills the list columns in the locale: transport, event format, facility, whether the agents
     * send directly, the last status and whether settings refer to the configuration (as
     * setReferenced says).
     */
    public void populateSummaryFields(Locale locale)
    {
        Locale l = locale == null ? Locale.getDefault() : locale;
        Integer transport = getTransport();
        int t = transport == null ? TRANSPORT_UDP : transport.intValue();
        summaryTransport = t == TRANSPORT_TLS ? "TLS" : t == TRANSPORT_TCP ? "TCP" : "UDP";
        summaryEventFormat = getEventFormatString(l);
        // The configurations have no time zone option: the events' times are sent as they are.
        summaryIncludeTimezone = PlatformResources.NO.getString(l);
        Integer facility = getFacility();
        summaryFacility = facility != null && facility >= 0 && facility < FACILITY_NAMES.length ? FACILITY_NAMES[facility] : String.valueOf(facility);
        summaryDirect = (isDirect() ? PlatformResources.YES : PlatformResources.NO).getString(l);
        Integer status = getLastStatus();
        int st = status == null ? -1 : status.intValue();
        summaryLastStatus = st < 0 ? "" : new Resource(CoreNamespace.CNS, st == 0 ? "syslogConfigurations.status.failed"
            : "syslogConfigurations.status.ok").getString(l);
        summaryReferenced = (referenced ? PlatformResources.YES : PlatformResources.NO).getString(l);
    }

    public String getSummaryTransport()
    {
        return summaryTransport;
    }

    public String getSummaryEventFormat()
    {
        return summaryEventFormat;
    }

    public String getSummaryIncludeTimezone()
    {
        return summaryIncludeTimezone;
    }

    public String getSummaryFacility()
    {
        return summaryFacility;
    }

    public String getSummaryDirect()
    {
        return summaryDirect;
    }

    /**
     * The last status as text: "" when never sent (or tested), else failed or OK.
     */
    public String getSummaryLastStatus()
    {
        return summaryLastStatus;
    }

    public String getSummaryStatus()
    {
        return summaryLastStatus;
    }

    public String getSummaryReferenced()
    {
        return summaryReferenced;
    }

    public Date getSummaryCertificateExpiry()
    {
        return getCertificateExpiry();
    }

    /**
     * The event format's name.
     */
    public String getEventFormatString(Locale locale)
    {
        Integer format = getEventFormat();
        String key = format == null ? "standard" : format == 1 ? "cef" : format == 3 ? "leef" : "standard";
        return new Resource(CoreNamespace.CNS, "settings.configuration.syslogFormat." + key).getString(locale);
    }

    /**
     * Whether the other configuration sends to the same place in the same way; with
     * includeNames, its name and description must be the same too.
     */
    public boolean matches(SyslogConfiguration other, boolean includeNames)
    {
        if (other == null)
        {
            return false;
        }
        if (includeNames && (!Objects.equals(getName(), other.getName()) || !Objects.equals(getDescription(), other.getDescription())))
        {
            return false;
        }
        return Objects.equals(getServerName(), other.getServerName()) && Objects.equals(getServerPort(), other.getServerPort())
            && Objects.equals(getTransport(), other.getTransport()) && Objects.equals(getEventFormat(), other.getEventFormat())
            && Objects.equals(getFacility(), other.getFacility()) && isDirect() == other.isDirect()
            && Objects.equals(getCertificatePEM(), other.getCertificatePEM())
            && Objects.equals(getCertificateChainPEM(), other.getCertificateChainPEM())
            && Objects.equals(getProperty(PRIVATEKEY), other.getProperty(PRIVATEKEY));
    }

    private String getCertificatePEM()
    {
        return getProperty(CERTIFICATE);
    }

    private String getCertificateChainPEM()
    {
        return getProperty(CERTIFICATECHAIN);
    }

    /**
     * The client certificate (TLS), or null.
     */
    public X509Certificate getCertificate()
    {
        String pem = getCertificatePEM();
        return pem == null || pem.isEmpty() ? null : KeyUtilities.certFromPEM(pem);
    }

    public void setCertificate(X509Certificate certificate)
    {
        setProperty(CERTIFICATE, certificate == null ? "" : KeyUtilities.writeCertToPEM(certificate));
        setCertificateExpiry(certificate == null ? null : certificate.getNotAfter());
    }

    /**
     * The certificates between the client certificate and its root, or null.
     */
    public X509Certificate[] getCertificateChain()
    {
        String pem = getCertificateChainPEM();
        if (pem == null || pem.isEmpty())
        {
            return null;
        }
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        Matcher matcher = PEM_CERTIFICATE.matcher(pem);
        while (matcher.find())
        {
            chain.add(KeyUtilities.certFromPEM(matcher.group(0)));
        }
        return chain.toArray(new X509Certificate[chain.size()]);
    }

    private static final Pattern PEM_CERTIFICATE = Pattern.compile("-----BEGIN CERTIFICATE-----.*?-----END CERTIFICATE-----", Pattern.DOTALL);

    public void setCertificateChain(X509Certificate[] chain)
    {
        StringBuilder pem = new StringBuilder();
        if (chain != null)
        {
            for (X509Certificate certificate : chain)
            {
                pem.append(KeyUtilities.writeCertToPEM(certificate));
            }
        }
        setProperty(CERTIFICATECHAIN, pem.toString());
    }

    /**
     * The private key as stored (encrypted), or "" for none.
     */
    public String getPrivateKey()
    {
        String key = getProperty(PRIVATEKEY);
        return key == null ? "" : key;
    }

    /**
     * The private key of the client certificate, decrypted with the tenant's key, or null
     * (IllegalStateException when the stored key cannot be decrypted).
     */
    public PrivateKey getPrivateKey(ITenantInfoProvider contextOrSession)
    {
        String stored = getPrivateKey();
        if (stored.isEmpty())
        {
            return null;
        }
        try
        {
            return KeyUtilities.privateKeyFromPEM(Crypt.decrypt(stored, ManagerGlobals.getPrivateKey(contextOrSession)));
        }
        catch (GeneralSecurityException | java.io.IOException | DecoderException e)
        {
            throw new IllegalStateException("The private key of syslog configuration " + getName() + " cannot be decrypted", e);
        }
    }

    /**
     * Stores the private key encrypted with the tenant's key (null removes it).
     */
    public void setPrivateKey(PrivateKey privateKey, ITenantInfoProvider contextOrSession)
    {
        if (privateKey == null)
        {
            setProperty(PRIVATEKEY, "");
            return;
        }
        String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(privateKey.getEncoded())
            + "\n-----END PRIVATE KEY-----\n";
        try
        {
            setProperty(PRIVATEKEY, Crypt.encrypt(pem, ManagerGlobals.getPrivateKey(contextOrSession)));
        }
        catch (GeneralSecurityException | java.io.IOException e)
        {
            throw new IllegalStateException("The private key of syslog configuration " + getName() + " cannot be encrypted", e);
        }
    }

    public void validate(TNSession session)
        throws ValidationException
    {
        validateNameAndDescription();
        if (getServerName() == null || !ValidationUtilities.isValidHostnameOrIP(getServerName(), true))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.warning.invalidHostnameOrIP", getServerName()));
        }
        if (getServerPort() == null || !ValidationUtilities.isValidPort(getServerPort().intValue()))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.warning.invalidPortNumber", getServerPort()));
        }
        if (getTransport() == null || getTransport() < TRANSPORT_UDP || getTransport() > TRANSPORT_TLS)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidSyslogTransport"));
        }
        if (getTransport() == TRANSPORT_TLS && getCertificatePEM() != null && !getCertificatePEM().isEmpty() && getPrivateKey().isEmpty())
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.syslogPrivateKeyRequired"));
        }
    }

    public void readParameters(IParameters parameters)
    {
        setName(parameters.getParameterAsString("name"));
        setDescription(parameters.getParameterAsString("description"));
        setServerName(parameters.getParameterAsString("serverName"));
        setServerPort(parameters.getParameterAsInteger("serverPort"));
        setTransport(parameters.getParameterAsInteger("transport"));
        setEventFormat(parameters.getParameterAsInteger("eventFormat"));
        setFacility(parameters.getParameterAsInteger("facility"));
        setDirect(parameters.getParameterAsBoolean("direct"));
    }
}
