/*
 * Describes the history table for payload log entries. One class-wide SchemaTable is built when
 * the class loads, and both the instance and static accessors return it. Typed getters and setters
 * read and write the history ID and the payload log ID as Long properties, keyed by the
 * column-name constants.
 */
package com.pelsavio.ds.events.entities.history;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.history.TNHistoryObject;

public class PayloadLogHistory extends TNHistoryObject {

    public static final String TABLE_NAME = "payloadloghistory";
    public static final String PAYLOADLOGHISTORYID ="PayloadLogHistoryID";
    public static final String PAYLOADLOGID ="PayloadLogID";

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
        // The static initializer has normally built the table already, so this check only rebuilds
        // it while the field is still null.
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize() {}
    
    private static void initSchemaTable() {
        // The history ID column is BIGINT with PersistentObject.long0, and PayloadLogID is BIGINT
        // paired with payloadlogs and that same column name.
        schemaTable = baseSchemaTable(TABLE_NAME, PAYLOADLOGHISTORYID, Types.Type.BIGINT, PersistentObject.long0, 
        		PAYLOADLOGID, Types.Type.BIGINT, "payloadlogs", PAYLOADLOGID);
    }

    /**
	 * @return the payloadLogHistoryID
	 */
    public Long getPayloadLogHistoryID() {
		return this.getPropertyAsLong(PAYLOADLOGHISTORYID);
	}

	/**
     * @param payloadLogHistoryID the payloadLogHistoryID to set
     */
    public void setPayloadLogHistoryID(Long payloadLogHistoryID) {
		this.setProperty(PAYLOADLOGHISTORYID, payloadLogHistoryID);
	}

	/**
	 * @return the payloadLogID
	 */
    public Long getPayloadLogID() {
		return this.getPropertyAsLong(PAYLOADLOGID);
	}

	/**
     * @param payloadLogID the payloadLogID to set
     */
    public void setPayloadLogID(Long payloadLogID) {
		this.setProperty(PAYLOADLOGID, payloadLogID);
	}	
	 
	@Override
    public String getFKColumnName() {
		// Reports PayloadLogID, the same column initSchemaTable pairs with payloadlogs.
		return PAYLOADLOGID;
	}

}
