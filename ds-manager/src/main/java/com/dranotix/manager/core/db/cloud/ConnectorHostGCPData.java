/*
 * Maps one row of the connectorhostgcpdatas table, which holds the Google Cloud details of a
 * connector computer. Unlike the other row classes here, its columns are typed SchemaColumn
 * objects kept in static fields. initSchemaTable puts those same objects into the shared
 * SchemaTable, and the accessors pass them to the typed getProperty and setProperty. Values
 * therefore come back as Integer, Long or String without casts.
 */
package com.dranotix.manager.core.db.cloud;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * The Google Cloud data of a connector computer: its numeric instance ID, project, zone, addresses,
 * virtual CPUs and memory.
 */
public class ConnectorHostGCPData extends TNPersistentObject
{
    public static final String TABLE_NAME = "connectorhostgcpdatas";
    /**
     * Each constant is both a schema column and the key its accessors use; its generic parameter
     * has to agree with the SQL type, as Long does with BIGINT for InstanceId.
     */
    public static final SchemaColumn<Integer> CONNECTORHOSTGCPDATAID = new SchemaColumn<Integer>("ConnectorHostGCPDataID");
    /**
     * ConnectorHostID references connectorhosts.ConnectorHostID with CASCADE, while HostID below
     * is declared with no foreign key reference.
     */
    public static final SchemaColumn<Integer> CONNECTORHOSTID_COLUMN = new SchemaColumn<Integer>("ConnectorHostID", Types.INTEGER, PersistentObject.integer0, false).foreignKey("connectorhosts", "ConnectorHostID", SchemaColumn.CASCADE);
    public static final SchemaColumn<Integer> HOSTID = new SchemaColumn<Integer>("HostID", Types.INTEGER, null, true);
    /**
     * The instance ID is numeric here (BIGINT), unlike the text InstanceID of ConnectorHost and
     * CloudInstance.
     */
    public static final SchemaColumn<Long> INSTANCEID_COLUMN = new SchemaColumn<Long>("InstanceId", Types.BIGINT, null, true);
    public static final SchemaColumn<String> GOOGLEPROJECTID = new SchemaColumn<String>("GoogleProjectId", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<String> ZONENAME = new SchemaColumn<String>("ZoneName", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<String> PRIVATEIP = new SchemaColumn<String>("PrivateIP", Types.VARCHAR, "", false, 64);
    public static final SchemaColumn<String> PUBLICIP = new SchemaColumn<String>("PublicIP", Types.VARCHAR, "", false, 64);
    public static final SchemaColumn<Integer> CPUCOUNT = new SchemaColumn<Integer>("CPUCount", Types.INTEGER, null, true);
    public static final SchemaColumn<Integer> MEMORYMB = new SchemaColumn<Integer>("MemoryMB", Types.INTEGER, null, true);

    private static SchemaTable schemaTable;

    /**
     * Java runs static initializers in textual order, so the column constants above already exist
     * when this block calls initSchemaTable. Placed above them, the block would put nulls into the
     * schema.
     */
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

    /**
     * Rebuilds the table from the same column objects, so the typed constants stay the ones held
     * in the schema.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // The order of this array sets the column order, and a new column constant has to be added
        // here to become part of the schema.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            CONNECTORHOSTGCPDATAID, CONNECTORHOSTID_COLUMN, HOSTID, INSTANCEID_COLUMN, GOOGLEPROJECTID, ZONENAME, PRIVATEIP, PUBLICIP, CPUCOUNT, MEMORYMB });
    }

    public ConnectorHostGCPData()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.connectorHostGCPData";
    }

    public Integer getConnectorHostGCPDataID()
    {
        return getProperty(CONNECTORHOSTGCPDATAID);
    }

    public void setConnectorHostGCPDataID(Integer connectorHostGCPDataID)
    {
        setProperty(CONNECTORHOSTGCPDATAID, connectorHostGCPDataID);
    }

    public Integer getConnectorHostID()
    {
        return getProperty(CONNECTORHOSTID_COLUMN);
    }

    public void setConnectorHostID(Integer connectorHostID)
    {
        setProperty(CONNECTORHOSTID_COLUMN, connectorHostID);
    }

    public Integer getHostID()
    {
        return getProperty(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public Long getInstanceId()
    {
        return getProperty(INSTANCEID_COLUMN);
    }

    public void setInstanceId(Long instanceId)
    {
        setProperty(INSTANCEID_COLUMN, instanceId);
    }

    public String getGoogleProjectId()
    {
        return getProperty(GOOGLEPROJECTID);
    }

    public void setGoogleProjectId(String googleProjectId)
    {
        setProperty(GOOGLEPROJECTID, googleProjectId);
    }

    public String getZoneName()
    {
        return getProperty(ZONENAME);
    }

    public void setZoneName(String zoneName)
    {
        setProperty(ZONENAME, zoneName);
    }

    public String getPrivateIP()
    {
        return getProperty(PRIVATEIP);
    }

    public void setPrivateIP(String privateIP)
    {
        setProperty(PRIVATEIP, privateIP);
    }

    public String getPublicIP()
    {
        return getProperty(PUBLICIP);
    }

    public void setPublicIP(String publicIP)
    {
        setProperty(PUBLICIP, publicIP);
    }

    public Integer getCPUCount()
    {
        return getProperty(CPUCOUNT);
    }

    public void setCPUCount(Integer cPUCount)
    {
        setProperty(CPUCOUNT, cPUCount);
    }

    public Integer getMemoryMB()
    {
        return getProperty(MEMORYMB);
    }

    public void setMemoryMB(Integer memoryMB)
    {
        setProperty(MEMORYMB, memoryMB);
    }
}
