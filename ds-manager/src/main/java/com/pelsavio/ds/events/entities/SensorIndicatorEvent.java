/*
 * Maps a row of the sensorindicatorevents table. It extends PersistentEvent with its own id,
 * indicator type and value, last IP used, and a block of host description columns. HostID, LogDate
 * and UniqueID are read and written through the inherited string-keyed accessors, which use the
 * same column names as the constants here. The host description columns have no accessors in this
 * class and appear only in the schema. All constants are gathered into one lazily built static
 * SchemaTable, which has an index on IndicatorValue and one on LogDate and is partitioned on
 * LogDate.
 */
package com.pelsavio.ds.events.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.annotations.TimeLimited;

import java.util.Date;

/**
 * Entity for the sensor indicator events table.
 */
@TimeLimited(timeColumn = "LogDate")
public class SensorIndicatorEvent extends PersistentEvent
{
	/**
	 * The JSON field for this id is EventID, set on the accessors below. Its positional arguments
	 * match PayloadLogData's id column except for the last flag, which is true here.
	 */
	public static final SchemaColumn<Long> SENSORINDICATOREVENTID_COLUMN = new SchemaColumn<Long>("SensorIndicatorEventID", Types.BIGINT, PersistentObject.long0, false, 0, 0, 0, true, true, true);
	public static final SchemaColumn<Date> LOGDATE_COLUMN = new SchemaColumn<Date>("LogDate", Types.TIMESTAMP, PersistentObject.defaultDate, false);
	public static final SchemaColumn<Integer> HOSTID_COLUMN = new SchemaColumn<Integer>("HostID", Types.INTEGER, PersistentObject.integer0, false);
	/**
	 * IndicatorType and IndicatorValue are declared the same way except for the TrimOption flag,
	 * which is false here and true for IndicatorValue.
	 */
	public static final SchemaColumn<String> INDICATORTYPE_COLUMN = new SchemaColumn<>("IndicatorType", Types.VARCHAR, null, false, 255, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> INDICATORVALUE_COLUMN = new SchemaColumn<>("IndicatorValue", Types.VARCHAR, null, false, 255, new SchemaColumn.TrimOption(true));
	/**
	 * Unlike the other string columns, LastIPUsed defaults to "" rather than null and is capped at
	 * 45 characters.
	 */
	public static final SchemaColumn<String> LASTIPUSED_COLUMN = new SchemaColumn<>("LastIPUsed", Types.VARCHAR, "", true, 45);
	/**
	 * Declared with the UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN unique type. The inherited
	 * getUniqueID and setUniqueID reach it through the "UniqueID" property name, so renaming the
	 * column would break them.
	 */
	public static final SchemaColumn<String> UNIQUEID_COLUMN = new SchemaColumn<String>("UniqueID", Types.VARCHAR, null, true, 32).uniqueKey(SchemaColumn.UniqueType.UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN);
	public static final SchemaColumn<String> HOSTNAME_COLUMN = new SchemaColumn<>("HostName", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<Integer> HOSTGROUPID_COLUMN = new SchemaColumn<>("HostGroupID", Types.INTEGER, null, true);
	public static final SchemaColumn<String> HOSTGROUPNAME_COLUMN = new SchemaColumn<>("HostGroupName", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<Integer> HOSTSECURITYPOLICYID_COLUMN = new SchemaColumn<>("HostSecurityPolicyID", Types.INTEGER, null, true);
	public static final SchemaColumn<String> HOSTSECURITYPOLICYNAME_COLUMN = new SchemaColumn<>("HostSecurityPolicyName", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> HOSTINSTANCEID_COLUMN = new SchemaColumn<>("HostInstanceID", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> HOSTCLOUDTYPE_COLUMN = new SchemaColumn<>("HostCloudType", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> HOSTCLOUDREGION_COLUMN = new SchemaColumn<>("HostCloudRegion", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> HOSTOWNERID_COLUMN = new SchemaColumn<>("HostOwnerID", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> HOSTVCUUID_COLUMN = new SchemaColumn<>("HostVCUUID", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> HOSTAGENTVERSION_COLUMN = new SchemaColumn<>("HostAgentVersion", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> HOSTOS_COLUMN = new SchemaColumn<>("HostOS", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> HOSTAGENTGUID_COLUMN = new SchemaColumn<>("HostAgentGUID", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	/**
	 * Package-private cache for the table definition. It stays null until getSchemaTableStatic
	 * first runs.
	 */
	static SchemaTable schemaTable;
	/**
	 * Both index names are literals and are not derived from the table name, as they are in
	 * PayloadLogData.
	 */
	public static String INDEX_INDICATORVALUE = "sensorindicatorevent_indicatorvalue";
	public static String INDEX_LOGDATE = "sensorindicatorevent_logdate";

	@JsonProperty("EventID")
	public Long getSensorIndicatorEventID()
	{
		// Read through the typed column constant, while inherited properties are read by plain
		// string key. Both forms must use the same column name.
		return this.getProperty(SENSORINDICATOREVENTID_COLUMN);
	}

	@JsonProperty("EventID")
	public void setSensorIndicatorEventID(Long sensorIndicatorEventID)
	{
		this.setProperty(SENSORINDICATOREVENTID_COLUMN, sensorIndicatorEventID);
	}

	@JsonProperty("IndicatorType")
	public String getIndicatorType()
	{
		return this.getProperty(INDICATORTYPE_COLUMN);
	}

	@JsonProperty("IndicatorType")
	public void setIndicatorType(String indicatorType)
	{
		this.setProperty(INDICATORTYPE_COLUMN, indicatorType);
	}

	@JsonProperty("IndicatorValue")
	public String getIndicatorValue()
	{
		return this.getProperty(INDICATORVALUE_COLUMN);
	}

	@JsonProperty("IndicatorValue")
	public void setIndicatorValue(String indicatorValue)
	{
		this.setProperty(INDICATORVALUE_COLUMN, indicatorValue);
	}

	@JsonProperty("LastIPUsed")
	public String getLastIPUsed()
	{
		return this.getProperty(LASTIPUSED_COLUMN);
	}

	@JsonProperty("LastIPUsed")
	public void setLastIPUsed(String lastIPUsed)
	{
		this.setProperty(LASTIPUSED_COLUMN, lastIPUsed);
	}

	public void reinitialize()
	{
	}

	private static void initSchemaTable()
	{
		// The order of this array differs from the declaration order: UniqueID comes last. The
		// index column names are plain strings that must match the declared columns. The LogDate
		// index passes an extra trailing true argument that the IndicatorValue index does not.
		schemaTable = new SchemaTable("sensorindicatorevents",
				new SchemaColumn<?>[] { SENSORINDICATOREVENTID_COLUMN, LOGDATE_COLUMN, HOSTID_COLUMN, INDICATORTYPE_COLUMN, INDICATORVALUE_COLUMN, LASTIPUSED_COLUMN,
										HOSTNAME_COLUMN, HOSTGROUPID_COLUMN, HOSTGROUPNAME_COLUMN, HOSTSECURITYPOLICYID_COLUMN, HOSTSECURITYPOLICYNAME_COLUMN,
										HOSTINSTANCEID_COLUMN, HOSTCLOUDTYPE_COLUMN, HOSTCLOUDREGION_COLUMN, HOSTOWNERID_COLUMN, HOSTVCUUID_COLUMN, HOSTAGENTVERSION_COLUMN,
										HOSTOS_COLUMN, HOSTAGENTGUID_COLUMN, UNIQUEID_COLUMN }, new SchemaIndex[] { new SchemaIndex(INDEX_INDICATORVALUE, false, new SchemaIndex.Column[] { new SchemaIndex.Column("IndicatorValue", true) }),
														new SchemaIndex(INDEX_LOGDATE, false, new SchemaIndex.Column[] { new SchemaIndex.Column("LogDate", true) }, true) }).withPartition(LOGDATE_COLUMN);
	}

	@Override
	public SchemaTable getSchemaTable()
	{
		// Delegates to the static method so that every instance returns the same shared table.
		return getSchemaTableStatic();
	}

	/**
	 * The lock is this class's own Class object, separate from the one used by PayloadLogData, so
	 * each entity builds its table independently.
	 */
	public static synchronized SchemaTable getSchemaTableStatic()
	{
		if (schemaTable == null)
		{
			initSchemaTable();
		}
		return schemaTable;
	}
}
