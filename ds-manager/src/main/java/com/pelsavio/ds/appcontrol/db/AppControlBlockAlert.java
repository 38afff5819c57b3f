/*
 * Maps rows of the appcontrolblockalerts table, whose single column is the unique host foreign
 * key, to objects.
 */
package com.pelsavio.ds.appcontrol.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.api.DatabaseManager;

/**
 * Persistent record of AppControl block alerts, keyed uniquely by host.
 */
public class AppControlBlockAlert extends TNPersistentObject {
    public static final String TABLE_NAME = "appcontrolblockalerts";

    public static final SchemaColumn<Integer> HOSTID = DatabaseManager.getHostForeignKeyColumn().uniqueKey();
    
    static {
    	// HOSTID is declared above this block, so it is already set when the column array is
    	// built. schemaTable below has no initializer, so it keeps the value assigned here.
    	initSchemaTable();
    }    
    
    private static SchemaTable schemaTable;
    public SchemaTable getSchemaTable() {
    	// Rebuilds the table lazily if it was never set.
    	if (schemaTable == null) {
    		initSchemaTable();
    	}
        return schemaTable;
    }

    @Override
	public void reinitialize() {
		initSchemaTable();
	}
	private static void initSchemaTable() {
    	schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[]{ 
    			HOSTID 
        });    	
	}
    
    public Integer getHostID() {
        return getProperty(HOSTID);
    }

    public void setHostID(Integer n) {
        setProperty(HOSTID, n);
    }
}
