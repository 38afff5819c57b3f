/*
 * Maps one summary row per computer, keyed by the computer's ID, onto typed getters and setters
 * over the TNPersistentObject property store. A static schema is built when the class loads and is
 * rebuilt on demand. It lists the key (also a foreign key to hosts), the version, two display
 * texts, a managed flag and an update time. The version is kept in comparable form, and
 * getReadableAgentVersion turns it back for display.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

import java.util.Date;

/**
 * A summary of one computer for reports and searches that would otherwise read every hosts row:
 * its agent version (in the comparable form of StringUtilities.toComparableVersion, so that SQL can
 * compare versions), its platform as shown, and whether the manager manages its agent. The key is
 * the HostID, so Criteria.join(HostSummary.class) on hosts joins it. Host.save keeps it current.
 */
public class HostSummary extends TNPersistentObject
{
    public static final String TABLE_NAME = "hostsummaries2";
    public static final String HOSTID = "HostID";
    public static final String AGENTVERSION = "AgentVersion";
    /**
     * Public so other code can name the same column definition the schema uses: VARCHAR sized 64
     * with an empty-string default.
     */
    public static final SchemaColumn<String> AGENTVERSION_COLUMN = new SchemaColumn<String>(AGENTVERSION, Types.VARCHAR, "", false, 64);
    public static final String DISPLAYPLATFORM = "DisplayPlatform";
    public static final String DISPLAYPLATFORMFULL = "DisplayPlatformFull";
    public static final String ISMANAGED = "IsManaged";
    public static final String LASTUPDATED = "LastUpdated";

    /**
     * Shared by every instance; initSchemaTable replaces it for all of them at once.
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
        // Rebuilt only if the reference is null; otherwise the table built by the static block is
        // returned.
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Rebuilds the static schema, so the change affects every HostSummary, not only this one.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // HostID is an INTEGER with no default and a foreign key to hosts.HostID declared with
        // SchemaColumn.CASCADE, so each summary row names an existing computer.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn<Integer>(HOSTID, Types.INTEGER, null, false, 0, 0, 0, true, false, false).foreignKey(Host.TABLE_NAME, Host.HOSTID, SchemaColumn.CASCADE),
            AGENTVERSION_COLUMN,
            new SchemaColumn(DISPLAYPLATFORM, Types.VARCHAR, "", false, 254),
            new SchemaColumn(DISPLAYPLATFORMFULL, Types.VARCHAR, "", false, 1000),
            new SchemaColumn(ISMANAGED, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(LASTUPDATED, Types.TIMESTAMP, null, true) });
    }

    public HostSummary()
    {
        // Resource key under which messages name this kind of object.
        this.friendlyNameResourceKey = "all.databaseObjectNames.hostSummary";
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public String getAgentVersion()
    {
        return getPropertyAsString(AGENTVERSION);
    }

    public void setAgentVersion(String agentVersion)
    {
        setProperty(AGENTVERSION, agentVersion);
    }

    public String getDisplayPlatform()
    {
        return getPropertyAsString(DISPLAYPLATFORM);
    }

    public void setDisplayPlatform(String displayPlatform)
    {
        setProperty(DISPLAYPLATFORM, displayPlatform);
    }

    public String getDisplayPlatformFull()
    {
        return getPropertyAsString(DISPLAYPLATFORMFULL);
    }

    public void setDisplayPlatformFull(String displayPlatformFull)
    {
        setProperty(DISPLAYPLATFORMFULL, displayPlatformFull);
    }

    public boolean isManaged()
    {
        // An unset or NULL value reads as false, the same as the column's FALSE default.
        Boolean value = getPropertyAsBoolean(ISMANAGED);
        return value != null && value.booleanValue();
    }

    public void setManaged(boolean isManaged)
    {
        setProperty(ISMANAGED, isManaged);
    }

    public Date getLastUpdated()
    {
        return getPropertyAsDate(LASTUPDATED);
    }

    public void setLastUpdated(Date lastUpdated)
    {
        setProperty(LASTUPDATED, lastUpdated);
    }


    /**
     * The agent version in readable form (AgentVersion holds the comparable form).
     */
    public String getReadableAgentVersion()
    {
        // Converts on each call from the stored comparable form; nothing readable is cached.
        return StringUtilities.toReadableVersion(getAgentVersion());
    }
}
