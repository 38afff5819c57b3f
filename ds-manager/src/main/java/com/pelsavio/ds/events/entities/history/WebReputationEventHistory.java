/*
 * Maps the web reputation event history table onto a persistent object. One static SchemaTable,
 * built when the class loads, defines its columns and is shared by every instance through
 * getSchemaTable. The accessors store the history ID and the web reputation event ID as Long
 * properties keyed by the column-name constants.
 */
package com.pelsavio.ds.events.entities.history;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.history.TNHistoryObject;

public class WebReputationEventHistory extends TNHistoryObject {

    public static final String TABLE_NAME = "webreputationeventhistory";
    public static final String WEBREPUTATIONEVENTHISTORYID = "WebReputationEventHistoryID";
    public static final String WEBREPUTATIONEVENTID = "WebReputationEventID";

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
        // Falls back to building the table here only if the static initializer left the field
        // null.
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize() {}
    
    private static void initSchemaTable() {
        // Arguments run as table name, then the history ID column with its type and
        // PersistentObject.long0, then WebReputationEventID as BIGINT paired with
        // webreputationevents and that same column name.
        schemaTable = baseSchemaTable(TABLE_NAME, WEBREPUTATIONEVENTHISTORYID, Types.BIGINT, PersistentObject.long0,
        		WEBREPUTATIONEVENTID, Types.Type.BIGINT, "webreputationevents", WEBREPUTATIONEVENTID);
    }

    /**
	 * @return the webReputationEventHistoryID
	 */
    public Long getWebReputationEventHistoryID() {
		return this.getPropertyAsLong(WEBREPUTATIONEVENTHISTORYID);
	}

	/**
     * @param webReputationEventHistoryID the webReputationEventHistoryID to set
     */
    public void setWebReputationEventHistoryID(Long webReputationEventHistoryID) {
		this.setProperty(WEBREPUTATIONEVENTHISTORYID, webReputationEventHistoryID);
	}

	/**
	 * @return the webReputationEventID
	 */
    public Long getWebReputationEventID() {
		return this.getPropertyAsLong(WEBREPUTATIONEVENTID);
	}

	/**
     * @param webReputationEventID the webReputationEventID to set
     */
    public void setWebReputationEventID(Long webReputationEventID) {
		this.setProperty(WEBREPUTATIONEVENTID, webReputationEventID);
	}	
	 
	@Override
    public String getFKColumnName() {
		// Reports WebReputationEventID, the same column initSchemaTable pairs with
		// webreputationevents.
		return WEBREPUTATIONEVENTID;
	}

}
