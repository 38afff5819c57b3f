/*
 * Holds one row of the directories table as properties keyed by the column-name constants, with
 * the column layout built once into a shared static SchemaTable. The int and boolean getters turn
 * a missing value into 0 or false, and two helpers work out from the stored access method whether
 * the connection is encrypted and whether it binds. validate checks the fields in a fixed order
 * and throws on the first failure. The audit hooks log create, update and delete events under the
 * server address and describe the row, or its changes since an earlier version, as text.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Document;

/**
 * An LDAP directory the manager reads: its computers become the computers of a directory group
 * (HostGroupID; 0 for a directory read for administrators only), and its users and groups can become
 * administrators (AdministratorRoleID, SyncRoleMode). AccessMethod is how the manager connects: 0 LDAP
 * and 1 LDAP with a bind account, 2 LDAPS and 3 LDAPS with a bind account, 4 LDAP with StartTLS and a
 * bind account (the password is stored encrypted with the manager's key). DirectoryType 0 is Microsoft
 * Active Directory, 1 another LDAP server; the *Array constants give each type's defaults, by type.
 */
public class Directory extends TNPersistentObject implements ITNAuditable
{
    public static final String TABLE_NAME = "directories";
    /**
     * Each constant serves both as the property key for getProperty and setProperty and as the
     * column name passed to initSchemaTable, so renaming one changes both.
     */
    public static final String DIRECTORYID = "DirectoryID";
    public static final String SERVERADDRESS = "ServerAddress";
    public static final String SERVERPORT = "ServerPort";
    public static final String ACCESSMETHOD = "AccessMethod";
    public static final String USERID = "UserID";
    public static final String PASSWORD = "Password";
    public static final String NAMINGCONTEXT = "NamingContext";
    public static final String DIRECTORYTYPE = "DirectoryType";
    public static final String SEARCHFILTER = "SearchFilter";
    public static final String HOSTNAMEATTRIBUTE = "HostNameAttribute";
    public static final String HOSTDESCRIPTIONATTRIBUTE = "HostDescriptionAttribute";
    public static final String HOSTUNIQUEATTRIBUTE = "HostUniqueAttribute";
    public static final String HOSTGROUPID = "HostGroupID";
    public static final String CERTIFICATEMODE = "CertificateMode";
    public static final String ADMINISTRATORROLEID = "AdministratorRoleID";
    public static final String ADMINISTRATORLOCKED = "AdministratorLocked";
    public static final String SYNCROLEMODE = "SyncRoleMode";

    /**
     * The access methods form an ordered range: isAccessSecure treats every value from
     * ACCESS_LDAPS (2) upward as encrypted, and validate accepts only 0 through ACCESS_STARTTLS
     * (4).
     */
    public static final int ACCESS_LDAP = 0;
    public static final int ACCESS_LDAP_SIMPLE = 1;
    public static final int ACCESS_LDAPS = 2;
    public static final int ACCESS_LDAPS_SIMPLE = 3;
    public static final int ACCESS_STARTTLS = 4;

    /** DirectoryType: the wizard takes a server with Microsoft's controls for Active Directory (1). */
    public static final int TYPE_LDAP = 0;
    /**
     * Also the upper bound in validate and the second index of the default arrays below, e.g.
     * searchFilterArray[TYPE_ACTIVE_DIRECTORY] is "(objectClass=computer)".
     */
    public static final int TYPE_ACTIVE_DIRECTORY = 1;

    /** The filter that finds computers, by DirectoryType. */
    public static final String[] searchFilterArray = { "(objectClass=device)", "(objectClass=computer)" };

    /** The attributes naming a computer (separated by ";", the first found wins), by DirectoryType. */
    public static final String[] hostNameAttributeArray = { "cn", "dNSHostName;cn" };

    /** The attributes describing a computer, by DirectoryType. */
    public static final String[] hostDescriptionAttributeArray = { "description", "description" };

    /** The attribute that identifies a computer for good, by DirectoryType. */
    public static final String[] hostUniqueAttributeArray = { "entryUUID", "objectGUID" };


