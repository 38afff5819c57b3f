/*
 * Maps one row of the hostpacketfilters table, which links a host to a packet filter. The
 * class-wide SchemaTable is built in a static block and shared by all instances. The accessors
 * store each value in the inherited property map under the constant that also names its column.
 * Through IHostBridge, the host ID and the packet filter ID are offered as the bridge's host and
 * object IDs.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.IHostBridge;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

public class HostPacketFilter extends TNPersistentObject implements IHostBridge
{
    public static final String TABLE_NAME = "hostpacketfilters";
    public static final String HOSTPACKETFILTERID = "HostPacketFilterID";
    public static final String HOSTID = "HostID";
    public static final String PACKETFILTERID = "PacketFilterID";

    /**
     * A single static description for all instances. reinitialize through any object swaps it for
     * every caller.
     */
    private static SchemaTable schemaTable = null;
    static
    {
        initSchemaTable();
    }

    @Override
    public SchemaTable getSchemaTable()
    {
        // If the static field is null, the description is rebuilt here so the getter never returns
        // null.
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return(schemaTable);
    }

    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // Only the ID column is declared by name alone. The host reference uses CASCADE and the
        // packet-filter reference uses NO_ACTION, each an INTEGER defaulting to
        // PersistentObject.integer0 with a false flag.
        SchemaColumn[] schemaColumns = {
        		new SchemaColumn(HOSTPACKETFILTERID),
			new SchemaColumn(HOSTID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("hosts", "HostID", SchemaColumn.CASCADE),
			new SchemaColumn(PACKETFILTERID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("packetfilters", "PacketFilterID", SchemaColumn.NO_ACTION),
        };
        schemaTable = new SchemaTable(TABLE_NAME, schemaColumns);
    }

    public HostPacketFilter()
    {
        // Declares a bridge from the packet filter to the host. The three strings are resource
        // keys, not display names.
        this.bridge = true;
        this.bridgeFrom = "all.databaseObjectNames.packetFilter";
        this.bridgeTo = "all.databaseObjectNames.host";
        this.friendlyNameResourceKey = "all.databaseObjectNames.hostPacketFilter";
    }

    public Integer getHostPacketFilterID() { return getPropertyAsInteger(HOSTPACKETFILTERID); }
    public void setHostPacketFilterID(Integer HostPacketFilterID) { this.setProperty(HOSTPACKETFILTERID, HostPacketFilterID); }


    // Method to satisfy IHostBridge
    public Integer getHostID() { return getPropertyAsInteger(HOSTID); }
    // Method to satisfy IHostBridge
    public void setHostID(Integer hostID) { this.setProperty(HOSTID, hostID); }

    public Integer getPacketFilterID() { return getPropertyAsInteger(PACKETFILTERID); }
    public void setPacketFilterID(Integer PacketFilterID) { this.setProperty(PACKETFILTERID, PacketFilterID); }

    // Methods to satisfy IHostBridge; the bridged object is the packet filter
    public Integer getObjectID() { return getPacketFilterID(); }
    /**
     * Writing the object ID sets the PacketFilterID property, because the bridged object is the
     * packet filter.
     */
    public void setObjectID(Integer objectUid) { setPacketFilterID(objectUid); }
}
