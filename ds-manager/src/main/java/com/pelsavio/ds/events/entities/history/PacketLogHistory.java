package com.pelsavio.ds.events.entities.history;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.history.TNHistoryObject;

/**
 * History row for a firewall event (packet log), keyed by PacketLogHistoryID and tied to a
 * packetlogs row. One SchemaTable is shared by every instance.
 */
public class PacketLogHistory extends TNHistoryObject {

    public static final String TABLE_NAME = "packetloghistory";
    public static final String PACKETLOGHISTORYID = "PacketLogHistoryID";
    public static final String PACKETLOGID = "PacketLogID";

    private static SchemaTable schemaTable = null;

    static {
        initSchemaTable();
    }

    /* (non-Javadoc)
     * @see com.dranotix.persistence1.PersistentObject#getSchemaTable()
     */
    @Override
    public SchemaTable getSchemaTable() {
        return getSchemaTableStatic();
    }

    /**
     * @return the SchemaTable for this object, which defines all DDL for
     * this object.
     */
    public static SchemaTable getSchemaTableStatic() {
        // The static block normally builds the table first, so this branch only runs if the field
        // is still null.
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize() {}
    
    private static void initSchemaTable() {
        // The key column is built with PersistentObject.long0, and the BIGINT PacketLogID
        // column refers to PacketLogID in "packetlogs".
        schemaTable = baseSchemaTable(TABLE_NAME, PACKETLOGHISTORYID, Types.BIGINT, PersistentObject.long0,
        		PACKETLOGID, Types.Type.BIGINT, "packetlogs", PACKETLOGID);
    }

    /**
	 * @return the packetLogHistoryID
	 */
    public Long getPacketLogHistoryID() {
		return this.getPropertyAsLong(PACKETLOGHISTORYID);
	}

	/**
     * @param packetLogHistoryID the packetLogHistoryID to set
     */
    public void setPacketLogHistoryID(Long packetLogHistoryID) {
		this.setProperty(PACKETLOGHISTORYID, packetLogHistoryID);
	}

	/**
	 * @return the packetLogID
	 */
    public Long getPacketLogID() {
		return this.getPropertyAsLong(PACKETLOGID);
	}

	/**
     * @param packetLogID the packetLogID to set
     */
    public void setPacketLogID(Long packetLogID) {
		this.setProperty(PACKETLOGID, packetLogID);
	}	
	 
	/**
	 * This must name the same column passed as the foreign key to baseSchemaTable.
	 */
	@Override
    public String getFKColumnName() {
		return PACKETLOGID;
	}

}
