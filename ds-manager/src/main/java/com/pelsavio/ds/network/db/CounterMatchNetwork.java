/*
 * Maps one row of the countermatchnetworks table, linking a host to a packet filter and a payload
 * filter, and exposes it through ICounterMatch. The public column-name constants are the keys for
 * the inherited property map, and every getter and setter reads or writes through them; queries
 * and the peer class use the same constants. The column layout lives in one static SchemaTable
 * that is built when the class loads and shared by all instances.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.alerts.ICounterMatch;

public class CounterMatchNetwork extends TNPersistentObject implements ICounterMatch {

    public static final String TABLE_NAME = "countermatchnetworks";
    public static final String COUNTERMATCHNETWORKID = "CounterMatchNetworkID";
    public static final String HOSTID = "HostID";
    public static final String PACKETFILTERID = "PacketFilterID";   
    public static final String PAYLOADFILTER2ID = "PayloadFilter2ID";
    
    /**
     * Shared by every instance and replaced wholesale by initSchemaTable, so a rebuild through
     * reinitialize changes the schema seen by all objects of this class, not just the caller.
     */
    private static SchemaTable schemaTable;
    
    static {
        initSchemaTable();
    }
    @Override
	public SchemaTable getSchemaTable() {
        // A null table is rebuilt here, so the persistence layer never receives null from this
        // getter.
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }
    
	public void reinitialize() {
        initSchemaTable();
    }
    
    private static void initSchemaTable() {       
        // HostID is declared with PersistentObject.integer0 and false, while the two filter
        // columns take null and true; each of the three references its own table with CASCADE.
        schemaTable = new SchemaTable(TABLE_NAME, 
                new SchemaColumn[] {
                new SchemaColumn(COUNTERMATCHNETWORKID),
                new SchemaColumn(HOSTID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("hosts", HOSTID, SchemaColumn.CASCADE),
                new SchemaColumn(PACKETFILTERID, Types.INTEGER, null, true).foreignKey("packetfilters", PACKETFILTERID, SchemaColumn.CASCADE),
                new SchemaColumn(PAYLOADFILTER2ID, Types.INTEGER, null, true).foreignKey("payloadfilter2s", PAYLOADFILTER2ID, SchemaColumn.CASCADE),
        });
        
    }
    
    public Integer getCounterMatchNetworkID() {
		return getPropertyAsInteger(COUNTERMATCHNETWORKID); 
    }
    
    public void setCounterMatchNetworkID(Integer counterMatchNetworkID) { 
		setProperty(COUNTERMATCHNETWORKID, counterMatchNetworkID); 
    }

    public Integer getHostID() {
		return getPropertyAsInteger(HOSTID); 
    }
    
    public void setHostID(Integer hostID) { 
		setProperty(HOSTID, hostID); 
    }
    
    public Integer getPacketFilterID() { 
        return getPropertyAsInteger(PACKETFILTERID);
    }    

    public void setPacketFilterID(Integer packetFilterID) { 
        setProperty(PACKETFILTERID, packetFilterID); 
    }
    
    
    public Integer getPayloadFilter2ID() { 
        return getPropertyAsInteger(PAYLOADFILTER2ID);
    }
    
    
    public void setPayloadFilter2ID(Integer integer) { 
        setProperty(PAYLOADFILTER2ID, integer); 
    }
    
}
