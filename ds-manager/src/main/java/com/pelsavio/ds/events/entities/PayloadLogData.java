/*
 * Maps one row of the payloadlogdatas table: a log date, a host id, an optional data index and a
 * binary payload that can sit in either of two columns. setData always writes to Data2. getData
 * returns a non-empty Data2 and otherwise falls back to Data, so rows whose bytes are only in Data
 * still read back. The column constants feed one lazily built, shared SchemaTable that declares an
 * index on HostID then DataIndex and is partitioned on LogDate. getEventProperties packs the id
 * and the resolved payload into a PAYLOADLOG event.
 */
package com.pelsavio.ds.events.entities;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.annotations.TimeLimited;
import com.pelsavio.ds.events.api.EventProperties;
import com.pelsavio.ds.events.api.EventType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The annotation names LogDate, the same column that initSchemaTable passes to withPartition.
 */
@TimeLimited(timeColumn = "LogDate")
public class PayloadLogData extends TNPersistentObject
{
	public static final String TABLE_NAME = "payloadlogdatas";
	public static final SchemaColumn<Long> PAYLOADLOGDATAID_COLUMN = new SchemaColumn<Long>("PayloadLogDataID", Types.BIGINT, PersistentObject.long0, false, 0, 0, 0, true, true, false);
	public static final SchemaColumn<Date> LOGDATE_COLUMN = new SchemaColumn<Date>("LogDate", Types.TIMESTAMP, PersistentObject.defaultDate, false);
	public static final SchemaColumn<Integer> HOSTID_COLUMN = new SchemaColumn<Integer>("HostID", Types.INTEGER, PersistentObject.integer0, false);
	public static final SchemaColumn<Integer> DATAINDEX_COLUMN = new SchemaColumn<>("DataIndex", Types.INTEGER, null, true);
	public static final SchemaColumn<byte[]> DATA_COLUMN = new SchemaColumn<>("Data", Types.VARBINARY, null, true, -1);
	public static final SchemaColumn<byte[]> DATA2_COLUMN = new SchemaColumn<>("Data2", Types.LONGVARBINARY, null, true);

	/**
	 * Built from TABLE_NAME, so its value is "payloadlogdatas_hostid_dataindex".
	 */
	public static String INDEX_HOSTID_DATAINDEX = TABLE_NAME + "_hostid_dataindex";

	/**
	 * One table definition shared by every instance. It is null until the first
	 * getSchemaTableStatic call builds it.
	 */
	private static SchemaTable schemaTable;

	public Long getPayloadLogDataID()
	{
		return this.getProperty(PAYLOADLOGDATAID_COLUMN);
	}

	public void setPayloadLogDataID(Long payloadLogDataID)
	{
		this.setProperty(PAYLOADLOGDATAID_COLUMN, payloadLogDataID);
	}

	public byte[] getData()
	{
		// An empty Data2 array counts as absent. For example, if Data2 has length 0 and Data holds
		// 10 bytes, the 10 bytes are returned. If both are null, the result is null.
		byte[] data2 = this.getProperty(DATA2_COLUMN);
		if (null != data2 && 0 < data2.length)
			return data2;
		return this.getProperty(DATA_COLUMN);
	}

	public void setData(byte[] data)
	{
		// Only Data2 is written and Data keeps its old value. Passing null or an empty array
		// therefore makes getData fall back to whatever Data still holds.
		this.setProperty(DATA2_COLUMN, data);
	}

	public Integer getDataIndex()
	{
		return this.getProperty(DATAINDEX_COLUMN);
	}

	public void setDataIndex(Integer dataIndex)
	{
		this.setProperty(DATAINDEX_COLUMN, dataIndex);
	}

	public Integer getHostID()
	{
		return this.getProperty(HOSTID_COLUMN);
	}

	public void setHostID(Integer hostID)
	{
		this.setProperty(HOSTID_COLUMN, hostID);
	}

	public Date getLogDate()
	{
		return this.getProperty(LOGDATE_COLUMN);
	}

	public void setLogDate(Date logDate)
	{
		this.setProperty(LOGDATE_COLUMN, logDate);
	}

	public void reinitialize()
	{
	}

	@Override
	public SchemaTable getSchemaTable()
	{
		return getSchemaTableStatic();
	}

	/**
	 * Synchronized on the class, so concurrent first callers cannot both run initSchemaTable and
	 * replace each other's table.
	 */
	public static synchronized SchemaTable getSchemaTableStatic()
	{
		if (schemaTable == null)
		{
			initSchemaTable();
		}
		return schemaTable;
	}

	private static void initSchemaTable()
	{

		// The table name literal matches TABLE_NAME. The index columns are given as plain strings
		// and must match the HostID and DataIndex column names exactly.
		schemaTable = new SchemaTable("payloadlogdatas",
				new SchemaColumn<?>[] { PAYLOADLOGDATAID_COLUMN, LOGDATE_COLUMN, HOSTID_COLUMN, DATAINDEX_COLUMN,
										DATA_COLUMN, DATA2_COLUMN },
				new SchemaIndex[] {
									new SchemaIndex(PayloadLogData.INDEX_HOSTID_DATAINDEX, false,
											new SchemaIndex.Column[] { new SchemaIndex.Column("HostID", true),
																		new SchemaIndex.Column("DataIndex", true) }) }).withPartition(LOGDATE_COLUMN);
	}

	public EventProperties getEventProperties()
	{
		Map<String, Object> map = new HashMap<>();

		map.put("PayloadLogDataID", getPayloadLogDataID());
		// The "Data2" key carries the result of getData, which may come from the Data column when
		// Data2 is empty.
		map.put("Data2", getData());

		return new EventProperties(EventType.PAYLOADLOG, map);
	}

}
