/*
 * Stores one key/value label of a Google compute instance as a persistent row in the
 * googlecomputeinstancelabels table. Static SchemaColumn fields define the columns, and one static
 * SchemaTable built from them is shared by every label object. The getters and setters read and
 * write values through the inherited getProperty and setProperty, keyed by those column objects.
 * Each row carries a foreign key to the instance row, plus the project ID and the instance's own
 * InstanceID.
 */
package com.pelsavio.ds.connector.provider.google.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.connector.common.annotation.ConnectorProperty;

public class GoogleComputeInstanceLabel extends TNPersistentObject {
	
	public static final String TABLE_NAME = "googlecomputeinstancelabels";
	/**
	 * Both limits are passed as the column size of KEY_COLUMN and VALUE_COLUMN below, so changing
	 * them changes the declared width of those two VARCHAR columns.
	 */
	public static final int GOOGLECOMPUTEINSTANCE_LABEL_KEY_MAXSIZE = 64;
	public static final int GOOGLECOMPUTEINSTANCE_LABEL_VAL_MAXSIZE = 64;
	
	public static final String GOOGLECOMPUTEINSTANCELABELID = "GoogleComputeInstanceLabelID";
	public static final SchemaColumn<Long> GOOGLECOMPUTEINSTANCELABELID_COLUMN = new SchemaColumn(GoogleComputeInstanceLabel.GOOGLECOMPUTEINSTANCELABELID, Types.BIGINT, long0, false, 0, 0, 0, true, true, false);
	 
	public static final String GOOGLECOMPUTEINSTANCEID = "GoogleComputeInstanceID";
	/**
	 * Declared as a foreign key to the GoogleComputeInstanceID column of the instance table, with
	 * NO_ACTION as the referential action; it takes the table and column names from the instance
	 * class's constants, so they stay in step with that class.
	 */
	public static final SchemaColumn<Long> GOOGLECOMPUTEINSTANCEID_COLUMN = new SchemaColumn(GoogleComputeInstanceLabel.GOOGLECOMPUTEINSTANCEID, Types.BIGINT, long0, false).foreignKey(GoogleComputeInstance.TABLE_NAME, GoogleComputeInstance.GOOGLECOMPUTEINSTANCEID, SchemaColumn.NO_ACTION);
	
	public static final String GOOGLEPROJECTID = "GoogleProjectID";
	public static final SchemaColumn<Integer> GOOGLEPROJECTID_COLUMN = new SchemaColumn(GoogleComputeInstanceLabel.GOOGLEPROJECTID, Types.INTEGER, null, false).foreignKey("googleprojects", "GoogleProjectID", SchemaColumn.NO_ACTION);
	
	public static final String INSTANCEID = "InstanceID";
	public static final SchemaColumn<Long> INSTANCEID_COLUMN = new SchemaColumn(GoogleComputeInstanceLabel.INSTANCEID, Types.BIGINT, null, false);
	
	public static final String KEY = "Key";
	public static final SchemaColumn<String> KEY_COLUMN = new SchemaColumn(GoogleComputeInstanceLabel.KEY, Types.VARCHAR, "", false, GOOGLECOMPUTEINSTANCE_LABEL_KEY_MAXSIZE);
	
	public static final String VALUE = "Value";
	public static final SchemaColumn<String> VALUE_COLUMN = new SchemaColumn(GoogleComputeInstanceLabel.VALUE, Types.VARCHAR, "", false, GOOGLECOMPUTEINSTANCE_LABEL_VAL_MAXSIZE);

	/**
	 * Shared by every label object, so when reinitialize rebuilds it, all objects see the new
	 * table and not only the one it was called on.
	 */
	private static SchemaTable schemaTable;

	public void reinitialize() {
		initSchemaTable();
	}

	static {
		// This block sits after all the column fields, and Java runs static initializers in source
		// order, so the columns already exist when the array is built; placed above them, the
		// array would hold nulls.
		initSchemaTable();
	}

	private static void initSchemaTable() {
		schemaTable = new SchemaTable(TABLE_NAME,
				new SchemaColumn[] { GOOGLECOMPUTEINSTANCELABELID_COLUMN ,
						GOOGLECOMPUTEINSTANCEID_COLUMN,
						GOOGLEPROJECTID_COLUMN, INSTANCEID_COLUMN,
						KEY_COLUMN, VALUE_COLUMN });
	}

	public  SchemaTable getSchemaTable() {
		return getSchemaTableStatic();
	}

	/**
	 * Builds the table on demand only if it has not been assigned yet; otherwise it returns the
	 * existing shared table unchanged.
	 */
	public static SchemaTable getSchemaTableStatic() {
		if (schemaTable == null) {
			initSchemaTable();
		}
		return schemaTable;
	}

	public GoogleComputeInstanceLabel() {
		super();
	}

	public Long getGoogleComputeInstanceLabelID() {
		return getProperty(GOOGLECOMPUTEINSTANCELABELID_COLUMN);
	}

	public void setGoogleComputeInstanceLabelID(
			Long googleComputeInstanceLabelID) {
		setProperty(GoogleComputeInstanceLabel.GOOGLECOMPUTEINSTANCELABELID_COLUMN, googleComputeInstanceLabelID);
	}

	public Long getGoogleComputeInstanceID() {
		return getProperty(GOOGLECOMPUTEINSTANCEID_COLUMN);
	}

	public void setGoogleComputeInstanceID(Long googleComputeInstanceID) {
		setProperty(GoogleComputeInstanceLabel.GOOGLECOMPUTEINSTANCEID_COLUMN, googleComputeInstanceID);
	}

	public Integer getGoogleProjectID() {
		return getProperty(GOOGLEPROJECTID_COLUMN);
	}

	public void setGoogleProjectID(Integer googleProjectID) {
		setProperty(GoogleComputeInstanceLabel.GOOGLEPROJECTID_COLUMN, googleProjectID);
	}

	/**
	 * InstanceID and Key are the two getters flagged domainSpecificID; Value has a plain
	 * ConnectorProperty, and the three internal ID getters have no annotation.
	 */
	@ConnectorProperty(domainSpecificID=true)
	public Long getInstanceID() {
		return getProperty(INSTANCEID_COLUMN);
	}

	public void setInstanceID(Long instanceID) {
		setProperty(GoogleComputeInstanceLabel.INSTANCEID_COLUMN, instanceID);
	}
	
	@ConnectorProperty(domainSpecificID=true)
	public String getKey() {
		return getProperty(KEY_COLUMN);
	}

	public void setKey(String key) {
		setProperty(GoogleComputeInstanceLabel.KEY_COLUMN, key);
	}

	@ConnectorProperty
	public String getValue() {
		return getProperty(VALUE_COLUMN);
	}

	public void setValue(String value) {
		setProperty(GoogleComputeInstanceLabel.VALUE_COLUMN, value);
	}

}