    /**
     * Shared by every instance; it is built in the static block and rebuilt by
     * getSchemaTableStatic when null or by reinitialize.
     */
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
        // Builds the table when it is null at this point, so callers never get null back.
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize()
    {
        // Replaces the table shared by every Directory, not just this instance's view.
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // The port defaults to 389, the access method and directory type to 0, the host group and
        // role sync mode to 0, and both flags to false. AdministratorRoleID is the only column
        // with a null default, and Password is the only one chained with exportable(false) and
        // auditEncryptedAsDigest().
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(DIRECTORYID),
            new SchemaColumn(SERVERADDRESS, Types.VARCHAR, "", false, 254).naming(),
            new SchemaColumn(SERVERPORT, Types.INTEGER, Integer.valueOf(389), false),
            new SchemaColumn(ACCESSMETHOD, Types.INTEGER, Integer.valueOf(0), false),
            new SchemaColumn(USERID, Types.VARCHAR, "", false, 1000),
            new SchemaColumn(PASSWORD, Types.VARCHAR, "", false, 2000).exportable(false).auditEncryptedAsDigest(),
            new SchemaColumn(NAMINGCONTEXT, Types.VARCHAR, "", false, 2000),
            new SchemaColumn(DIRECTORYTYPE, Types.INTEGER, Integer.valueOf(0), false),
            new SchemaColumn(SEARCHFILTER, Types.VARCHAR, "", false, 2000),
            new SchemaColumn(HOSTNAMEATTRIBUTE, Types.VARCHAR, "", false, 1000),
            new SchemaColumn(HOSTDESCRIPTIONATTRIBUTE, Types.VARCHAR, "", false, 1000),
            new SchemaColumn(HOSTUNIQUEATTRIBUTE, Types.VARCHAR, "", false, 1000),
            new SchemaColumn(HOSTGROUPID, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(CERTIFICATEMODE, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(ADMINISTRATORROLEID, Types.INTEGER, null, true),
            new SchemaColumn(ADMINISTRATORLOCKED, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(SYNCROLEMODE, Types.INTEGER, PersistentObject.integer0, false) });
    }

    public Directory()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.directory";
    }

    public Integer getDirectoryID()
    {
        return getPropertyAsInteger(DIRECTORYID);
    }

    public void setDirectoryID(Integer directoryID)
    {
        setProperty(DIRECTORYID, directoryID);
    }

    public String getServerAddress()
    {
        return getPropertyAsString(SERVERADDRESS);
    }

    public void setServerAddress(String serverAddress)
    {
        setProperty(SERVERADDRESS, serverAddress);
    }

    public int getServerPort()
    {
        // A missing port reads as 0, which validate then rejects as outside 1 to 65535.
        Integer value = getPropertyAsInteger(SERVERPORT);
        return value == null ? 0 : value.intValue();
    }

    public void setServerPort(int serverPort)
    {
        setProperty(SERVERPORT, serverPort);
    }

    public Integer getAccessMethod()
    {
        // Boxed and possibly null; isAccessSecure and needsCredentials return false for null, and
        // validate rejects it.
        return getPropertyAsInteger(ACCESSMETHOD);
    }

    public void setAccessMethod(Integer accessMethod)
    {
        setProperty(ACCESSMETHOD, accessMethod);
    }

    public String getUserID()
    {
        return getPropertyAsString(USERID);
    }

    public void setUserID(String userID)
    {
        setProperty(USERID, userID);
    }

    public String getPassword()
    {
        return getPropertyAsString(PASSWORD);
    }

    public void setPassword(String password)
    {
        // Stored as given; a change to it appears in getChangedDescription only through
        // appendIfChangedNoInfo.
        setProperty(PASSWORD, password);
    }

    public String getNamingContext()
    {
        return getPropertyAsString(NAMINGCONTEXT);
    }

    public void setNamingContext(String namingContext)
    {
        setProperty(NAMINGCONTEXT, namingContext);
    }

    public Integer getDirectoryType()
    {
        return getPropertyAsInteger(DIRECTORYTYPE);
    }

    public void setDirectoryType(Integer directoryType)
    {
        setProperty(DIRECTORYTYPE, directoryType);
    }

    public String getSearchFilter()
    {
        return getPropertyAsString(SEARCHFILTER);
    }

    public void setSearchFilter(String searchFilter)
    {
        setProperty(SEARCHFILTER, searchFilter);
    }

    public String getHostNameAttribute()
    {
        return getPropertyAsString(HOSTNAMEATTRIBUTE);
    }

    public void setHostNameAttribute(String hostNameAttribute)
    {
        setProperty(HOSTNAMEATTRIBUTE, hostNameAttribute);
    }

