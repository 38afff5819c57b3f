package com.pelsavio.ds.events.entities.history;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.history.TNHistoryObject;

/**
 * Defines the supporting junction table for SystemEvent.
 */
public class SystemEventHistory extends TNHistoryObject {

    /**
     * These names must match the table and columns built in initSchemaTable.
     */
    public static final String TABLE_NAME = "systemeventhistory";
    public static final String SYSTEMEVENTHISTORYID ="SystemEventHistoryID";
    public static final String SYSTEMEVENTID ="SystemEventID";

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
        // The key column is a BIGINT with PersistentObject.long0, and the BIGINT SystemEventID
        // column refers to SystemEventID in "systemevents".
        schemaTable = baseSchemaTable(TABLE_NAME, SYSTEMEVENTHISTORYID, Types.Type.BIGINT, PersistentObject.long0, SYSTEMEVENTID, 
        		Types.Type.BIGINT, "systemevents", SYSTEMEVENTID);
    }

	/**
	 * @return the systemEventHistoryID
	 */
    public Long getSystemEventHistoryID() {
		return this.getPropertyAsLong(SYSTEMEVENTHISTORYID);
	}

	/**
     * @param systemEventHistoryID the systemEventHistoryID to set
     */
    public void setSystemEventHistoryID(Long systemEventHistoryID) {
		this.setProperty(SYSTEMEVENTHISTORYID, systemEventHistoryID);
	}

	/**
	 * @return the systemEventID
	 */
    public Long getSystemEventID() {
		return this.getPropertyAsLong(SYSTEMEVENTID);
	}

	/**
     * @param systemEventID the systemEventID to set
     */
    public void setSystemEventID(Long systemEventID) {
		this.setProperty(SYSTEMEVENTID, systemEventID);
	}	
	 
	/**
	 * This must name the same column passed as the foreign key to baseSchemaTable.
	 */
	@Override
    public String getFKColumnName() {
		return SYSTEMEVENTID;
	}

}
