/*
 * Maps one row of the securityprofileconnectiontypeportoverrides table, which ties a security
 * profile and a connection type to a port rule. A static initializer builds the column schema once
 * when the class loads. getSchemaTable rebuilds the schema only if it is null, and reinitialize
 * rebuilds it from the current static names. The class declares only getters, and each one reads
 * the base class property stored under the matching column name.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * Represents port overrides for connection types by security profiles.
 */
@Deprecated
public class SecurityProfileConnectionTypePortOverride extends TNPersistentObject {

	/** Use any port for this connection type. */
	public static final int PORT_TYPE_ANY = 0;

	/** Use a specific list of ports for this connection type. */
	public static final int PORT_TYPE_PORTS = 1;

	/** Use a defined list of ports for this connection type. */
	public static final int PORT_TYPE_DEFINED_LIST = 3;

	/** Default port type. */
	public static final int PORT_TYPE_DEFAULT = PORT_TYPE_ANY;

	/**
	 * These names are the property keys the getters read and also the column names in the schema,
	 * so renaming one changes both.
	 */
	public static String TABLE_NAME = "securityprofileconnectiontypeportoverrides";
	public static String SECURITYPROFILECONNECTIONTYPEPORTOVERRIDEID = "SecurityProfileConnectionTypePortOverrideID";
	public static final String SECURITYPROFILEID = "SecurityProfileID";
	public static final String CONNECTIONTYPEID = "ConnectionTypeID";
	public static final String PORTTYPE = "PortType";
	public static final String PORTS = "Ports";
	public static final String PORTLISTID = "PortListID";

	/**
	 * One schema shared by every instance, replaced whole by each initSchemaTable call.
	 */
	private static SchemaTable schemaTable;

	static {
		initSchemaTable();
	}

	public SecurityProfileConnectionTypePortOverride() {
		super();

		// Resource key naming this object type, set on every new instance.
		this.friendlyNameResourceKey = "all.databaseObjectNames.securityProfileConnectionTypePortOverride";
	}

	public SchemaTable getSchemaTable() {
        if (schemaTable == null) {
            initSchemaTable();
        }

        return schemaTable;
    }

    public void reinitialize() {
        initSchemaTable();
    }

	private static void initSchemaTable() {
		// The key column comes first with only its name. The two INTEGER keys reference their
		// parent tables with the CASCADE rule. PortType defaults to PORT_TYPE_DEFAULT, which is 0,
		// and Ports is a VARCHAR of length 254 that defaults to an empty string. The fourth
		// argument is true only for PortListID, whose default is null and whose reference to
		// portlists uses NO_ACTION.
		schemaTable =
				new SchemaTable(TABLE_NAME, new SchemaColumn[] {
						new SchemaColumn(SECURITYPROFILECONNECTIONTYPEPORTOVERRIDEID),
						new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, null, false)
							.foreignKey("securityprofiles", SECURITYPROFILEID, SchemaColumn.CASCADE),
						new SchemaColumn(CONNECTIONTYPEID, Types.INTEGER, null, false)
							.foreignKey("connectiontypes", CONNECTIONTYPEID, SchemaColumn.CASCADE),
						new SchemaColumn(PORTTYPE, Types.INTEGER, Integer.valueOf( PORT_TYPE_DEFAULT ), false),
						new SchemaColumn(PORTS, Types.VARCHAR, "", false, 254),
						new SchemaColumn(PORTLISTID, Types.INTEGER, null, true)
							.foreignKey("portlists", PORTLISTID, SchemaColumn.NO_ACTION) });
	}

	public Integer getSecurityProfileConnectionTypePortOverrideID() {
		return this.getPropertyAsInteger(SECURITYPROFILECONNECTIONTYPEPORTOVERRIDEID);
	}

	public Integer getSecurityProfileID() {
		return this.getPropertyAsInteger(SECURITYPROFILEID);
	}

	public Integer getConnectionTypeID() {
		return this.getPropertyAsInteger(CONNECTIONTYPEID);
	}

	/**
	 * Unboxes the stored Integer to an int, to compare against the PORT_TYPE constants.
	 */
	public int getPortType() {
		return this.getPropertyAsInteger(PORTTYPE);
	}

	public String getPorts() {
		return this.getPropertyAsString(PORTS);
	}

	public Integer getPortListID() {
		return this.getPropertyAsInteger(PORTLISTID);
	}
}
