package com.pelsavio.ds.events.entities.history;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.history.TNHistoryObject;

/**
 * History row for an application control event, keyed by AppControlEventHistoryID and tied to a
 * appcontrolevents row. One SchemaTable is shared by every instance.
 */
public class AppControlEventHistory extends TNHistoryObject {

    public static final String TABLE_NAME = "appcontroleventhistory";
    public static final String APPCONTROLEVENTHISTORYID = "AppControlEventHistoryID";
    public static final String APPCONTROLEVENTID = "AppControlEventID";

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
        // The key column is built with PersistentObject.long0, and the BIGINT AppControlEventID
        // column refers to AppControlEventID in "appcontrolevents".
        schemaTable = baseSchemaTable(TABLE_NAME, APPCONTROLEVENTHISTORYID, Types.BIGINT, PersistentObject.long0,
        		APPCONTROLEVENTID, Types.Type.BIGINT, "appcontrolevents", APPCONTROLEVENTID);
    }

    /**
	 * @return the appControlEventHistoryID
	 */
    public Long getAppControlEventHistoryID() {
		return this.getPropertyAsLong(APPCONTROLEVENTHISTORYID);
	}

	/**
     * @param appControlEventHistoryID the appControlEventHistoryID to set
     */
    public void setAppControlEventHistoryID(Long appControlEventHistoryID) {
		this.setProperty(APPCONTROLEVENTHISTORYID, appControlEventHistoryID);
	}

	/**
	 * @return the appControlEventID
	 */
    public Long getAppControlEventID() {
		return this.getPropertyAsLong(APPCONTROLEVENTID);
	}

	/**
     * @param appControlEventID the appControlEventID to set
     */
    public void setAppControlEventID(Long appControlEventID) {
		this.setProperty(APPCONTROLEVENTID, appControlEventID);
	}	
	 
	/**
	 * This must name the same column passed as the foreign key to baseSchemaTable.
	 */
	@Override
    public String getFKColumnName() {
		return APPCONTROLEVENTID;
	}

}
