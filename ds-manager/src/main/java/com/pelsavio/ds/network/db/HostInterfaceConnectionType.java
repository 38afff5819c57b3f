/*
 * Maps one row of hostinterfaceconnectiontypes, a bridge row that attaches a connection type to a
 * host interface rather than to a whole host. Through IHostInterfaceBridge the connection type
 * serves as the generic object ID, so bridge-level code can read and assign it without knowing
 * this class. The static SchemaTable is built at class load, rebuilt when null and replaced by
 * reinitialize, and all instances share it.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.IHostInterfaceBridge;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

public class HostInterfaceConnectionType extends TNPersistentObject implements IHostInterfaceBridge {
    
    public static final String TABLE_NAME = "hostinterfaceconnectiontypes";
    public static final String HOSTINTERFACECONNECTIONTYPEID = "HostInterfaceConnectionTypeID";    
    public static final String HOSTINTERFACEID = "HostInterfaceID";
    public static final String CONNECTIONTYPEID = "ConnectionTypeID";
    
    private static SchemaTable schemaTable;
    
    static {
        initSchemaTable();
    }
    @Override
	public SchemaTable getSchemaTable() {
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }
    
	public void reinitialize() {
        initSchemaTable();
    }
    
    private static void initSchemaTable() {         
        // HostInterfaceID uses CASCADE against hostinterfaces, while ConnectionTypeID uses
        // NO_ACTION against connectiontypes; both are declared with PersistentObject.integer0 and
        // false.
        schemaTable = new SchemaTable(TABLE_NAME, 
                new SchemaColumn[] {
                new SchemaColumn(HOSTINTERFACECONNECTIONTYPEID),           
                new SchemaColumn(HOSTINTERFACEID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("hostinterfaces", HOSTINTERFACEID, SchemaColumn.CASCADE),    
                new SchemaColumn(CONNECTIONTYPEID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("connectiontypes", CONNECTIONTYPEID, SchemaColumn.NO_ACTION),    
        });
        
    }
    /**
     * Fills inherited bridge metadata: the from side is the connection type and the to side is the
     * host interface, each given as an all.databaseObjectNames key, as is the friendly name of
     * this row.
     */
    public HostInterfaceConnectionType() {
    	
    	bridge = true;
    	bridgeFrom = "all.databaseObjectNames.connectionType";
    	bridgeTo = "all.databaseObjectNames.hostInterface";
    	friendlyNameResourceKey = "all.databaseObjectNames.hostInterfaceConnectionType";
    }
    
    public Integer getHostInterfaceConnectionTypeID() {
		return getPropertyAsInteger(HOSTINTERFACECONNECTIONTYPEID); 
    }
    
    public void setHostInterfaceConnectionTypeID(Integer hostInterfaceConnectionTypeID) { 
		setProperty(HOSTINTERFACECONNECTIONTYPEID, hostInterfaceConnectionTypeID); 
    }

    public Integer getHostInterfaceID() {
		return getPropertyAsInteger(HOSTINTERFACEID); 
    }
    
    public void setHostInterfaceID(Integer hostInterfaceID) { 
		setProperty(HOSTINTERFACEID, hostInterfaceID); 
    }
    
    public Integer getConnectionTypeID() {
		return getPropertyAsInteger(CONNECTIONTYPEID); 
    }
    
    public void setConnectionTypeID(Integer connectionTypeID) { 
		setProperty(CONNECTIONTYPEID, connectionTypeID); 
    }
    
	/**
	 * Object ID and ConnectionTypeID are one stored property, so writing through either accessor
	 * changes both.
	 */
	public Integer getObjectID() {
    	return getConnectionTypeID();
    }
    
	public void setObjectID(Integer objectID) {
    	setConnectionTypeID(objectID);
    }
    
}
