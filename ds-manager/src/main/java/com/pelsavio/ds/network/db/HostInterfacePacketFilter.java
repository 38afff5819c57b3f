/*
 * Maps one row of the hostinterfacepacketfilters table, which ties a host interface to a packet
 * filter. A single static SchemaTable, built at class load, describes the columns for all
 * instances. Accessors store values in the inherited property map under the same constants that
 * name the columns. IHostInterfaceBridge exposes the packet filter as the bridged object, so
 * generic host-interface code can work with this class without knowing about packet filters.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.IHostInterfaceBridge;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

public class HostInterfacePacketFilter extends TNPersistentObject implements IHostInterfaceBridge
{
    public static final String TABLE_NAME = "hostinterfacepacketfilters";
    public static final String HOSTINTERFACEPACKETFILTERID = "HostInterfacePacketFilterID";
    public static final String HOSTINTERFACEID = "HostInterfaceID";
    public static final String PACKETFILTERID = "PacketFilterID";

    /**
     * One description serves every instance. Because reinitialize replaces this static reference,
     * a rebuild through one object changes what all the others return.
     */
    private static SchemaTable schemaTable = null;
    static
    {
        initSchemaTable();
    }

    @Override
    public SchemaTable getSchemaTable()
    {
        // If the static field is null when this is called, the table description is rebuilt rather
        // than returning null.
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
        // Only the ID column is built from its name alone. The host-interface reference is
        // declared with CASCADE and the packet-filter reference with NO_ACTION. Both are
        // non-null-style INTEGER columns defaulting to PersistentObject.integer0, and each carries
        // the false flag.
        SchemaColumn[] schemaColumns = {
        		new SchemaColumn(HOSTINTERFACEPACKETFILTERID),
			new SchemaColumn(HOSTINTERFACEID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("hostinterfaces", "HostInterfaceID", SchemaColumn.CASCADE),
			new SchemaColumn(PACKETFILTERID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("packetfilters", "PacketFilterID", SchemaColumn.NO_ACTION),
        };
        schemaTable = new SchemaTable(TABLE_NAME, schemaColumns);
    }

    public HostInterfacePacketFilter()
    {
        // Sets the inherited bridge fields. The from side is the packet filter and the to side is
        // the host interface, which matches getObjectID and setObjectID mapping to PacketFilterID.
        this.bridge = true;
        this.bridgeFrom = "all.databaseObjectNames.packetFilter";
        this.bridgeTo = "all.databaseObjectNames.hostInterface";
        this.friendlyNameResourceKey = "all.databaseObjectNames.hostInterfacePacketFilter";
    }

    public Integer getHostInterfacePacketFilterID() { return getPropertyAsInteger(HOSTINTERFACEPACKETFILTERID); }
    public void setHostInterfacePacketFilterID(Integer HostInterfacePacketFilterID) { this.setProperty(HOSTINTERFACEPACKETFILTERID, HostInterfacePacketFilterID); }


    // Method to satisfy IHostInterfaceBridge
    public Integer getHostInterfaceID() { return getPropertyAsInteger(HOSTINTERFACEID); }
    // Method to satisfy IHostInterfaceBridge
    public void setHostInterfaceID(Integer hostInterfaceID) { this.setProperty(HOSTINTERFACEID, hostInterfaceID); }

    public Integer getPacketFilterID() { return getPropertyAsInteger(PACKETFILTERID); }
    public void setPacketFilterID(Integer PacketFilterID) { this.setProperty(PACKETFILTERID, PacketFilterID); }

    // Methods to satisfy IHostInterfaceBridge; the bridged object is the packet filter
    public Integer getObjectID() { return getPacketFilterID(); }
    public void setObjectID(Integer objectUid) { setPacketFilterID(objectUid); }
}