    public String getHostDescriptionAttribute()
    {
        return getPropertyAsString(HOSTDESCRIPTIONATTRIBUTE);
    }

    public void setHostDescriptionAttribute(String hostDescriptionAttribute)
    {
        setProperty(HOSTDESCRIPTIONATTRIBUTE, hostDescriptionAttribute);
    }

    public String getHostUniqueAttribute()
    {
        return getPropertyAsString(HOSTUNIQUEATTRIBUTE);
    }

    public void setHostUniqueAttribute(String hostUniqueAttribute)
    {
        setProperty(HOSTUNIQUEATTRIBUTE, hostUniqueAttribute);
    }

    public boolean isCertificateMode()
    {
        Boolean value = getPropertyAsBoolean(CERTIFICATEMODE);
        // A missing flag reads as false.
        return value != null && value.booleanValue();
    }

    public void setCertificateMode(boolean certificateMode)
    {
        setProperty(CERTIFICATEMODE, certificateMode);
    }

    public Integer getAdministratorRoleID()
    {
        return getPropertyAsInteger(ADMINISTRATORROLEID);
    }

    public void setAdministratorRoleID(Integer administratorRoleID)
    {
        setProperty(ADMINISTRATORROLEID, administratorRoleID);
    }

    public boolean isAdministratorLocked()
    {
        Boolean value = getPropertyAsBoolean(ADMINISTRATORLOCKED);
        return value != null && value.booleanValue();
    }

    public void setAdministratorLocked(boolean administratorLocked)
    {
        setProperty(ADMINISTRATORLOCKED, administratorLocked);
    }

    public int getSyncRoleMode()
    {
        // A missing mode reads as 0, the column default.
        Integer value = getPropertyAsInteger(SYNCROLEMODE);
        return value == null ? 0 : value.intValue();
    }

    public void setSyncRoleMode(int syncRoleMode)
    {
        setProperty(SYNCROLEMODE, syncRoleMode);
    }


    public int getHostGroupID()
    {
        // A missing group reads as 0, which is also the column default.
        Integer hostGroupID = getPropertyAsInteger(HOSTGROUPID);
        return hostGroupID == null ? 0 : hostGroupID.intValue();
    }

    public void setHostGroupID(Integer hostGroupID)
    {
        // A null group is stored as 0, so the property never holds null through this setter and
        // matches what getHostGroupID returns for a missing value.
        setProperty(HOSTGROUPID, hostGroupID == null ? PersistentObject.integer0 : hostGroupID);
    }

    public void setHostGroupID(int hostGroupID)
    {
        setProperty(HOSTGROUPID, Integer.valueOf(hostGroupID));
    }

    public void setDirectoryType(int directoryType)
    {
        // Boxes the int; the Integer overload above stores its argument unchanged, null included.
        setProperty(DIRECTORYTYPE, Integer.valueOf(directoryType));
    }

    /**
     * True when the connection is encrypted (LDAPS or StartTLS).
     */
    public boolean isAccessSecure()
    {
        Integer accessMethod = getAccessMethod();
        // Depends on the order of the constants: 2, 3 and 4 pass (e.g. 3 >= 2 gives true), while 0
        // and 1 fail.
        return accessMethod != null && accessMethod.intValue() >= ACCESS_LDAPS;
    }

    /**
     * True when the access method binds with the user ID and password.
     */
    public boolean needsCredentials()
    {
        Integer accessMethod = getAccessMethod();
        // Only the two anonymous methods, 0 and 2, are excluded, so 1, 3 and 4 need a bind
        // account; null gives false.
        return accessMethod != null && accessMethod.intValue() != ACCESS_LDAP && accessMethod.intValue() != ACCESS_LDAPS;
    }

