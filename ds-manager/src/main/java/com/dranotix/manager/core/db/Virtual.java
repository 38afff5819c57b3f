/*
 * Maps one row of the virtuals table to a persistent object whose typed accessors read and write
 * named columns through the inherited property store. The schema is built once in a static block,
 * shared by every instance and rebuilt on reinitialize. The linked NSX manager is kept in a plain
 * field outside the schema, so the NSX getters answer only from a manager set on this instance and
 * fall back to empty text or 0 otherwise. The audit hooks record create, update and delete events
 * under the server address as name. The audit descriptions list the address, port, user and NSX
 * address but not the passwords.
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
import java.util.Date;

/**
 * A vCenter connector: the vCenter server and account (the password encrypted with the tenant's
 * key) whose inventory is synchronized into the host group (HostGroupID), the administrator and
 * password of the vCenter client plug-in (ClientAdminID 0: none), the appliance network addresses,
 * the vCenter version and build, and the NSX manager it is linked to (NSXManagerID,
 * NSXManager.NSX_ID_NONE for none). The NSX values are those of the linked manager, which the peer
 * reads with the connector.
 */
public class Virtual extends TNPersistentObject implements ITNAuditable
{
    public static final String TABLE_NAME = "virtuals";
    /**
     * Each column name below is also the property key that the accessors pass to getPropertyAs…
     * and setProperty, so renaming a constant changes the stored column as well.
     */
    public static final String VIRTUALID = "VirtualID";
    public static final String HOSTGROUPID = "HostGroupID";
    public static final String SERVERADDRESS = "ServerAddress";
    public static final String SERVERPORT = "ServerPort";
    public static final String USERID = "UserID";
    public static final String PASSWORD = "Password";
    public static final String CLIENTADMINID = "ClientAdminID";
    public static final String CLIENTPASSWORD = "ClientPassword";
    public static final String NSXMANAGERID = "NSXManagerID";
    public static final String VMKIP = "VMKIP";
    public static final String DSVAIP = "DSVAIP";
    public static final String SUBNETMASK = "SubNetMask";
    public static final String VERSION = "Version";
    public static final String BUILD = "Build";

