package com.pelsavio.ds.events.entities.history;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.history.TNHistoryObject;

/**
 * History row for a device control event, keyed by DeviceControlEventHistoryID and tied to a
 * devicecontrolevents row. One SchemaTable is shared by every instance.
 */
public class DeviceControlEventHistory extends TNHistoryObject {

    public static final String TABLE_NAME = "devicecontroleventhistory";
    public static final String DEVICECONTROLEVENTHISTORYID = "DeviceControlEventHistoryID";
    public static final String DEVICECONTROLEVENTID = "DeviceControlEventID";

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
        // The key column is built with PersistentObject.long0, and the BIGINT DeviceControlEventID
        // column refers to DeviceControlEventID in "devicecontrolevents".
        schemaTable = baseSchemaTable(TABLE_NAME, DEVICECONTROLEVENTHISTORYID, Types.BIGINT, PersistentObject.long0,
        		DEVICECONTROLEVENTID, Types.Type.BIGINT, "devicecontrolevents", DEVICECONTROLEVENTID);
    }

    /**
	 * @return the deviceControlEventHistoryID
	 */
    public Long getDeviceControlEventHistoryID() {
		return this.getPropertyAsLong(DEVICECONTROLEVENTHISTORYID);
	}

	/**
     * @param deviceControlEventHistoryID the deviceControlEventHistoryID to set
     */
    public void setDeviceControlEventHistoryID(Long deviceControlEventHistoryID) {
		this.setProperty(DEVICECONTROLEVENTHISTORYID, deviceControlEventHistoryID);
	}

	/**
	 * @return the deviceControlEventID
	 */
    public Long getDeviceControlEventID() {
		return this.getPropertyAsLong(DEVICECONTROLEVENTID);
	}

	/**
     * @param deviceControlEventID the deviceControlEventID to set
     */
    public void setDeviceControlEventID(Long deviceControlEventID) {
		this.setProperty(DEVICECONTROLEVENTID, deviceControlEventID);
	}	
	 
	/**
	 * This must name the same column passed as the foreign key to baseSchemaTable.
	 */
	@Override
    public String getFKColumnName() {
		return DEVICECONTROLEVENTID;
	}

}
