/*
 * Persistent row object for the googlecomputeinstancetags table: one tag string linked to a
 * compute instance and to its project. The column definitions are static SchemaColumn constants,
 * gathered into a shared static SchemaTable when the class loads. The typed getters and setters
 * read and write values keyed by those columns through the inherited property methods.
 */
package com.pelsavio.ds.connector.provider.google.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.connector.common.annotation.ConnectorProperty;

/**
 * TABLE: GoogleComputeInstanceTags
 */
public class GoogleComputeInstanceTag extends TNPersistentObject {
	
	public static final String TABLE_NAME = "googlecomputeinstancetags";
	/**
	 * Upper bound on a tag's length, used as the size of the VARCHAR Tag column.
	 */
	public static final int GOOGLECOMPUTEINSTANCE_TAG_MAXSIZE = 64;
	
	public static final String GOOGLECOMPUTEINSTANCETAGID = "GoogleComputeInstanceTagID";
	public static final SchemaColumn<Long> GOOGLECOMPUTEINSTANCETAGID_COLUMN = new SchemaColumn<Long>(GOOGLECOMPUTEINSTANCETAGID, Types.BIGINT, 0L, false, 0, 0, 0, true, true, false);
	public static final String GOOGLECOMPUTEINSTANCEID = "GoogleComputeInstanceID";
	/**
	 * Foreign key to googlecomputeinstances with the CASCADE action, tying each tag row to its
	 * instance row.
	 */
	public static final SchemaColumn<Long> GOOGLECOMPUTEINSTANCEID_COLUMN = new SchemaColumn<Long>(GOOGLECOMPUTEINSTANCEID, Types.BIGINT, 0L, false).foreignKey("googlecomputeinstances", GOOGLECOMPUTEINSTANCEID, SchemaColumn.CASCADE);
	public static final String GOOGLEPROJECTID = "GoogleProjectID";
	/**
	 * Foreign key to googleprojects with NO_ACTION. It has no default value, unlike the two BIGINT
	 * ID columns above, which default to 0.
	 */
	public static final SchemaColumn<Integer> GOOGLEPROJECTID_COLUMN = new SchemaColumn<Integer>(GOOGLEPROJECTID, Types.INTEGER, null, false).foreignKey("googleprojects", GOOGLEPROJECTID, SchemaColumn.NO_ACTION);
	public static final String INSTANCEID = "InstanceID";
	public static final SchemaColumn<Long> INSTANCEID_COLUMN = new SchemaColumn<Long>(INSTANCEID, Types.BIGINT, null, false);
	public static final String TAG = "Tag";
	public static final SchemaColumn<String> TAG_COLUMN = new SchemaColumn<String>(TAG, Types.VARCHAR,  "", false, GOOGLECOMPUTEINSTANCE_TAG_MAXSIZE);
	
	/**
	 * Shared by every instance of the class. The static initializer builds it, and reinitialize or
	 * getSchemaTableStatic rebuild it when it is null.
	 */
	private static SchemaTable schemaTable;
	
	static {
		initSchemaTable();
	}

	@Override
	public void reinitialize() {
		// Rebuilds the static table, so every instance sees the change, not just this one.
		initSchemaTable();
	}

	private static void initSchemaTable() {
		// A new column constant must also be added to this array before it appears in the schema
		// table.
		schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] { 
				GOOGLECOMPUTEINSTANCETAGID_COLUMN,
				GOOGLECOMPUTEINSTANCEID_COLUMN,
				GOOGLEPROJECTID_COLUMN,
				INSTANCEID_COLUMN,
				TAG_COLUMN
			}); 
	}

	@Override
	public SchemaTable getSchemaTable() {
		return getSchemaTableStatic();
	}
	
	public static SchemaTable getSchemaTableStatic() {
		// Rebuilds the table first if it is null, so the value returned is never null.
		if (schemaTable == null) {
			initSchemaTable();
		}
		return schemaTable;
	}
	
	public Long getGoogleComputeInstanceTagID() {
		return getProperty(GOOGLECOMPUTEINSTANCETAGID_COLUMN);			
	}
	
	public void setGoogleComputeInstanceTagID(Long googleComputeInstanceTagID) {
		setProperty(GOOGLECOMPUTEINSTANCETAGID_COLUMN, googleComputeInstanceTagID);
	}
	
	public Long getGoogleComputeInstanceID() {
		return getProperty(GOOGLECOMPUTEINSTANCEID_COLUMN);			
	}
	
	public void setGoogleComputeInstanceID(Long googleComputeInstanceID) {
		setProperty(GOOGLECOMPUTEINSTANCEID_COLUMN, googleComputeInstanceID);
	}
	
	public Integer getGoogleProjectID() {
		return getProperty(GOOGLEPROJECTID_COLUMN);			
	}
	
	public void setGoogleProjectID(Integer googleProjectID) {
		setProperty(GOOGLEPROJECTID_COLUMN, googleProjectID);
	}
	
	/**
	 * InstanceID and Tag are the two properties marked with ConnectorProperty(domainSpecificID =
	 * true).
	 */
	@ConnectorProperty(domainSpecificID = true)
	public Long getInstanceID() {
		return getProperty(INSTANCEID_COLUMN);	
	}
	
	public void setInstanceID(Long instanceID) {
		setProperty(INSTANCEID_COLUMN, instanceID);
	}
	
	@ConnectorProperty(domainSpecificID = true)
	public String getTag() {
		return getProperty(TAG_COLUMN);	
	}
	
	public void setTag(String tag) {
		setProperty(TAG_COLUMN, tag);
	}
}
