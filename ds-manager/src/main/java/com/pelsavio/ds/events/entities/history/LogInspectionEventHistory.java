package com.pelsavio.ds.events.entities.history;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.history.TNHistoryObject;

/**
 * History row for a log inspection event, keyed by LogInspectionEventHistoryID and tied to a
 * loginspectionevents row. One SchemaTable is shared by every instance.
 */
public class LogInspectionEventHistory extends TNHistoryObject {

    public static final String TABLE_NAME = "loginspectioneventhistory";
    public static final String LOGINSPECTIONEVENTHISTORYID = "LogInspectionEventHistoryID";
    public static final String LOGINSPECTIONEVENTID = "LogInspectionEventID";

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
        // The key column is built with PersistentObject.long0, and the BIGINT LogInspectionEventID
        // column refers to LogInspectionEventID in "loginspectionevents".
        schemaTable = baseSchemaTable(TABLE_NAME, LOGINSPECTIONEVENTHISTORYID, Types.BIGINT, PersistentObject.long0,
        		LOGINSPECTIONEVENTID, Types.Type.BIGINT, "loginspectionevents", LOGINSPECTIONEVENTID);
    }

    /**
	 * @return the logInspectionEventHistoryID
	 */
    public Long getLogInspectionEventHistoryID() {
		return this.getPropertyAsLong(LOGINSPECTIONEVENTHISTORYID);
	}

	/**
     * @param logInspectionEventHistoryID the logInspectionEventHistoryID to set
     */
    public void setLogInspectionEventHistoryID(Long logInspectionEventHistoryID) {
		this.setProperty(LOGINSPECTIONEVENTHISTORYID, logInspectionEventHistoryID);
	}

	/**
	 * @return the logInspectionEventID
	 */
    public Long getLogInspectionEventID() {
		return this.getPropertyAsLong(LOGINSPECTIONEVENTID);
	}

	/**
     * @param logInspectionEventID the logInspectionEventID to set
     */
    public void setLogInspectionEventID(Long logInspectionEventID) {
		this.setProperty(LOGINSPECTIONEVENTID, logInspectionEventID);
	}	
	 
	/**
	 * This must name the same column passed as the foreign key to baseSchemaTable.
	 */
	@Override
    public String getFKColumnName() {
		return LOGINSPECTIONEVENTID;
	}

}