    public void validate()
        throws ValidationException
    {
        // The checks run in this order and only the first failure is thrown. An entry with a blank
        // address and a bad port reports only the address, and an address made of spaces counts as
        // blank.
        if (getServerAddress() == null || getServerAddress().trim().length() == 0)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.directoryServerAddressRequired"));
        }
        // Also catches a missing port, because getServerPort reads it as 0.
        if (getServerPort() < 1 || getServerPort() > 65535)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidPort"));
        }
        Integer accessMethod = getAccessMethod();
        // Accepts exactly the ACCESS_ constants 0 through ACCESS_STARTTLS; a value such as 5 is
        // rejected here.
        if (accessMethod == null || accessMethod.intValue() < ACCESS_LDAP || accessMethod.intValue() > ACCESS_STARTTLS)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.directoryInvalidAccessMethod"));
        }
        // The user ID is required only when needsCredentials holds. For example, access method 4
        // with a blank user ID fails, while method 2 passes. The password is not checked here.
        if (needsCredentials() && (getUserID() == null || getUserID().trim().length() == 0))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.directoryUserIDRequired"));
        }
        Integer directoryType = getDirectoryType();
        // Only 0 and 1 pass, which are the indexes the default arrays provide.
        if (directoryType == null || directoryType.intValue() < TYPE_LDAP || directoryType.intValue() > TYPE_ACTIVE_DIRECTORY)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.directoryInvalidType"));
        }
        // The naming context is required for both directory types, while the search filter and
        // host attributes are not checked.
        if (getNamingContext() == null || getNamingContext().trim().length() == 0)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.directoryNamingContextRequired"));
        }
    }

    public String getName()
    {
        // The server address also serves as the name in audit events and toString, and its column
        // is the one marked naming() in the schema.
        return getServerAddress();
    }

    public void auditCreated(TNSession session)
        throws SQLException
    {
        // Each audit hook records this object under its server address, and the three hooks differ
        // only in the event type.
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.DIRECTORY_CREATED, this, getName(), session);
    }

    public void auditUpdated(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.DIRECTORY_UPDATED, this, getName(), session);
    }

    public void auditDeleted(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.DIRECTORY_DELETED, this, getName(), session);
    }

    public String getFullDescription(Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        // Lists the address, port, access method, user ID, naming context and search filter in the
        // session's locale; the password is left out.
        AuditBuilder audit = new AuditBuilder(session.getLocale());
        audit.append(new Resource(CoreNamespace.CNS, "all.directory.serverAddress"), getServerAddress());
        audit.append(new Resource(CoreNamespace.CNS, "all.directory.serverPort"), Integer.valueOf(getServerPort()));
        // The access method is shown through a resource key built from its number, e.g. method 2
        // looks up "all.directory.accessMethod.2".
        audit.append(new Resource(CoreNamespace.CNS, "all.directory.accessMethod"),
            new Resource(CoreNamespace.CNS, "all.directory.accessMethod." + getAccessMethod()).getString(session.getLocale()));
        audit.append(new Resource(CoreNamespace.CNS, "all.directory.userID"), getUserID());
        audit.append(new Resource(CoreNamespace.CNS, "all.directory.namingContext"), getNamingContext());
        audit.append(new Resource(CoreNamespace.CNS, "all.directory.searchFilter"), getSearchFilter());
        return audit.toString();
    }

    public String getChangedDescription(Date date, Document snapshot, PersistentObject<?> lastObject, Date lastDate, Document lastSnapshot,
        boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        // Any other type, including null (which fails instanceof), gives an empty description.
        if (!(lastObject instanceof Directory))
        {
            return "";
        }
        Directory last = (Directory)lastObject;
        AuditBuilder audit = new AuditBuilder(session.getLocale());
        // Only the fields listed here are compared. Changes to the directory type, host
        // attributes, host group, certificate mode or administrator settings produce no text.
        audit.appendIfChanged(new Resource(CoreNamespace.CNS, "all.directory.serverAddress"), last.getServerAddress(), getServerAddress());
        audit.appendIfChanged(new Resource(CoreNamespace.CNS, "all.directory.serverPort"), Integer.valueOf(last.getServerPort()), Integer.valueOf(getServerPort()));
        audit.appendIfChanged(new Resource(CoreNamespace.CNS, "all.directory.accessMethod"), last.getAccessMethod(), getAccessMethod());
        audit.appendIfChanged(new Resource(CoreNamespace.CNS, "all.directory.userID"), last.getUserID(), getUserID());
        // The password is the only field that goes through appendIfChangedNoInfo instead of
        // appendIfChanged.
        audit.appendIfChangedNoInfo(new Resource(CoreNamespace.CNS, "all.directory.password"), last.getPassword(), getPassword());
        audit.appendIfChanged(new Resource(CoreNamespace.CNS, "all.directory.namingContext"), last.getNamingContext(), getNamingContext());
        audit.appendIfChanged(new Resource(CoreNamespace.CNS, "all.directory.searchFilter"), last.getSearchFilter(), getSearchFilter());
        return audit.toString();
    }

    public String toString()
    {
        // Same as getName: the server address.
        return getName();
    }
}
