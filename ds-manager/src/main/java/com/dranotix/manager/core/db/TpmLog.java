/*
 * Maps a row of the tpmlogs table, with each row tied to a host through HostID. The schema is
 * built once into a static SchemaTable shared by all instances. Getters and setters read and write
 * named properties, and the two index getters return primitive ints instead of nullable Integers.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * One entry of the TPM event log of an ESXi server as last read: its index, the platform
 * configuration register it extends, its class, the hash of the measured data, the component and
 * details.
 */
public class TpmLog extends TNPersistentObject
{
    public static final String TABLE_NAME = "tpmlogs";
    public static final String TPMLOGID = "TpmLogID";
    public static final String HOSTID = "HostID";
    public static final String LOGINDEX = "LogIndex";
    public static final String PCRINDEX = "PcrIndex";
    public static final String LOGCLASS = "LogClass";
    public static final String DATAHASH = "DataHash";
    public static final String COMPONENTNAME = "ComponentName";
    public static final String DETAILS = "Details";

    /**
     * Shared by every instance; built by the static initializer, and rebuilt by reinitialize or
     * when it is found null.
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
        // HostID is a non-null foreign key to hosts.HostID declared with cascade; the class and
        // hash columns hold up to 254 characters, the component name up to 1024, and the details
        // column is long text of the maximum size.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(TPMLOGID),
            new SchemaColumn(HOSTID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("hosts", "HostID", SchemaColumn.CASCADE),
            new SchemaColumn(LOGINDEX, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(PCRINDEX, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(LOGCLASS, Types.VARCHAR, "", false, 254),
            new SchemaColumn(DATAHASH, Types.VARCHAR, "", false, 254),
            new SchemaColumn(COMPONENTNAME, Types.VARCHAR, "", false, 1024),
            new SchemaColumn(DETAILS, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE) });
    }

    public TpmLog()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.tpmLog";
    }

    public Integer getTpmLogID()
    {
        return getPropertyAsInteger(TPMLOGID);
    }

    public void setTpmLogID(Integer tpmLogID)
    {
        setProperty(TPMLOGID, tpmLogID);
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    /**
     * Unboxes to int, so an unset index reads as 0, the same as a stored 0.
     */
    public int getLogIndex()
    {
        Integer value = getPropertyAsInteger(LOGINDEX);
        return value == null ? 0 : value;
    }

    /**
     * The int is boxed when stored, so this setter cannot clear the column to null.
     */
    public void setLogIndex(int logIndex)
    {
        setProperty(LOGINDEX, logIndex);
    }

    /**
     * Same as getLogIndex: an unset register index reads as 0.
     */
    public int getPcrIndex()
    {
        Integer value = getPropertyAsInteger(PCRINDEX);
        return value == null ? 0 : value;
    }

    public void setPcrIndex(int pcrIndex)
    {
        setProperty(PCRINDEX, pcrIndex);
    }

    public String getLogClass()
    {
        return getPropertyAsString(LOGCLASS);
    }

    public void setLogClass(String logClass)
    {
        setProperty(LOGCLASS, logClass);
    }

    public String getDataHash()
    {
        return getPropertyAsString(DATAHASH);
    }

    public void setDataHash(String dataHash)
    {
        setProperty(DATAHASH, dataHash);
    }

    public String getComponentName()
    {
        return getPropertyAsString(COMPONENTNAME);
    }

    public void setComponentName(String componentName)
    {
        setProperty(COMPONENTNAME, componentName);
    }

    public String getDetails()
    {
        return getPropertyAsString(DETAILS);
    }

    public void setDetails(String details)
    {
        setProperty(DETAILS, details);
    }
}
