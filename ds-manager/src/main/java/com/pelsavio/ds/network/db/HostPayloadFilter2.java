/*
 * Persistent bridge record that links one host to one PayloadFilter2 record through its two
 * integer foreign keys, with a BIGINT key of its own. The schema table is static and shared by
 * every instance. The static initializer builds it, and getSchemaTable rebuilds it if the field is
 * null. Through the IHostBridge accessors, getObjectID and setObjectID act on the payload filter
 * side, while HostID holds the host side.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.IHostBridge;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

public class HostPayloadFilter2 extends TNPersistentObject implements IHostBridge {

	public static final String TABLE_NAME = "hostpayloadfilter2s";

	public static final String HOSTPAYLOADFILTER2ID = "HostPayloadFilter2ID";

	public static final String HOSTID = "HostID";

	public static final String PAYLOADFILTER2ID = "PayloadFilter2ID";

	/**
	 * Built once per class load; reinitialize replaces it for every instance at the same time.
	 */
	private static SchemaTable schemaTable;

	static {
		initSchemaTable();
	}

	@Override
	public SchemaTable getSchemaTable() {
		// Guards against a null field, which would otherwise reach callers as a null schema.
		if (schemaTable == null) {
			initSchemaTable();
		}
		return schemaTable;
	}

	public void reinitialize() {
		initSchemaTable();
	}

	private static void initSchemaTable() {
		// HostID uses CASCADE on the hosts table while PayloadFilter2ID uses NO_ACTION on
		// payloadfilter2s, so the two foreign keys follow different rules when the parent row is
		// removed.
		schemaTable = new SchemaTable(
				TABLE_NAME,
				new SchemaColumn[] {
						new SchemaColumn(HOSTPAYLOADFILTER2ID, Types.BIGINT,
								PersistentObject.long0, false, 0, 0, 0, true, true, false),
						new SchemaColumn(HOSTID, Types.INTEGER, PersistentObject.integer0, false)
								.foreignKey("hosts", "HostID", SchemaColumn.CASCADE),
						new SchemaColumn(PAYLOADFILTER2ID, Types.INTEGER, PersistentObject.integer0, false)
								.foreignKey("payloadfilter2s", "PayloadFilter2ID", SchemaColumn.NO_ACTION) });
	}

	public HostPayloadFilter2() {
		super();
		// Marks the object as a bridge and gives the resource keys for the payload filter side
		// (from), the host side (to) and its own display name.
		bridge = true;
		bridgeFrom = "all.databaseObjectNames.payloadFilter2";
		bridgeTo = "all.databaseObjectNames.host";
		friendlyNameResourceKey = "all.databaseObjectNames.hostPayloadFilter2";
	}

	public Long getHostPayloadFilter2ID() {
		return getPropertyAsLong(HOSTPAYLOADFILTER2ID);
	}

	public void setHostPayloadFilter2ID(Long hostPayloadFilter2ID) {
		setProperty(HOSTPAYLOADFILTER2ID, hostPayloadFilter2ID);
	}

	public Integer getHostID() {
		return getPropertyAsInteger(HOSTID);
	}

	public void setHostID(Integer hostID) {
		setProperty(HOSTID, hostID);
	}

	public Integer getPayloadFilter2ID() {
		return getPropertyAsInteger(PAYLOADFILTER2ID);
	}

	public void setPayloadFilter2ID(Integer payloadFilter2ID) {
		setProperty(PAYLOADFILTER2ID, payloadFilter2ID);
	}

	/**
	 * The generic object ID of this bridge is the PayloadFilter2ID, not this row's own
	 * HostPayloadFilter2ID key.
	 */
	public Integer getObjectID() {
		return getPayloadFilter2ID();
	}

	public void setObjectID(Integer objectID) {
		setPayloadFilter2ID(objectID);
	}
}
