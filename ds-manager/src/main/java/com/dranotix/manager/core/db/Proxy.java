/*
 * Maps one row of the proxies table to typed properties, with the table schema built once in a
 * static initializer and rebuilt on demand. readParameters fills the object from a request, and
 * validateProperties checks it before it is stored. The audit methods write a system event on
 * create, update and delete, and the description methods supply the localized audit text.
 * populateSummaryFields works out transient display strings that the list getters return. The
 * password is never part of the audit text, and readParameters skips the masked value that
 * ProxyPeer.populateSummaryFields puts in its place.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.IParameters;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import org.w3c.dom.Document;

import java.sql.SQLException;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import java.util.Date;

/**
 * A proxy server that the manager, relays or agents connect through: its address, port and
 * protocol (0: HTTP, 1: SOCKS4, 2: SOCKS5), and the credentials it may ask for.
 */
public class Proxy extends TNPersistentObject implements ITNAuditable
{
    public static final String TABLE_NAME = "proxies";
    public static final SchemaColumn<Integer> PROXYID = new SchemaColumn<Integer>("ProxyID");
    public static final SchemaColumn<String> TBUID = new SchemaColumn<String>("TBUID", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<String> NAME = new SchemaColumn<String>("Name", Types.VARCHAR, "", false, 254).uniqueKey().naming();
    public static final SchemaColumn<String> DESCRIPTION = new SchemaColumn<String>("Description", Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH);
    public static final SchemaColumn<String> ADDRESS = new SchemaColumn<String>("Address", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<String> PORT = new SchemaColumn<String>("Port", Types.VARCHAR, "", false, 16);
    public static final SchemaColumn<Integer> PROTOCOL = new SchemaColumn<Integer>("Protocol", Types.INTEGER, 0, false);
    /**
     * This is the only column that defaults to null and accepts it, which is why
     * isRequireAuthentication has to treat null as false.
     */
    public static final SchemaColumn<Boolean> REQUIREAUTHENTICATION = new SchemaColumn<Boolean>("RequireAuthentication", Types.BOOLEAN, null, true);
    public static final SchemaColumn<String> USERNAME = new SchemaColumn<String>("UserName", Types.VARCHAR, "", false, 254);
    /**
     * Kept as long text and marked not exportable. The masking in ProxyPeer and the check in
     * readParameters both act on this column.
     */
    public static final SchemaColumn<String> PASSWORD = new SchemaColumn<String>("Password", Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE).exportable(false);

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
        // If the static field was never set, the schema is built on first use, so callers always
        // get a table back.
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Rebuilds the shared static schema from the column constants. This replaces the schema for
     * every Proxy, not just this instance.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // The order of this array is the order the columns are registered in the schema. A new
        // SchemaColumn constant does nothing until it is added here.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            PROXYID, TBUID, NAME, DESCRIPTION, ADDRESS, PORT, PROTOCOL, REQUIREAUTHENTICATION, USERNAME, PASSWORD });
    }

    public Proxy()
    {
        // This is a resource key, not display text. It is resolved wherever the object's friendly
        // type name is shown.
        this.friendlyNameResourceKey = "all.databaseObjectNames.proxy";
    }

    public Integer getProxyID()
    {
        return getProperty(PROXYID);
    }

    public void setProxyID(Integer proxyID)
    {
        setProperty(PROXYID, proxyID);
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

    public String getAddress()
    {
        return getProperty(ADDRESS);
    }

    public void setAddress(String address)
    {
        setProperty(ADDRESS, address);
    }

    public String getPort()
    {
        return getProperty(PORT);
    }

    public void setPort(String port)
    {
        setProperty(PORT, port);
    }

    public Integer getProtocol()
    {
        return getProperty(PROTOCOL);
    }

    public void setProtocol(Integer protocol)
    {
        setProperty(PROTOCOL, protocol);
    }

    public Boolean getRequireAuthentication()
    {
        return getProperty(REQUIREAUTHENTICATION);
    }

    public void setRequireAuthentication(Boolean requireAuthentication)
    {
        setProperty(REQUIREAUTHENTICATION, requireAuthentication);
    }

    public String getUserName()
    {
        return getProperty(USERNAME);
    }

    public void setUserName(String userName)
    {
        setProperty(USERNAME, userName);
    }

    public String getPassword()
    {
        return getProperty(PASSWORD);
    }

    public void setPassword(String password)
    {
        setProperty(PASSWORD, password);
    }


    public void auditCreated(TNSession session)
        throws SQLException
    {
        // The three audit hooks differ only in event type, and each one records the proxy's
        // current name with the event.
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.PROXY_CREATED, this, getName(), session);
    }

    public void auditUpdated(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.PROXY_UPDATED, this, getName(), session);
    }

