/*
 * Maps one row of the hostinterfaceippacketfilters table, which links a host interface IP to a
 * packet filter. A single static SchemaTable is built when the class loads and describes the three
 * columns for every instance. Each getter and setter reads or writes a property keyed by the same
 * string constant that names the column. Through IHostInterfaceIPBridge, callers see the packet
 * filter as the generic bridged object.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.IHostInterfaceIPBridge;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

public class HostInterfaceIPPacketFilter extends TNPersistentObject implements IHostInterfaceIPBridge
{
    /**
     * The column-name constants below serve two purposes: they name the schema columns and they
     * key the property map. Renaming one therefore changes both at once.
     */
    public static final String TABLE_NAME = "hostinterfaceippacketfilters";
    public static final String HOSTINTERFACEIPPACKETFILTERID = "HostInterfaceIPPacketFilterID";
    public static final String HOSTINTERFACEIPID = "HostInterfaceIPID";
    public static final String PACKETFILTERID = "PacketFilterID";

    /**
     * Shared by every instance. A call to reinitialize on any object replaces the table
     * description that all the other objects return.
     */
    private static SchemaTable schemaTable = null;
    static
    {
        initSchemaTable();
    }

    @Override
    public SchemaTable getSchemaTable()
    {
        // Rebuilds the description when the static field happens to be null, so callers never get
        // null back.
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
        // The ID column is given only its name. Both link columns are declared INTEGER, default to
        // PersistentObject.integer0 and pass false. The host-interface-IP key uses CASCADE while
        // the packet-filter key uses NO_ACTION, so the two parent tables get different referential
        // actions.
        SchemaColumn[] schemaColumns = {
        		new SchemaColumn(HOSTINTERFACEIPPACKETFILTERID),
			new SchemaColumn(HOSTINTERFACEIPID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("hostinterfaceips", "HostInterfaceIPID", SchemaColumn.CASCADE),
			new SchemaColumn(PACKETFILTERID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("packetfilters", "PacketFilterID", SchemaColumn.NO_ACTION),
        };
        schemaTable = new SchemaTable(TABLE_NAME, schemaColumns);
    }

    public HostInterfaceIPPacketFilter()
    {
        // Flags the object as a bridge. bridgeFrom names the packet filter and bridgeTo names the
        // host interface IP, which matches getObjectID returning the packet filter ID. All three
        // strings are resource keys, not display text.
        this.bridge = true;
        this.bridgeFrom = "all.databaseObjectNames.packetFilter";
        this.bridgeTo = "all.databaseObjectNames.hostInterfaceIP";
        this.friendlyNameResourceKey = "all.databaseObjectNames.hostInterfaceIPPacketFilter";
    }

    public Integer getHostInterfaceIPPacketFilterID() { return getPropertyAsInteger(HOSTINTERFACEIPPACKETFILTERID); }
    public void setHostInterfaceIPPacketFilterID(Integer HostInterfaceIPPacketFilterID) { this.setProperty(HOSTINTERFACEIPPACKETFILTERID, HostInterfaceIPPacketFilterID); }


    // Method to satisfy IHostInterfaceIPBridge
    public Integer getHostInterfaceIPID() { return getPropertyAsInteger(HOSTINTERFACEIPID); }
    // Method to satisfy IHostInterfaceIPBridge
    public void setHostInterfaceIPID(Integer hostInterfaceIPID) { this.setProperty(HOSTINTERFACEIPID, hostInterfaceIPID); }

    public Integer getPacketFilterID() { return getPropertyAsInteger(PACKETFILTERID); }
    public void setPacketFilterID(Integer PacketFilterID) { this.setProperty(PACKETFILTERID, PacketFilterID); }

    // Methods to satisfy IHostInterfaceIPBridge; the bridged object is the packet filter
    public Integer getObjectID() { return getPacketFilterID(); }
    public void setObjectID(Integer objectUid) { setPacketFilterID(objectUid); }
}
