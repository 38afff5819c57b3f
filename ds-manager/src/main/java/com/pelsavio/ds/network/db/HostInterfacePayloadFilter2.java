/*
 * Maps one row of the hostinterfacepayloadfilter2s table, which links a host interface to a
 * payload filter. All instances share one SchemaTable, created in a static block. Every value
 * lives in the inherited property map, keyed by the column-name constants. As an
 * IHostInterfaceBridge, the class reports the payload filter ID as its bridged object ID, so code
 * written against the interface handles it like the packet-filter link classes.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.IHostInterfaceBridge;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

public class HostInterfacePayloadFilter2 extends TNPersistentObject implements IHostInterfaceBridge
{
    public static final String TABLE_NAME = "hostinterfacepayloadfilter2s";
    public static final String HOSTINTERFACEPAYLOADFILTER2ID = "HostInterfacePayloadFilter2ID";
    public static final String HOSTINTERFACEID = "HostInterfaceID";
    public static final String PAYLOADFILTER2ID = "PayloadFilter2ID";

    /**
     * Static, so it is shared by all instances. reinitialize on any object replaces it for
     * everyone.
     */
    private static SchemaTable schemaTable = null;
    static
    {
        initSchemaTable();
    }

    @Override
    public SchemaTable getSchemaTable()
    {
        // Guards against a null static field by rebuilding the table description before returning
        // it.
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
        // The first column gets only its name. The host-interface key is declared CASCADE and the
        // payload-filter key NO_ACTION, so the two parents carry different referential actions.
        // Both link columns are INTEGER with default PersistentObject.integer0 and a false flag.
        SchemaColumn[] schemaColumns = {
        		new SchemaColumn(HOSTINTERFACEPAYLOADFILTER2ID),
			new SchemaColumn(HOSTINTERFACEID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("hostinterfaces", "HostInterfaceID", SchemaColumn.CASCADE),
			new SchemaColumn(PAYLOADFILTER2ID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("payloadfilter2s", "PayloadFilter2ID", SchemaColumn.NO_ACTION),
        };
        schemaTable = new SchemaTable(TABLE_NAME, schemaColumns);
    }

    public HostInterfacePayloadFilter2()
    {
        // The bridge runs from the payload filter to the host interface. These are resource keys,
        // and the friendly name is looked up through friendlyNameResourceKey.
        this.bridge = true;
        this.bridgeFrom = "all.databaseObjectNames.payloadFilter2";
        this.bridgeTo = "all.databaseObjectNames.hostInterface";
        this.friendlyNameResourceKey = "all.databaseObjectNames.hostInterfacePayloadFilter2";
    }

    public Integer getHostInterfacePayloadFilter2ID() { return getPropertyAsInteger(HOSTINTERFACEPAYLOADFILTER2ID); }
    public void setHostInterfacePayloadFilter2ID(Integer HostInterfacePayloadFilter2ID) { this.setProperty(HOSTINTERFACEPAYLOADFILTER2ID, HostInterfacePayloadFilter2ID); }


    // Method to satisfy IHostInterfaceBridge
    public Integer getHostInterfaceID() { return getPropertyAsInteger(HOSTINTERFACEID); }
    // Method to satisfy IHostInterfaceBridge
    public void setHostInterfaceID(Integer hostInterfaceID) { this.setProperty(HOSTINTERFACEID, hostInterfaceID); }

    public Integer getPayloadFilter2ID() { return getPropertyAsInteger(PAYLOADFILTER2ID); }
    public void setPayloadFilter2ID(Integer PayloadFilter2ID) { this.setProperty(PAYLOADFILTER2ID, PayloadFilter2ID); }

    // Methods to satisfy IHostInterfaceBridge; the bridged object is the payload filter
    public Integer getObjectID() { return getPayloadFilter2ID(); }
    public void setObjectID(Integer objectUid) { setPayloadFilter2ID(objectUid); }
}