    /**
     * Shared by all instances; the static block sets it, and each later call to initSchemaTable
     * replaces it.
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

    /**
     * Builds the table if the field is null, so this method does not return null.
     */
    public static SchemaTable getSchemaTableStatic()
    {
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Rebuilds the shared static schema, which affects every Virtual instance and not only this
     * one.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // HostGroupID is the one column here declared nullable, and it references
        // hostgroups.HostGroupID with cascade. ServerPort defaults to 443, and ClientAdminID and
        // NSXManagerID default to 0. Both password columns are marked not exportable.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(VIRTUALID),
            new SchemaColumn(HOSTGROUPID, Types.INTEGER, null, true).foreignKey("hostgroups", "HostGroupID", SchemaColumn.CASCADE),
            new SchemaColumn(SERVERADDRESS, Types.VARCHAR, "", false, 254),
            new SchemaColumn(SERVERPORT, Types.INTEGER, Integer.valueOf(443), false),
            new SchemaColumn(USERID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(PASSWORD, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE).exportable(false),
            new SchemaColumn(CLIENTADMINID, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(CLIENTPASSWORD, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE).exportable(false),
            new SchemaColumn(NSXMANAGERID, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(VMKIP, Types.VARCHAR, "", false, 64),
            new SchemaColumn(DSVAIP, Types.VARCHAR, "", false, 64),
            new SchemaColumn(SUBNETMASK, Types.VARCHAR, "", false, 64),
            new SchemaColumn(VERSION, Types.VARCHAR, "", false, 64),
            new SchemaColumn(BUILD, Types.VARCHAR, "", false, 64) });
    }

    public Virtual()
    {
        // Resource key of the name under which this object type is shown.
        this.friendlyNameResourceKey = "all.databaseObjectNames.virtual";
    }

    public Integer getVirtualID()
    {
        return getPropertyAsInteger(VIRTUALID);
    }

    public void setVirtualID(Integer virtualID)
    {
        setProperty(VIRTUALID, virtualID);
    }

    public Integer getHostGroupID()
    {
        return getPropertyAsInteger(HOSTGROUPID);
    }

    public void setHostGroupID(Integer hostGroupID)
    {
        setProperty(HOSTGROUPID, hostGroupID);
    }

    public String getServerAddress()
    {
        return getPropertyAsString(SERVERADDRESS);
    }

    public void setServerAddress(String serverAddress)
    {
        setProperty(SERVERADDRESS, serverAddress);
    }

    /**
     * Maps an unset port to 0, which validate then rejects as out of range.
     */
    public int getServerPort()
    {
        Integer value = getPropertyAsInteger(SERVERPORT);
        return value == null ? 0 : value;
    }

    public void setServerPort(int serverPort)
    {
        setProperty(SERVERPORT, serverPort);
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
        setProperty(PASSWORD, password);
    }

    /**
     * The administrator the vCenter's client plug-in signs in as; 0 when the plug-in is off.
     */
    public Integer getClientAdminID()
    {
        Integer value = getPropertyAsInteger(CLIENTADMINID);
        // Reads a null column as 0, the same value the setter stores for null, so callers can
        // compare with 0 without a null check.
        return value == null ? Integer.valueOf(0) : value;
    }

    public void setClientAdminID(Integer clientAdminID)
    {
        setProperty(CLIENTADMINID, clientAdminID == null ? Integer.valueOf(0) : clientAdminID);
    }

    public String getClientPassword()
    {
        return getPropertyAsString(CLIENTPASSWORD);
    }

    public void setClientPassword(String clientPassword)
    {
        setProperty(CLIENTPASSWORD, clientPassword);
    }

    public Integer getNSXManagerID()
    {
        return getPropertyAsInteger(NSXMANAGERID);
    }

    public void setNSXManagerID(Integer nSXManagerID)
    {
        setProperty(NSXMANAGERID, nSXManagerID);
    }

    public String getVMKIP()
    {
        return getPropertyAsString(VMKIP);
    }

    public void setVMKIP(String vMKIP)
    {
        setProperty(VMKIP, vMKIP);
    }

    public String getDSVAIP()
    {
        return getPropertyAsString(DSVAIP);
    }

    public void setDSVAIP(String dSVAIP)
    {
        setProperty(DSVAIP, dSVAIP);
    }

    public String getSubNetMask()
    {
        return getPropertyAsString(SUBNETMASK);
    }

    public void setSubNetMask(String subNetMask)
    {
        setProperty(SUBNETMASK, subNetMask);
    }

    public String getVersion()
    {
        return getPropertyAsString(VERSION);
    }

    public void setVersion(String version)
    {
        setProperty(VERSION, version);
    }

    public String getBuild()
    {
        return getPropertyAsString(BUILD);
    }

    public void setBuild(String build)
    {
        setProperty(BUILD, build);
    }


    /**
     * Each audit hook records its event type with getName, which is the server address.
     */
    public void auditCreated(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.VIRTUAL_CREATED, this, getName(), session);
    }

