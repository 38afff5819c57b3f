/*
 * Maps a row of the deprecated counterwatch2s table, which ties a host and a security profile to a
 * packet filter and a payload filter. Each reference column is declared with a null third
 * argument, true and CASCADE. Schema handling matches the other rows in this package: one static
 * SchemaTable, built at class load, rebuilt when null and replaced by reinitialize. Beyond plain
 * property accessors, containsMatchTo tests a row against lists of already loaded filters.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

import java.util.List;

@Deprecated
public class CounterWatch2 extends  TNPersistentObject {

    public static final String TABLE_NAME = "counterwatch2s";
    public static final String COUNTERWATCH2ID = "CounterWatch2ID";
    public static final String HOSTID = "HostID";
    public static final String SECURITYPROFILEID = "SecurityProfileID";
    public static final String PACKETFILTERID = "PacketFilterID";
    public static final String PAYLOADFILTER2ID = "PayloadFilter2ID";
    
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
        // Unlike CounterMatchNetwork, HostID here takes null and true, the same as the
        // security-profile and filter columns.
        schemaTable = new SchemaTable(TABLE_NAME, 
                new SchemaColumn[] {
                new SchemaColumn(COUNTERWATCH2ID),
                new SchemaColumn(HOSTID, Types.INTEGER, null, true).foreignKey("hosts", HOSTID, SchemaColumn.CASCADE),
                new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, null, true).foreignKey("securityprofiles", SECURITYPROFILEID, SchemaColumn.CASCADE),
                new SchemaColumn(PACKETFILTERID, Types.INTEGER, null, true).foreignKey("packetfilters", PACKETFILTERID, SchemaColumn.CASCADE),
                new SchemaColumn(PAYLOADFILTER2ID, Types.INTEGER, null, true).foreignKey("payloadfilter2s", PAYLOADFILTER2ID, SchemaColumn.CASCADE),
        });
        
    }
    
    public Integer getCounterWatch2ID() {
		return getPropertyAsInteger(COUNTERWATCH2ID); 
    }
    
    public void setCounterWatch2ID(Integer counterWatchID) { 
		setProperty(COUNTERWATCH2ID, counterWatchID); 
    }

    public Integer getHostID() {
		return getPropertyAsInteger(HOSTID); 
    }
    
    public void setHostID(Integer hostID) { 
		setProperty(HOSTID, hostID); 
    }
    
    public Integer getSecurityProfileID() {
		return getPropertyAsInteger(SECURITYPROFILEID); 
    }
    
    public void setSecurityProfileID(Integer secProfileID) { 
		setProperty(SECURITYPROFILEID, secProfileID); 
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
    
    /**
     * @param packetfilters
     * @param payloadfilters
     * @return whether this entry's packet filter or payload filter corresponds to a filter in the given lists
     */
    public boolean containsMatchTo( List<PacketFilter> packetfilters, List<PayloadFilter2> payloadfilters) {    
        // A null packet filter ID skips the first list entirely. IDs are compared through
        // intValue, so two Integer objects match by value rather than by reference.
        if( getPacketFilterID() != null ) {
            // Returns on the first match, so the payload filters are never consulted once the
            // packet filter matched; for example, PacketFilterID 5 against filters 2 and 5 returns
            // true at the second element.
            for( PacketFilter pf : packetfilters )
                if( pf.getPacketFilterID().intValue() == this.getPacketFilterID().intValue() )
                    return true;
        }
        if( getPayloadFilter2ID() != null  ) {
            for( PayloadFilter2 pf : payloadfilters )
                if( pf.getPayloadFilter2ID().intValue() ==  getPayloadFilter2ID().intValue() ) 
                    return true;
        }
        
        // Reached when both IDs are null, when both lists are empty, or when no ID matched.
        return false;
    }
    

}
