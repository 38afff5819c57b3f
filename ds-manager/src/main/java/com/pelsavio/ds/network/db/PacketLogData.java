/*
 * A persistent row holding one chunk of packet log data for a host, with its log date and data
 * index. Reads prefer the Data2 column and fall back to the deprecated Data column, while writes
 * go only to Data2. The inherited agent-log id accessors are all routed to PacketLogDataID, so
 * generic agent log code works on this table's key. The schema is kept in one static field, built
 * at class load and rebuilt on demand.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;

public class PacketLogData extends AgentLogData {

    public static final String TABLE_NAME = "packetlogdatas";
    
    public static final String PACKETLOGDATAID = "PacketLogDataID";
    public static final String LOGDATE = "LogDate";
    public static final String HOSTID = "HostID";
    public static final String DATAINDEX = "DataIndex";
    
    /**
     * Data is kept in the schema so older rows can still be read through getData, but nothing in
     * this class writes to it.
     */
    @Deprecated
    public static final String DATA = "Data";
    public static final String DATA2 = "Data2";
    @Deprecated
    public static String INDEX_HOSTID_DATAINDEX = "packetlogdatas_hostid_dataindex";

    private static SchemaTable schemaTable;
    static {
    	initSchemaTable();
    }
    
    
    /**
     * Delegates to the static accessor so the same schema is reachable without an instance.
     */
    @Override
    public SchemaTable getSchemaTable() {
    	return getSchemaTableStatic();
    }
    
    public static SchemaTable getSchemaTableStatic() {
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }
    
    public void reinitialize() {
        initSchemaTable();
    }

	/**
	 * The host and data index index is declared with deprecated(), and Data is given a variable
	 * binary type with length -1, next to the long binary Data2.
	 */
	private static void initSchemaTable() {
		schemaTable = new SchemaTable(
                PacketLogData.TABLE_NAME, 
                new SchemaColumn[] {
                	new SchemaColumn(PACKETLOGDATAID, Types.BIGINT, PersistentObject.long0, false, 0, 0, 0, true, true, false),
                	new SchemaColumn(LOGDATE, Types.TIMESTAMP, PersistentObject.defaultDate, false),
                	new SchemaColumn(HOSTID, Types.INTEGER, PersistentObject.integer0, false),
                	new SchemaColumn(DATAINDEX, Types.INTEGER, null, true),
                	new SchemaColumn(DATA, Types.VARBINARY, null, true, -1),
                	new SchemaColumn(DATA2, Types.LONGVARBINARY, null, true)
                },
                new SchemaIndex[] {
                		new SchemaIndex(INDEX_HOSTID_DATAINDEX, false, new SchemaIndex.Column[] {
                			new SchemaIndex.Column(HOSTID, true),
                			new SchemaIndex.Column(DATAINDEX, true)				
                		}).deprecated()
                });
	}
	
	@Override
	public byte[] getData() {
    	byte[] data2 = this.getPropertyAsByteArray(DATA2);
		if (null != data2 && 0 < data2.length) {
			return data2;
    	}
    	return this.getPropertyAsByteArray(DATA);
	}

	@Override
	public void setData(byte[] data) {
		this.setProperty(DATA2, data);
	}

	@Override
	public Integer getDataIndex() {
		return this.getPropertyAsInteger(DATAINDEX);
	}

	@Override
	public void setDataIndex(Integer dataIndex) {
		this.setProperty(DATAINDEX, dataIndex);
	}

	@Override
	public Integer getHostID() {
		return this.getPropertyAsInteger(HOSTID);
	}

	@Override
	public void setHostID(Integer hostID) {
		this.setProperty(HOSTID, hostID);
	}

	public Long getPacketLogDataID() {
		return this.getPropertyAsLong(PACKETLOGDATAID);
	}

	/**
	 * The primitive overload boxes the value and delegates, so both setters write the same
	 * property.
	 */
	public void setPacketLogDataID(long id) {
		this.setPacketLogDataID(Long.valueOf(id));
	}

	public void setPacketLogDataID(Long id) {
		this.setProperty(PACKETLOGDATAID, id);
	}

	/**
	 * Each agent-log id accessor maps onto PacketLogDataID, so the generic id and this table's key
	 * always stay the same value.
	 */
	@Override
	public Long getAgentLogDataID() {
		return this.getPacketLogDataID();
	}

	@Override
	public void setAgentLogDataID(long id) {
		this.setPacketLogDataID(id);
	}

	@Override
	public void setAgentLogDataID(Long id) {
		this.setPacketLogDataID(id);
	}
	
}