    public void auditDeleted(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.PROXY_DELETED, this, getName(), session);
    }

    public String getFullDescription(Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        // Builds the full description from name, description, address, port, protocol and user
        // name, in that order. The protocol is appended as its raw number, and the password and
        // RequireAuthentication are left out.
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        builder.append(AuditBuilder.NAME, getName());
        builder.append(AuditBuilder.DESCRIPTION, getDescription());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.address"), getAddress());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.port"), getPort());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.protocol"), getProtocol());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.userName"), getUserName());
        return builder.toString();
    }

    public String getChangedDescription(Date date, Document snapshot, PersistentObject<?> lastObject, Date lastDate, Document lastSnapshot,
        boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        // Comparing with a null or a non-Proxy earlier object returns an empty string instead of
        // throwing.
        if (!(lastObject instanceof Proxy))
        {
            return "";
        }
        Proxy last = (Proxy)lastObject;
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        // The same six fields as getFullDescription are compared here, so a change to only the
        // password or RequireAuthentication adds nothing to the text.
        builder.appendIfChanged(AuditBuilder.NAME, last.getName(), getName());
        builder.appendIfChanged(AuditBuilder.DESCRIPTION, last.getDescription(), getDescription());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.address"), last.getAddress(), getAddress());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.port"), last.getPort(), getPort());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.protocol"), last.getProtocol(), getProtocol());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.userName"), last.getUserName(), getUserName());
        return builder.toString();
    }

    protected void validateNameAndDescription()
        throws ValidationException
    {
        // A name made only of spaces, such as "   ", fails this check because it trims to length
        // 0.
        if (getName() == null || getName().trim().length() == 0)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        // The message always reports 254, the NAME column size, no matter what limit isValidName
        // applies.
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

    /**
     * Both fields are transient and start empty, so before populateSummaryFields runs the getters
     * return "".
     */
    private transient String summaryDescription = "";
    private transient String summaryProtocol = "";

    /**
     * The description on one line (for the list); set by populateSummaryFields.
     */
    public String getSummaryDescription()
    {
        return summaryDescription == null ? "" : summaryDescription;
    }

    /**
     * The protocol's name as the properties screen shows it; set by populateSummaryFields.
     */
    public String getSummaryProtocol()
    {
        return summaryProtocol == null ? "" : summaryProtocol;
    }

    /**
     * Fills the list columns: the description on one line and the protocol's name.
     */
    public void populateSummaryFields(ITimeZoneAndLocaleProvider localeProvider)
    {
        String description = getDescription();
        // Only "\n" and "\r\n" line breaks are replaced. For example "a\r\nb\nc" becomes "a b c",
        // while a lone "\r" stays in the text.
        summaryDescription = description == null ? "" : description.replaceAll("\\r?\\n", " ");
        Integer protocol = getProtocol();
        String key = null;
        // A null protocol, or a number other than 0, 1 or 2 (for example 7), leaves the key null.
        if (protocol != null)
        {
            switch (protocol.intValue())
            {
                case PROTOCOL_HTTP:
                    key = "proxyProperties.protocol.http";
                    break;
                case PROTOCOL_SOCKS4:
                    key = "proxyProperties.protocol.socks4";
                    break;
                case PROTOCOL_SOCKS5:
                    key = "proxyProperties.protocol.socks5";
                    break;
                default:
                    break;
            }
        }
        // The protocol name is looked up in the caller's locale; with no key it becomes an empty
        // string.
        summaryProtocol = key == null ? "" : new Resource(CoreNamespace.CNS, key).getString(localeProvider);
    }

    /** Protocol values, as the REST Proxy.Protocol numbers them (the smart protection and
     *  manager cloud proxies must be HTTP). */
    public static final int PROTOCOL_HTTP = 0;
    public static final int PROTOCOL_SOCKS4 = 1;
    public static final int PROTOCOL_SOCKS5 = 2;

    public boolean isRequireAuthentication()
    {
        Boolean value = getRequireAuthentication();
        // Null or false both give false, so a row stored without the flag counts as not needing
        // authentication.
        return value != null && value;
    }

    /**
     * An int overload next to setProtocol(Integer); readParameters uses it to store its HTTP
     * fallback.
     */
    public void setProtocol(int protocol)
    {
        setProperty(PROTOCOL, protocol);
    }

    public void validate()
        throws ValidationException
    {
        validateNameAndDescription();
        // The checks run in order (name, address, port), and only the first failure is thrown. A
        // null address is rejected here, and the message carries that null value.
        if (getAddress() == null || !ValidationUtilities.isValidHostnameOrIP(getAddress(), true))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.warning.invalidHostnameOrIP", getAddress()));
        }
        // The port is stored as text, so isValidPort checks a string, for example "8080".
        if (getPort() == null || !ValidationUtilities.isValidPort(getPort()))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.warning.invalidPortNumber", getPort()));
        }
    }

    public void validateProperties()
        throws Exception
    {
        // The generic property checks run first, and this class's own validate runs only if they
        // pass.
        super.validateProperties();
        validate();
    }

    public void readParameters(IParameters parameters)
    {
        setName(parameters.getParameterAsString("name"));
        setDescription(parameters.getParameterAsString("description"));
        setAddress(parameters.getParameterAsString("address"));
        setPort(parameters.getParameterAsString("port"));
        Integer protocol = parameters.getParameterAsInteger("protocol");
        // If the request has no protocol, HTTP (0) is used, so a proxy read from a form never has
        // a null protocol.
        setProtocol(protocol == null ? PROTOCOL_HTTP : protocol.intValue());
        setRequireAuthentication(parameters.getParameterAsBoolean("requireAuthentication"));
        setUserName(parameters.getParameterAsString("userName"));
        String password = parameters.getParameterAsString("password");
        // The eight-asterisk value is the mask that list screens show, so posting it back leaves
        // the stored password as it was. A missing password parameter also keeps the old value,
        // which means this path cannot clear a password.
        if (password != null && !password.equals("********"))
        {
            setPassword(password);
        }
    }
}
