/*
 * Deprecated read-only mapping of hostconnectiontypeportoverrides, where each row ties a host and
 * a connection type to a port type, a port string and a port list reference. Only getters exist,
 * so instances get their values from the persistence layer, as through DeprecatedSupportPeer's
 * select. The schema is one static SchemaTable, built at class load and rebuilt on demand like the
 * other rows here.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

@Deprecated
public class HostConnectionTypePortOverride extends TNPersistentObject {
    
    /**
     * Values stored in the PortType column; the column default comes from PORT_TYPE_DEFAULT.
     */
    public static final int PORT_TYPE_ANY = 0;
    public static final int PORT_TYPE_PORTS = 1;
    public static final int PORT_TYPE_DEFINED_LIST = 3;
	
    /** Default values */
    public static final int PORT_TYPE_DEFAULT = PORT_TYPE_ANY;
    
    public static String TABLE_NAME = "hostconnectiontypeportoverrides";    
    public static String HOSTCONNECTIONTYPEPORTOVERRIDEID = "HostConnectionTypePortOverrideID";
    public static final String HOSTID = "HostID";
    public static final String CONNECTIONTYPEID = "ConnectionTypeID";
    public static final String PORTTYPE = "PortType";
    public static final String PORTS = "Ports";
    public static final String PORTLISTID = "PortListID";
    
    private static SchemaTable schemaTable;
    
    static {
        initSchemaTable();
    }
    
    public HostConnectionTypePortOverride() {
    	
    	friendlyNameResourceKey = "all.databaseObjectNames.hostConnectionTypePortOverride";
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
        // Both HostID and ConnectionTypeID use CASCADE here, unlike HostConnectionType, where
        // ConnectionTypeID uses NO_ACTION. PortType defaults to PORT_TYPE_ANY (0), Ports to an
        // empty string with 254 as its last argument, and PortListID references portlists with
        // NO_ACTION.
        schemaTable = new SchemaTable(TABLE_NAME, 
                new SchemaColumn[] {
                new SchemaColumn(HOSTCONNECTIONTYPEPORTOVERRIDEID),    
                new SchemaColumn(HOSTID, Types.INTEGER, null, false).foreignKey("hosts", HOSTID, SchemaColumn.CASCADE),    
                new SchemaColumn(CONNECTIONTYPEID, Types.INTEGER, null, false).foreignKey("connectiontypes", CONNECTIONTYPEID, SchemaColumn.CASCADE),    
                new SchemaColumn(PORTTYPE, Types.INTEGER, Integer.valueOf(PORT_TYPE_DEFAULT), false),
                new SchemaColumn(PORTS, Types.VARCHAR, "", false, 254),
                new SchemaColumn(PORTLISTID, Types.INTEGER, null, true).foreignKey("portlists", PORTLISTID, SchemaColumn.NO_ACTION), 
        });
    }

    public Integer getHostConnectionTypePortOverrideID() {
        return getPropertyAsInteger(HOSTCONNECTIONTYPEPORTOVERRIDEID); 
    }
    
    public Integer getHostID() {
		return getPropertyAsInteger(HOSTID); 
    }
    
    public Integer getConnectionTypeID() {
        return getPropertyAsInteger(CONNECTIONTYPEID); 
    }
    public int getPortType() {
    	return getPropertyAsInteger(PORTTYPE); 
    }
    
    public String getPorts() {
		return getPropertyAsString(PORTS); 
    }

    public Integer getPortListID() {
		return getPropertyAsInteger(PORTLISTID); 
    }
    
}
