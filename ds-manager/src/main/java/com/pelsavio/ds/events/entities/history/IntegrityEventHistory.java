package com.pelsavio.ds.events.entities.history;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.history.TNHistoryObject;

/**
 * History row for an integrity monitoring event, keyed by IntegrityEventHistoryID and tied to a
 * integrityevents row. One SchemaTable is shared by every instance.
 */
public class IntegrityEventHistory extends TNHistoryObject {

    public static final String TABLE_NAME = "integrityeventhistory";
    public static final String INTEGRITYEVENTHISTORYID = "IntegrityEventHistoryID";
    public static final String INTEGRITYEVENTID = "IntegrityEventID";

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
        // The key column is built with PersistentObject.long0, and the BIGINT IntegrityEventID
        // column refers to IntegrityEventID in "integrityevents".
        schemaTable = baseSchemaTable(TABLE_NAME, INTEGRITYEVENTHISTORYID, Types.BIGINT, PersistentObject.long0,
        		INTEGRITYEVENTID, Types.Type.BIGINT, "integrityevents", INTEGRITYEVENTID);
    }

    /**
	 * @return the integrityEventHistoryID
	 */
    public Long getIntegrityEventHistoryID() {
		return this.getPropertyAsLong(INTEGRITYEVENTHISTORYID);
	}

	/**
     * @param integrityEventHistoryID the integrityEventHistoryID to set
     */
    public void setIntegrityEventHistoryID(Long integrityEventHistoryID) {
		this.setProperty(INTEGRITYEVENTHISTORYID, integrityEventHistoryID);
	}

	/**
	 * @return the integrityEventID
	 */
    public Long getIntegrityEventID() {
		return this.getPropertyAsLong(INTEGRITYEVENTID);
	}

	/**
     * @param integrityEventID the integrityEventID to set
     */
    public void setIntegrityEventID(Long integrityEventID) {
		this.setProperty(INTEGRITYEVENTID, integrityEventID);
	}	
	 
	/**
	 * This must name the same column passed as the foreign key to baseSchemaTable.
	 */
	@Override
    public String getFKColumnName() {
		return INTEGRITYEVENTID;
	}

}
