/*
 * Maps one row of relaylisthosts, which links a host to a relay group, to a persistent object with
 * typed property accessors. The schema is built into a shared static field at class load and
 * rebuilt by reinitialize or when found null. Both foreign keys cascade, so the link row is
 * removed when either its group or its host is deleted.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * A relay that belongs to a relay group.
 */
public class RelayListHost extends TNPersistentObject
{
    public static final String TABLE_NAME = "relaylisthosts";
    public static final String RELAYLISTHOSTID = "RelayListHostID";
    public static final String RELAYLISTID = "RelayListID";
    public static final String HOSTID = "HostID";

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
        // Both IDs are non-null with default 0. The schema declares no unique key on HostID or on
        // the pair, so nothing at this level limits how many groups a host is linked to.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(RELAYLISTHOSTID),
            new SchemaColumn(RELAYLISTID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("relaylists", "RelayListID", SchemaColumn.CASCADE),
            new SchemaColumn(HOSTID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("hosts", "HostID", SchemaColumn.CASCADE) });
    }

    public RelayListHost()
    {
        // Resource key used to look up the display name of this kind of object.
        this.friendlyNameResourceKey = "all.databaseObjectNames.relayListHost";
    }

    public Integer getRelayListHostID()
    {
        return getPropertyAsInteger(RELAYLISTHOSTID);
    }

    public void setRelayListHostID(Integer relayListHostID)
    {
        setProperty(RELAYLISTHOSTID, relayListHostID);
    }

    public Integer getRelayListID()
    {
        return getPropertyAsInteger(RELAYLISTID);
    }

    public void setRelayListID(Integer relayListID)
    {
        setProperty(RELAYLISTID, relayListID);
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }
}
