/*
 * Maps the hostcomponents link table; each row pairs one computer's HostID with one ComponentID.
 * The constructor marks the object as a bridge from HOSTID to COMPONENTID. The shared schema table
 * is built once, when the class loads. HostComponentPeer writes these rows when an agent reports
 * its components.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.api.DatabaseManager;

/**
 * A component (a pattern or engine version, see Component) that a computer's agent has: the
 * computers' component lists say which components are in use, and so which may not be deleted.
 */
public class HostComponent extends TNPersistentObject
{
    public static final String TABLE_NAME = "hostcomponents";
    public static final String HOSTCOMPONENTID = "HostComponentID";
    public static final String HOSTID = "HostID";
    public static final String COMPONENTID = "ComponentID";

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
        // Each row has its own ID, the host key column from DatabaseManager and a required
        // ComponentID. That foreign key uses CASCADE, so deleting a component row also deletes its
        // links.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(HOSTCOMPONENTID),
            DatabaseManager.getHostForeignKeyColumn(),
            new SchemaColumn(COMPONENTID, Types.INTEGER, null, false).foreignKey(Component.TABLE_NAME, Component.COMPONENTID, SchemaColumn.CASCADE) });
    }

    public HostComponent()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.hostComponent";
        // These three fields declare the row a link between a computer and a component, from
        // HOSTID to COMPONENTID.
        this.bridge = true;
        this.bridgeFrom = HOSTID;
        this.bridgeTo = COMPONENTID;
    }

    public Integer getHostComponentID()
    {
        return getPropertyAsInteger(HOSTCOMPONENTID);
    }

    public void setHostComponentID(Integer hostComponentID)
    {
        setProperty(HOSTCOMPONENTID, hostComponentID);
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public Integer getComponentID()
    {
        return getPropertyAsInteger(COMPONENTID);
    }

    public void setComponentID(Integer componentID)
    {
        setProperty(COMPONENTID, componentID);
    }
}