    public void auditUpdated(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.VIRTUAL_UPDATED, this, getName(), session);
    }

    public void auditDeleted(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.VIRTUAL_DELETED, this, getName(), session);
    }

    /**
     * The full audit text covers name, address, port, user and NSX address, and leaves out both
     * passwords and the appliance addresses. The NSX address is "" unless a manager was set on
     * this object.
     */
    public String getFullDescription(Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        builder.append(AuditBuilder.NAME, getName());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.serverAddress"), getServerAddress());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.serverPort"), getServerPort());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.userID"), getUserID());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.nsxAddress"), getNSXAddress());
        return builder.toString();
    }

    public String getChangedDescription(Date date, Document snapshot, PersistentObject<?> lastObject, Date lastDate, Document lastSnapshot,
        boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        // A previous object that is null or of another type fails instanceof, so the result is an
        // empty description rather than an exception.
        if (!(lastObject instanceof Virtual))
        {
            return "";
        }
        Virtual last = (Virtual)lastObject;
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        // Passes old and new values of the same five fields as getFullDescription, old value
        // first. An object without a set manager contributes "" as its NSX address.
        builder.appendIfChanged(AuditBuilder.NAME, last.getName(), getName());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.serverAddress"), last.getServerAddress(), getServerAddress());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.serverPort"), last.getServerPort(), getServerPort());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.userID"), last.getUserID(), getUserID());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.nsxAddress"), last.getNSXAddress(), getNSXAddress());
        return builder.toString();
    }

    public String toString()
    {
        return getName();
    }

    /**
     * A plain field, not a schema property, so it is not part of the row's columns; it stays null
     * until setNSXManager is called.
     */
    private NSXManager nsxManager;

    /**
     * The connector's name: its vCenter server.
     */
    public String getName()
    {
        return getServerAddress();
    }

    /**
     * The linked NSX manager (set by the peer's selects); null when none.
     */
    public NSXManager getNSXManager()
    {
        return nsxManager;
    }

    public void setNSXManager(NSXManager nsxManager)
    {
        this.nsxManager = nsxManager;
    }

    /**
     * True only for a set ID other than NSX_ID_NONE, so null or NSX_ID_NONE gives false. Unlike
     * isNSXV and isNSXPolicySync, it works without the manager object being loaded.
     */
    public boolean isNSX()
    {
        Integer id = getNSXManagerID();
        return id != null && !NSXManager.NSX_ID_NONE.equals(id);
    }

    public boolean isNSXV()
    {
        // Needs both a linked ID and a set manager, so an ID without a loaded manager answers
        // false.
        return isNSX() && nsxManager != null && nsxManager.isNSXV();
    }

    public boolean isNSXPolicySync()
    {
        return isNSX() && nsxManager != null && nsxManager.isNSXPolicySync();
    }

    /**
     * This getter and the NSX getters after it return "" or 0 when no manager is set, instead of
     * throwing.
     */
    public String getNSXAddress()
    {
        return nsxManager == null ? "" : nsxManager.getNSXAddress();
    }

    public int getNSXPort()
    {
        return nsxManager == null ? 0 : nsxManager.getNSXPort();
    }

    public String getNSXUserID()
    {
        return nsxManager == null ? "" : nsxManager.getNSXUserID();
    }

    public String getNSXPassword()
    {
        return nsxManager == null ? "" : nsxManager.getNSXPassword();
    }

    public int getNSXType()
    {
        return nsxManager == null ? 0 : nsxManager.getNSXType();
    }

    public String getWebServerUrlForAppliance()
    {
        return nsxManager == null ? "" : nsxManager.getWebServerUrlForAppliance();
    }

    /**
     * Checks the connector before it is saved: a server address, a port in range and valid
     * appliance addresses (when given).
     */
    public void validate()
        throws ValidationException
    {
        // Rejects a server address that is null, empty or blank (for example "  "); the checks
        // stop at the first failure.
        if (getServerAddress() == null || getServerAddress().trim().isEmpty())
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.virtualServerAddressRequired"));
        }
        // Accepts 1 to 65535. An unset port reads as 0 and fails here, while the schema default of
        // 443 passes.
        if (getServerPort() <= 0 || getServerPort() > 65535)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidPort"));
        }
        // Both appliance addresses are checked the same way; a null or empty one is skipped
        // because it is optional.
        for (String address : new String[] { getVMKIP(), getDSVAIP() })
        {
            if (address != null && !address.isEmpty() && !ValidationUtilities.isValidIP(address, false, true))
            {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidIPAddress"));
            }
        }
    }
}
