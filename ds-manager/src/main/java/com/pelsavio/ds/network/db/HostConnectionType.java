/*
 * Maps one row of hostconnectiontypes, a bridge row that attaches a connection type to a host.
 * Through IHostBridge it presents the connection type as the generic object ID, so code written
 * against the bridge interface can read and assign the linked object without knowing this class.
 * Schema setup follows the shared pattern: a static SchemaTable built at class load, rebuilt when
 * null and replaced by reinitialize.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.IHostBridge;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

public class HostConnectionType extends TNPersistentObject implements IHostBridge {
    
    public static final String TABLE_NAME = "hostconnectiontypes";
    public static final String HOSTCONNECTIONTYPEID = "HostConnectionTypeID";    
    public static final String HOSTID = "HostID";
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
        // HostID uses CASCADE against hosts, while ConnectionTypeID uses NO_ACTION against
        // connectiontypes; both are declared with PersistentObject.integer0 and false.
        schemaTable = new SchemaTable(TABLE_NAME, 
                new SchemaColumn[] {
                new SchemaColumn(HOSTCONNECTIONTYPEID),           
                new SchemaColumn(HOSTID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("hosts", HOSTID, SchemaColumn.CASCADE),    
                new SchemaColumn(CONNECTIONTYPEID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("connectiontypes", CONNECTIONTYPEID, SchemaColumn.NO_ACTION),    
        });
        
    }
    /**
     * Fills inherited bridge metadata: the from side is the connection type and the to side is the
     * host, each given as an all.databaseObjectNames key, as is the friendly name of this row.
     */
    public HostConnectionType() {
    	
    	bridge = true;
    	bridgeFrom = "all.databaseObjectNames.connectionType";
    	bridgeTo = "all.databaseObjectNames.host";
    	friendlyNameResourceKey = "all.databaseObjectNames.hostConnectionType";
    }
    
    public Integer getHostConnectionTypeID() {
		return getPropertyAsInteger(HOSTCONNECTIONTYPEID); 
    }
    
    public void setHostConnectionTypeID(Integer hostConnectionTypeID) { 
		setProperty(HOSTCONNECTIONTYPEID, hostConnectionTypeID); 
    }

    public Integer getHostID() {
		return getPropertyAsInteger(HOSTID); 
    }
    
    public void setHostID(Integer hostID) { 
		setProperty(HOSTID, hostID); 
    }
    
    public Integer getConnectionTypeID() {
		return getPropertyAsInteger(CONNECTIONTYPEID); 
    }
    
    public void setConnectionTypeID(Integer connectionTypeID) { 
		setProperty(CONNECTIONTYPEID, connectionTypeID); 
    }
    
	/**
	 * Object ID and ConnectionTypeID are one stored property, so setting either one changes what
	 * the other returns.
	 */
	public Integer getObjectID() {
        return getConnectionTypeID();
    }
    
	public void setObjectID(Integer objectID) {
        setConnectionTypeID(objectID);
    }
    
}
