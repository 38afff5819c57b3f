/*
 * Persistent object that records an entity being superseded: the host, the entity ID it replaced,
 * and when that happened. A single static SchemaTable for the supersededentitys table is built at
 * class load and shared by all instances. It declares a cascading foreign key from WasEntityID to
 * entitys.EntityID and an index on HostID. The getters and setters read and write named properties
 * on the base object.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

import java.util.Date;

@SuppressWarnings({"serial"})
public class SupersededEntity extends TNPersistentObject {

	public final static String SUPERSEDEDENTITYID = "SupersededEntityID"; // int, PK
	public final static String HOSTID = "HostID"; // int
	public final static String WASENTITYID = "WasEntityID"; // bigint, FK
	public final static String SUPERSEDEDON = "SupersededOn"; // timestamp
	
	// Indexes
    public final static String INDEX_WASENTITYID = "supersededentity_wasentityid";
    public final static String INDEX_HOSTID = "supersededentity_hostid";
   
    // table name
    public final static String TABLE_NAME = "supersededentitys";

	public SupersededEntity() {
		// This resource key supplies the display name for this object type instead of a literal
		// string.
		this.friendlyNameResourceKey = "all.databaseObjectNames.supersededentity"; 
	}
	
	public SchemaTable getSchemaTable() {
		return getSchemaTableStatic();
	}

	public static SchemaTable getSchemaTableStatic() {		
		// The table is built here as well if it is requested before initialization has run, so the
		// result is never null.
		if (schemaTable == null)
			initSchemaTable();
		return schemaTable;
	}

	// Rebuilds the one static table that every instance shares.
	public void reinitialize() { initSchemaTable(); } 

	private static SchemaTable     schemaTable;

	static { initSchemaTable(); }

	private static void initSchemaTable()
	{
		// The schema declares an index on HostID only; WasEntityID is covered by its foreign key
		// but gets no index here.
		schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
				new SchemaColumn(SUPERSEDEDENTITYID),
				new SchemaColumn(HOSTID, Types.INTEGER, null, false),
				new SchemaColumn(WASENTITYID, Types.BIGINT, null, false).foreignKey("entitys", "EntityID", SchemaColumn.CASCADE),
				new SchemaColumn(SUPERSEDEDON, Types.TIMESTAMP, null, false),
		},
		new SchemaIndex[] {
				new SchemaIndex(INDEX_HOSTID, false, new SchemaIndex.Column[] {
						new SchemaIndex.Column(HOSTID, true) })
		});
	}

	public Integer getSupersededEntityID() {
		return this.getPropertyAsInteger(SUPERSEDEDENTITYID);
	}
	public void setSupersededEntityID(Integer supersededEntityID) {
		this.setProperty(SUPERSEDEDENTITYID, supersededEntityID);
	}

	public Integer getHostID() {
		return this.getPropertyAsInteger(HOSTID);
	}
	public void setHostID(Integer hostID) {
		this.setProperty(HOSTID, hostID);
	}

	public Long getWasEntityID() {
		// Returned as a Long because the column is declared BIGINT.
		return this.getPropertyAsLong(WASENTITYID);
	}
	public void setWasEntityID(Long wasEntityID) {
		this.setProperty(WASENTITYID, wasEntityID);
	}

	public Date getSupersededOn() {
		// This maps to the TIMESTAMP column, which the schema declares with no default.
		return this.getPropertyAsDate(SUPERSEDEDON);
	}
	public void setSupersededOn(Date value) {
		this.setProperty(SUPERSEDEDON, value);
	}

	
}
