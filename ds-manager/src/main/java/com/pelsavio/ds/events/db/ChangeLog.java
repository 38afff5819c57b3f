/*
 * Maps rows of the changelogs table to a persistent object whose fields are read and written as
 * string-keyed properties on the base class. Static SchemaColumn constants describe each column. A
 * static SchemaTable groups them with an index on LogDate; it is built lazily and shared by every
 * instance through getSchemaTable. The Type enum converts between the short code stored in the
 * Type column and its constants. Getters and setters carry Jackson names equal to the column
 * names, so JSON fields and columns line up.
 */
package com.pelsavio.ds.events.db;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

public class ChangeLog extends TNPersistentObject {

	public static final String TABLE_NAME = "changelogs";

	public ChangeLog() {
		super();
	}

	// when adding a new Type, keep in mind that any existing type value
	// may not be changed since it is stored in the Type column
	public enum Type {
		UNKNOWN ((short)0),
        SCHEMA_CHANGE ((short)1);
		
		private short type;
		/**
		 * Built once when the enum is initialized. Collectors.toMap throws IllegalStateException
		 * if two constants share a code, so a duplicate code fails as soon as the enum is first
		 * loaded.
		 */
		private static final Map<Short, Type> map = 
				Arrays.stream(Type.values()).collect(Collectors.toMap(t -> t.type, t -> t));
		
		private Type(short t) {
			type = t;
		}

		public short getType() {
			return type;
		}
		
		/**
		 * Overloads the implicit valueOf(String). A code with no constant, such as 7, yields null
		 * rather than an exception.
		 */
		public static Type valueOf(short t) {
			return map.get(t);
		}
	}

	public static final String CHANGELOGID_STRING = "ChangelogID";
	public static final String LOGDATE_STRING = "LogDate";
	public static final String VERSION_STRING = "Version";
	public static final String TYPE_STRING = "Type";
	public static final String DESCRIPTION_STRING = "Description";
	public static final SchemaColumn<Integer> CHANGELOGID = new SchemaColumn<Integer>(CHANGELOGID_STRING);
	public static final SchemaColumn<Date> LOGDATE = new SchemaColumn<Date>(LOGDATE_STRING, Types.TIMESTAMP, PersistentObject.defaultDate , false);
	public static final SchemaColumn<String> VERSION = new SchemaColumn<String>(VERSION_STRING, Types.VARCHAR, "", false, 128);
	public static final SchemaColumn<Short> TYPE = new SchemaColumn<Short>(TYPE_STRING, Types.SMALLINT, (short)0, false);
	public static final SchemaColumn<String> DESCRIPTION = new SchemaColumn<String>(DESCRIPTION_STRING, Types.VARCHAR, "", true, 128);
	
	private static SchemaTable schemaTable;

	private static void initSchemaTable() {
		// The column array puts CHANGELOGID first, and the only index, changelogs_logdate, covers
		// just LogDate.
		schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] { CHANGELOGID, LOGDATE, VERSION, TYPE, DESCRIPTION }, new SchemaIndex[] {
				new SchemaIndex("changelogs_logdate", false, new SchemaIndex.Column[] { new SchemaIndex.Column(LOGDATE, true) }) });
	}

	public void reinitialize() {
		// Replaces the shared static table, so every instance sees the rebuilt one, not only this
		// object.
		initSchemaTable();
	}

	@Override
	public SchemaTable getSchemaTable() {
		return getSchemaTableStatic();
	}


	public static SchemaTable getSchemaTableStatic() {
		// Built on the first call and reused afterward; reinitialize forces a rebuild.
		if (schemaTable == null) {
			initSchemaTable();
		}
		return schemaTable;
	}
	
	@JsonProperty(LOGDATE_STRING)
	public Date getLogDate() {
		return getPropertyAsDate(LOGDATE_STRING);
	}

	@JsonProperty(LOGDATE_STRING)
	public void setLogDate(Date value) {
		setProperty(LOGDATE_STRING, value);
	}

	@JsonProperty(VERSION_STRING)
	public String getVersion() {
		return getPropertyAsString(VERSION_STRING);
	}

	@JsonProperty(VERSION_STRING)
	public void setVersion(String value) {
		setProperty(VERSION_STRING, value);
	}

	@JsonProperty(TYPE_STRING)
	public Type getType() {
		// Goes through the code map, so a stored code missing from the enum comes back as null.
		return Type.valueOf(getPropertyAsShort(TYPE_STRING));
	}

	@JsonProperty(TYPE_STRING)
	public void setType(Type value) {
		// Stores the short code, not the constant's name; a null argument throws
		// NullPointerException.
		setProperty(TYPE_STRING, value.getType());
	}

	@JsonProperty(DESCRIPTION_STRING)
	public String getDescription() {
		return getPropertyAsString(DESCRIPTION_STRING);
	}

	@JsonProperty(DESCRIPTION_STRING)
	public void setDescription(String value) {
		setProperty(DESCRIPTION_STRING, value);
	}

}
