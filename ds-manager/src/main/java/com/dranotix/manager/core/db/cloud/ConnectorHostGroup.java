/*
 * Maps one row of the connectorhostgroups table, linking a host group to the connector resource it
 * mirrors through a connector type, a resource type and a resource ID. Its column layout lives in
 * one SchemaTable shared by all instances, built when the class loads and rebuilt on demand, while
 * the getters and setters read and write named properties of the persistence base class.
 */
package com.dranotix.manager.core.db.cloud;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * A computer group that a cloud connector synchronizes (a project, folder or zone of the provider).
 */
public class ConnectorHostGroup extends TNPersistentObject
{
    public static final String TABLE_NAME = "connectorhostgroups";
    public static final String CONNECTORHOSTGROUPID = "ConnectorHostGroupID";
    public static final String HOSTGROUPID = "HostGroupID";
    public static final String CONNECTORTYPE = "ConnectorType";
    public static final String CONNECTORRESOURCETYPE = "ConnectorResourceType";
    public static final String CONNECTORRESOURCEID = "ConnectorResourceID";
    public static final String DISPLAYNAME = "DisplayName";

    /**
     * Shared by every instance; getSchemaTableStatic rebuilds it if it is ever null, and
     * reinitialize, though called on an instance, replaces it for all instances at once.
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
        // The primary key column is given by name alone; the others give a type, a default and a
        // flag that is true exactly for the three columns whose default is null. HostGroupID
        // defaults to integer0 and references hostgroups.HostGroupID with CASCADE, and DisplayName
        // adds a length of 254.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(CONNECTORHOSTGROUPID),
            new SchemaColumn(HOSTGROUPID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("hostgroups", "HostGroupID", SchemaColumn.CASCADE),
            new SchemaColumn(CONNECTORTYPE, Types.INTEGER, null, true),
            new SchemaColumn(CONNECTORRESOURCETYPE, Types.INTEGER, null, true),
            new SchemaColumn(CONNECTORRESOURCEID, Types.BIGINT, null, true),
            new SchemaColumn(DISPLAYNAME, Types.VARCHAR, "", false, 254) });
    }

    public ConnectorHostGroup()
    {
        // Key of the object's friendly name, set on each new instance and following the same
        // all.databaseObjectNames prefix that ConnectorHostMetadata uses.
        this.friendlyNameResourceKey = "all.databaseObjectNames.connectorHostGroup";
    }

    public Integer getConnectorHostGroupID()
    {
        return getPropertyAsInteger(CONNECTORHOSTGROUPID);
    }

    public void setConnectorHostGroupID(Integer connectorHostGroupID)
    {
        setProperty(CONNECTORHOSTGROUPID, connectorHostGroupID);
    }

    public Integer getHostGroupID()
    {
        return getPropertyAsInteger(HOSTGROUPID);
    }

    public void setHostGroupID(Integer hostGroupID)
    {
        setProperty(HOSTGROUPID, hostGroupID);
    }

    public Integer getConnectorType()
    {
        return getPropertyAsInteger(CONNECTORTYPE);
    }

    public void setConnectorType(Integer connectorType)
    {
        setProperty(CONNECTORTYPE, connectorType);
    }

    public Integer getConnectorResourceType()
    {
        return getPropertyAsInteger(CONNECTORRESOURCETYPE);
    }

    public void setConnectorResourceType(Integer connectorResourceType)
    {
        setProperty(CONNECTORRESOURCETYPE, connectorResourceType);
    }

    /**
     * Read as a Long because the column is BIGINT, unlike the INTEGER identifiers of this table.
     */
    public Long getConnectorResourceID()
    {
        return getPropertyAsLong(CONNECTORRESOURCEID);
    }

    public void setConnectorResourceID(Long connectorResourceID)
    {
        setProperty(CONNECTORRESOURCEID, connectorResourceID);
    }

    public String getDisplayName()
    {
        return getPropertyAsString(DISPLAYNAME);
    }

    public void setDisplayName(String displayName)
    {
        setProperty(DISPLAYNAME, displayName);
    }
}
