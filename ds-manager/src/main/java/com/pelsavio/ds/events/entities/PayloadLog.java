/*
 * Stores one logged packet-payload event as a row of the payloadlogs table and links it to its
 * captured payload bytes, which are kept in separate PayloadLogData rows. Each column is a typed
 * SchemaColumn constant, and every accessor reads or writes the inherited property store through
 * that constant, under a Jackson name that follows the database column name. The schema table is
 * built lazily, once, in a static field shared by all instances; it is partitioned on LogDate and
 * linked to the PayloadLogHistory table. When a record is added to a log batch, addToLogBatch
 * checks the PayloadFlags bits. A record that carries hex-encoded data has it decoded and saved at
 * once, while a record that only references data looks up the saved row's ID in a map shared
 * across the batch, and queries the database when the map has no entry.
 */
package com.pelsavio.ds.events.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNConnection;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.annotations.TimeLimited;
import com.pelsavio.ds.events.entities.history.PayloadLogHistory;
import com.pelsavio.ds.events.peer.EventsPeer;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

/**
 * Maps to the payloadlogs table built in initSchemaTable; the time-limit annotation names LogDate,
 * which is also the column the table is partitioned on and indexed by. Getters for non-nullable
 * columns with non-null defaults unbox to primitives, while getters for nullable columns return
 * wrapper types, so callers must allow for null there.
 */
@TimeLimited(timeColumn = "LogDate")
public class PayloadLog extends PersistentEvent {

	/**
	 * Row identifier; its accessors publish it under the JSON name EventID rather than the column
	 * name, so serialized output and the table disagree on this one name.
	 */
	public static final SchemaColumn<Long> PAYLOADLOGID_COLUMN = new SchemaColumn<Long>("PayloadLogID",
			Types.BIGINT, PersistentObject.long0, false,
			0, 0, 0, true, true, true);
	public static final SchemaColumn<Date> LOGDATE_COLUMN = new SchemaColumn<Date>("LogDate",
			Types.TIMESTAMP, PersistentObject.defaultDate, false);
	public static final SchemaColumn<Integer> HOSTID_COLUMN = new SchemaColumn<Integer>("HostID",
			Types.INTEGER, PersistentObject.integer0, false);
	/**
	 * Stored in the database column named Direction and exposed by getFlow/setFlow under JSON
	 * "Direction", while DIRECTION_COLUMN below is the column Direction2; renaming either constant
	 * or accessor must keep these two pairings apart.
	 */
	public static final SchemaColumn<Integer> FLOW_COLUMN = new SchemaColumn<Integer>("Direction",
			Types.INTEGER, 0, false);
	public static final SchemaColumn<String> INTERFACE_COLUMN = new SchemaColumn<String>(
			"Interface", Types.VARCHAR, "", false, 17);
	public static final SchemaColumn<String> SOURCEMAC_COLUMN = new SchemaColumn<String>("SourceMAC",
			Types.VARCHAR, "", false, 17);
	public static final SchemaColumn<String> DESTINATIONMAC_COLUMN = new SchemaColumn<String>(
			"DestinationMAC", Types.VARCHAR, "", false, 17);
	public static final SchemaColumn<Integer> PROTOCOL_COLUMN = new SchemaColumn<Integer>("Protocol",
			Types.INTEGER, 6, false);
	public static final SchemaColumn<String> FLAGS_COLUMN = new SchemaColumn<String>("Flags",
			Types.VARCHAR, "", false, 31);
	public static final SchemaColumn<String> SOURCEIP_COLUMN = new SchemaColumn<String>("SourceIP",
			Types.VARCHAR, "", false, 45);
	public static final SchemaColumn<Integer> SOURCEPORT_COLUMN = new SchemaColumn<Integer>("SourcePort",
			Types.INTEGER, PersistentObject.integer0, false);
	public static final SchemaColumn<String> DESTINATIONIP_COLUMN = new SchemaColumn<String>(
			"DestinationIP", Types.VARCHAR, "", false, 45);
	public static final SchemaColumn<Integer> DESTINATIONPORT_COLUMN = new SchemaColumn<Integer>(
			"DestinationPort", Types.INTEGER, PersistentObject.integer0, false);
	public static final SchemaColumn<Integer> IPDATAGRAMLENGTH_COLUMN = new SchemaColumn<Integer>(
			"IPDatagramLength", Types.INTEGER, PersistentObject.integer0, false);
	public static final SchemaColumn<Integer> ACTION_COLUMN = new SchemaColumn<Integer>("Action",
			Types.INTEGER, PersistentObject.integer0, false);
	public static final SchemaColumn<Integer> STATUS_COLUMN = new SchemaColumn<Integer>("Status",
			Types.INTEGER, PersistentObject.integer0, false);
	/**
	 * From here on, most columns are declared nullable with a null default, and their accessors
	 * use Integer, Long, Short or array types, so an unset value reads back as null instead of a
	 * number.
	 */
	public static final SchemaColumn<Integer> PAYLOADFILTERID_COLUMN = new SchemaColumn<Integer>(
			"PayloadFilterID", Types.INTEGER, null, true);
	public static final SchemaColumn<Integer> INTERFACEID_COLUMN = new SchemaColumn<Integer>(
			"InterfaceID", Types.INTEGER, null, true);
	/**
	 * Raw bytes, not text, so JSON carries it as whatever Jackson produces for a byte array.
	 */
	public static final SchemaColumn<byte[]> NOTE_COLUMN = new SchemaColumn<byte[]>("Note",
			Types.VARBINARY, null, true, 64);
	public static final SchemaColumn<Integer> POSINBUFFER_COLUMN = new SchemaColumn<Integer>(
			"PosInBuffer", Types.INTEGER, PersistentObject.integer0, false);
	public static final SchemaColumn<Long> POSINSTREAM_COLUMN = new SchemaColumn<Long>("PosInStream",
			Types.BIGINT, PersistentObject.long0, false);
	public static final SchemaColumn<Integer> PAYLOADFLAGS_COLUMN = new SchemaColumn<Integer>(
			"PayloadFlags", Types.INTEGER, PersistentObject.integer0, false);
	/**
	 * Filled in only by addToLogBatch, from a freshly saved PayloadLogData row or from a looked-up
	 * one; it stays null when that save fails or the referenced row cannot be found.
	 */
	public static final SchemaColumn<Long> PAYLOADLOGDATAID_COLUMN = new SchemaColumn<Long>(
			"PayloadLogDataID", Types.BIGINT, null, true);
	/**
	 * The key that ties a data-carrying record to later records that reference the same data for
	 * the same host; addToLogBatch copies it onto the saved PayloadLogData and uses it both as the
	 * batch map key and in the lookup query.
	 */
	public static final SchemaColumn<Integer> DATAINDEX_COLUMN = new SchemaColumn<Integer>(
			"DataIndex", Types.INTEGER, null, true);
	/**
	 * Non-nullable with a default of 1, so getRepeatCount can unbox safely on a record that never
	 * set it.
	 */
	public static final SchemaColumn<Integer> REPEATCOUNT_COLUMN = new SchemaColumn<Integer>(
			"RepeatCount", Types.INTEGER, 1, false);
	public static final SchemaColumn<Date> ENDLOGDATE_COLUMN = new SchemaColumn<Date>("EndLogDate",
			Types.TIMESTAMP, null, true);
	public static final SchemaColumn<Integer> CONNECTIONTYPEID_COLUMN = new SchemaColumn<Integer>(
			"ConnectionTypeID", Types.INTEGER, null, true);
	public static final SchemaColumn<Integer> RANK_COLUMN = new SchemaColumn<Integer>("Rank",
			Types.INTEGER, null, true);
	public static final SchemaColumn<Short> HOSTASSETVALUE_COLUMN = new SchemaColumn<Short>(
			"HostAssetValue", Types.SMALLINT, null, true);
	public static final SchemaColumn<Short> FILTERSEVERITYVALUE_COLUMN = new SchemaColumn<Short>(
			"FilterSeverityValue", Types.SMALLINT, null, true);
	public static final SchemaColumn<Integer> SEVERITY_COLUMN = new SchemaColumn<Integer>(
			"Severity", Types.INTEGER, null, true);
	public static final SchemaColumn<Integer> TAGSETID_COLUMN = new SchemaColumn<Integer>("TagSetID",
			Types.INTEGER, null, true);
	/**
	 * Column Direction2, distinct from FLOW_COLUMN, whose column is Direction.
	 */
	public static final SchemaColumn<Integer> DIRECTION_COLUMN = new SchemaColumn<Integer>(
			"Direction2", Types.INTEGER, 0, false);
	public static final SchemaColumn<Long> DRIVERTIME_COLUMN = new SchemaColumn<Long>("DriverTime",
			Types.BIGINT, null, true);
	public static final SchemaColumn<Integer> ORIGIN_COLUMN = new SchemaColumn<Integer>("Origin",
			Types.INTEGER, 0, false);
	public static final SchemaColumn<Integer> FRAME_COLUMN = new SchemaColumn<Integer>("Frame",
			Types.INTEGER, 2048, false);
	public static final SchemaColumn<byte[]> FORWARDED_SRC_COLUMN = new SchemaColumn<byte[]>("ForwardedSrc",
			Types.VARBINARY, null, true, 64);
	public static final SchemaColumn<String> HOSTNAME_COLUMN = new SchemaColumn<String>("HostName",
			Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> TAGS_COLUMN = new SchemaColumn<String>("Tags",
			Types.VARCHAR, null, true, 2000, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<Integer> HOSTGROUPID_COLUMN = new SchemaColumn<Integer>(
			"HostGroupID", Types.INTEGER, null, true);
	public static final SchemaColumn<String> HOSTGROUPNAME_COLUMN = new SchemaColumn<String>(
			"HostGroupName", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<Integer> HOSTSECURITYPOLICYID_COLUMN = new SchemaColumn<Integer>(
			"HostSecurityPolicyID", Types.INTEGER, null, true);
	public static final SchemaColumn<String> HOSTSECURITYPOLICYNAME_COLUMN = new SchemaColumn<String>(
			"HostSecurityPolicyName", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	/**
	 * Private and without accessors in this class, so it reaches the table only through the column
	 * list in initSchemaTable.
	 */
	private static final SchemaColumn<Integer> HOSTINSTANCEPOLICYID_COLUMN = new SchemaColumn<Integer>(
			"HostInstancePolicyID",  Types.INTEGER, null, true);
	public static final SchemaColumn<String> HOSTINSTANCEID_COLUMN = new SchemaColumn<String>("HostInstanceID",
			Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> HOSTCLOUDTYPE_COLUMN = new SchemaColumn<String>("HostCloudType",
			Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> HOSTCLOUDREGION_COLUMN = new SchemaColumn<String>("HostCloudRegion",
			Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> HOSTOWNERID_COLUMN = new SchemaColumn<String>("HostOwnerID",
			Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> HOSTVCUUID_COLUMN = new SchemaColumn<String>("HostVCUUID",
			Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> HOSTAGENTVERSION_COLUMN = new SchemaColumn<String>("HostAgentVersion",
			Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> HOSTOS_COLUMN = new SchemaColumn<String>("HostOS", Types.VARCHAR,
			null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> HOSTAGENTGUID_COLUMN = new SchemaColumn<String>("HostAgentGUID",
			Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> TAGHISTORIES_COLUMN = new SchemaColumn<String>("TagHistories",
			Types.VARCHAR, null, true, 2000, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> REASON_COLUMN = new SchemaColumn<String>("Reason",
			Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> PROCESSID_COLUMN = new SchemaColumn<String>("ProcessID",
			Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> THREADID_COLUMN = new SchemaColumn<String>("ThreadID",
			Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> PROCESSNAME_COLUMN = new SchemaColumn<String>("ProcessName",
			Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> CONTAINERID_COLUMN = new SchemaColumn<String>("ContainerID",
			Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> CONTAINERNAME_COLUMN = new SchemaColumn<String>("ContainerName",
			Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> REPODIGEST_COLUMN = new SchemaColumn<String>("RepoDigest",
			Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> IMAGENAME_COLUMN = new SchemaColumn<String>("ImageName",
			Types.VARCHAR, null,  true, 384, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> IMAGEID_COLUMN = new SchemaColumn<String>("ImageID",
			Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> PODID_COLUMN = new SchemaColumn<String>("PodID",
			Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<Integer> INTERFACETYPE_COLUMN = new SchemaColumn<Integer>(
			"InterfaceType", Types.INTEGER, null, true);
	/**
	 * Declared unique with the option that excludes nulls on a nullable column, so, going by that
	 * option, several rows may leave UniqueID null while any non-null value must not repeat.
	 */
	public static final SchemaColumn<String> UNIQUEID_COLUMN = new SchemaColumn<String>("UniqueID",
			Types.VARCHAR, null, true, 32)
					.uniqueKey(SchemaColumn.UniqueType.UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN);

	/**
	 * These masks are tested against PayloadFlags with a bitwise AND and can be combined: 0x09
	 * means truncated and carrying data, and 0x18 sets both data bits, a case where addToLogBatch
	 * takes the carrying branch and ignores the reference bit.
	 */
	public static final int PAYLOAD_FLAG_TRUNCATED = 0x01; // whether the packet was truncated before being logged
	public static final int PAYLOAD_FLAG_HAVE_DATA = 0x08; // whether data is contained in the payload log
	public static final int PAYLOAD_FLAG_REF_DATA = 0x10; // whether the payload log references an existing payload log

	/**
	 * Built on first use by getSchemaTableStatic and then shared by every instance; it is only
	 * written inside that synchronized method.
	 */
	private static SchemaTable schemaTable;

	public PayloadLog() {
	}

	/**
	 * Unboxes the stored Integer; this relies on the column being non-nullable with default 0, so
	 * no null reaches intValue.
	 */
	@JsonProperty("Action")
	public int getAction() {
		return getProperty(ACTION_COLUMN).intValue();
	}
	@JsonProperty("Action")
	public void setAction(int Action) {
		setProperty(ACTION_COLUMN, Integer.valueOf(Action));
	}

	/**
	 * May be null, since DataIndex is nullable; addToLogBatch passes this value on unchanged as a
	 * map key and as a query parameter.
	 */
	@JsonProperty("DataIndex")
	public Integer getDataIndex() {
		return getProperty(DATAINDEX_COLUMN);
	}
	@JsonProperty("DataIndex")
	public void setDataIndex(Integer DataIndex) {
		setProperty(DATAINDEX_COLUMN, DataIndex);
	}

	@JsonProperty("DestinationIP")
	public String getDestinationIP() {
		return getProperty(DESTINATIONIP_COLUMN);
	}
	@JsonProperty("DestinationIP")
	public void setDestinationIP(String DestinationIP) {
		setProperty(DESTINATIONIP_COLUMN, DestinationIP);
	}

	@JsonProperty("DestinationMAC")
	public String getDestinationMAC() {
		return getProperty(DESTINATIONMAC_COLUMN);
	}
	@JsonProperty("DestinationMAC")
	public void setDestinationMAC(String DestinationMAC) {
		setProperty(DESTINATIONMAC_COLUMN, DestinationMAC);
	}

	@JsonProperty("DestinationPort")
	public int getDestinationPort() {
		return getProperty(DESTINATIONPORT_COLUMN).intValue();
	}
	@JsonProperty("DestinationPort")
	public void setDestinationPort(int DestinationPort) {
		setProperty(DESTINATIONPORT_COLUMN, Integer.valueOf(DestinationPort));
	}

	/**
	 * Uses the Direction2 column; the value under JSON "Direction" comes from getFlow instead.
	 */
	@JsonProperty("Direction2")
	public int getDirection() {
		return getProperty(DIRECTION_COLUMN).intValue();
	}
	@JsonProperty("Direction2")
	public void setDirection(int Direction2) {
		setProperty(DIRECTION_COLUMN, Integer.valueOf(Direction2));
	}

	@JsonProperty("Flags")
	public String getFlags() {
		return getProperty(FLAGS_COLUMN);
	}
	@JsonProperty("Flags")
	public void setFlags(String Flags) {
		setProperty(FLAGS_COLUMN, Flags);
	}

	@JsonProperty("Interface")
	public String getInterface() {
		return getProperty(INTERFACE_COLUMN);
	}
	@JsonProperty("Interface")
	public void setInterface(String Interface) {
		setProperty(INTERFACE_COLUMN, Interface);
	}

	@JsonProperty("InterfaceID")
	public Integer getInterfaceID() {
		return getProperty(INTERFACEID_COLUMN);
	}
	@JsonProperty("InterfaceID")
	public void setInterfaceID(Integer InterfaceID) {
		setProperty(INTERFACEID_COLUMN, InterfaceID);
	}

	@JsonProperty("IPDatagramLength")
	public int getIPDatagramLength() {
		return getProperty(IPDATAGRAMLENGTH_COLUMN).intValue();
	}
	@JsonProperty("IPDatagramLength")
	public void setIPDatagramLength(int ipDatagramLength) {
		setProperty(IPDATAGRAMLENGTH_COLUMN, Integer.valueOf(ipDatagramLength));
	}

	@JsonProperty("Note")
	public byte[] getNote() {
		return getProperty(NOTE_COLUMN);
	}
	@JsonProperty("Note")
	public void setNote(byte[] Note) {
		setProperty(NOTE_COLUMN, Note);
	}

	@JsonProperty("PayloadFilterID")
	public Integer getPayloadFilterID() {
		return getProperty(PAYLOADFILTERID_COLUMN);
	}
	@JsonProperty("PayloadFilterID")
	public void setPayloadFilterID(Integer PayloadFilterID) {
		setProperty(PAYLOADFILTERID_COLUMN, PayloadFilterID);
	}

	/**
	 * Exposes PayloadFlags, the bit field that containsData and referencesData test; setting it
	 * decides which branch addToLogBatch takes.
	 */
	@JsonProperty("PayloadFlags")
	public int getDataFlags() {
		return getProperty(PAYLOADFLAGS_COLUMN).intValue();
	}
	@JsonProperty("PayloadFlags")
	public void setDataFlags(int DataFlags) {
		setProperty(PAYLOADFLAGS_COLUMN, Integer.valueOf(DataFlags));
	}

	@JsonProperty("PayloadLogDataID")
	public Long getPayloadLogDataID() {
		return getProperty(PAYLOADLOGDATAID_COLUMN);
	}
	@JsonProperty("PayloadLogDataID")
	public void setPayloadLogDataID(Long PayloadLogDataID) {
		setProperty(PAYLOADLOGDATAID_COLUMN, PayloadLogDataID);
	}

	/**
	 * Reads the column named Direction, which is why it carries that JSON name even though the
	 * Java name is Flow.
	 */
	@JsonProperty("Direction")
	public int getFlow() {
		return getProperty(FLOW_COLUMN).intValue();
	}
	@JsonProperty("Direction")
	public void setFlow(int Flow) {
		setProperty(FLOW_COLUMN, Integer.valueOf(Flow));
	}

	@JsonProperty("Frame")
	public int getFrame() {
		return getProperty(FRAME_COLUMN).intValue();
	}
	@JsonProperty("Frame")
	public void setFrame(int Frame) {
		setProperty(FRAME_COLUMN, Integer.valueOf(Frame));
	}

	/**
	 * JSON name EventID maps onto the PayloadLogID column.
	 */
	@JsonProperty("EventID")
	public Long getPayloadLogID() {
		return getProperty(PAYLOADLOGID_COLUMN);
	}
	@JsonProperty("EventID")
	public void setPayloadLogID(Long payloadLogID) {
		setProperty(PAYLOADLOGID_COLUMN, payloadLogID);
	}

	@JsonProperty("PosInBuffer")
	public int getPositionInBuffer() {
		return getProperty(POSINBUFFER_COLUMN).intValue();
	}
	@JsonProperty("PosInBuffer")
	public void setPositionInBuffer(int PositionInBuffer) {
		setProperty(POSINBUFFER_COLUMN, Integer.valueOf(PositionInBuffer));
	}

	/**
	 * Backed by a BIGINT column with a long default, so stream offsets beyond the int range fit
	 * here, unlike PosInBuffer.
	 */
	@JsonProperty("PosInStream")
	public long getPositionInStream() {
		return getProperty(POSINSTREAM_COLUMN).longValue();
	}
	@JsonProperty("PosInStream")
	public void setPositionInStream(long PositionInStream) {
		setProperty(POSINSTREAM_COLUMN, Long.valueOf(PositionInStream));
	}

	@JsonProperty("Protocol")
	public int getProtocol() {
		return getProperty(PROTOCOL_COLUMN).intValue();
	}
	@JsonProperty("Protocol")
	public void setProtocol(int Protocol) {
		setProperty(PROTOCOL_COLUMN, Integer.valueOf(Protocol));
	}

	@JsonProperty("SourceIP")
	public String getSourceIP() {
		return getProperty(SOURCEIP_COLUMN);
	}
	@JsonProperty("SourceIP")
	public void setSourceIP(String SourceIP) {
		setProperty(SOURCEIP_COLUMN, SourceIP);
	}

	@JsonProperty("SourceMAC")
	public String getSourceMAC() {
		return getProperty(SOURCEMAC_COLUMN);
	}
	@JsonProperty("SourceMAC")
	public void setSourceMAC(String SourceMAC) {
		setProperty(SOURCEMAC_COLUMN, SourceMAC);
	}

	@JsonProperty("SourcePort")
	public int getSourcePort() {
		return getProperty(SOURCEPORT_COLUMN).intValue();
	}
	@JsonProperty("SourcePort")
	public void setSourcePort(int SourcePort) {
		setProperty(SOURCEPORT_COLUMN, Integer.valueOf(SourcePort));
	}
	
	@JsonProperty("Status")
	public int getStatus() {
		return getProperty(STATUS_COLUMN).intValue();
	}
	@JsonProperty("Status")
	public void setStatus(int Status) {
		setProperty(STATUS_COLUMN, Integer.valueOf(Status));
	}

	@JsonProperty("RepeatCount")
	public int getRepeatCount() {
		return getProperty(REPEATCOUNT_COLUMN).intValue();
	}
	@JsonProperty("RepeatCount")
	public void setRepeatCount(int repeatCount) {
		setProperty(REPEATCOUNT_COLUMN, Integer.valueOf(repeatCount));
	}

	/**
	 * Nullable timestamp, unlike LogDate; it reads back null until something sets it.
	 */
	@JsonProperty("EndLogDate")
	public Date getEndLogDate() {
		return getProperty(ENDLOGDATE_COLUMN);
	}
	@JsonProperty("EndLogDate")
	public void setEndLogDate(Date EndLogDate) {
		setProperty(ENDLOGDATE_COLUMN, EndLogDate);
	}

	@JsonProperty("ConnectionTypeID")
	public Integer getConnectionTypeID() {
		return getProperty(CONNECTIONTYPEID_COLUMN);
	}
	@JsonProperty("ConnectionTypeID")
	public void setConnectionTypeID(Integer ConnectionTypeID) {
		setProperty(CONNECTIONTYPEID_COLUMN, ConnectionTypeID);
	}

	@JsonProperty("Rank")
	public Integer getRank() {
		return getProperty(RANK_COLUMN);
	}
	@JsonProperty("Rank")
	public void setRank(Integer Rank) {
		setProperty(RANK_COLUMN, Rank);
	}

	@JsonProperty("HostAssetValue")
	public Short getHostAssetValue() {
		return getProperty(HOSTASSETVALUE_COLUMN);
	}
	@JsonProperty("HostAssetValue")
	public void setHostAssetValue(Short HostAssetValue) {
		setProperty(HOSTASSETVALUE_COLUMN, HostAssetValue);
	}

	@JsonProperty("FilterSeverityValue")
	public Short getFilterSeverityValue() {
		return getProperty(FILTERSEVERITYVALUE_COLUMN);
	}
	@JsonProperty("FilterSeverityValue")
	public void setFilterSeverityValue(Short FilterSeverityValue) {
		setProperty(FILTERSEVERITYVALUE_COLUMN, FilterSeverityValue);
	}

	@JsonProperty("Severity")
	public Integer getSeverity() {
		return getProperty(SEVERITY_COLUMN);
	}
	@JsonProperty("Severity")
	public void setSeverity(Integer Severity) {
		setProperty(SEVERITY_COLUMN, Severity);
	}

	@JsonProperty("DriverTime")
	public Long getDriverTime() {
		return getProperty(DRIVERTIME_COLUMN);
	}
	@JsonProperty("DriverTime")
	public void setDriverTime(Long DriverTime) {
		setProperty(DRIVERTIME_COLUMN, DriverTime);
	}

	@JsonProperty("ForwardedSrc")
	public byte[] getForwardedSrc() {
		return getProperty(FORWARDED_SRC_COLUMN);
	}
	@JsonProperty("ForwardedSrc")
	public void setForwardedSrc(byte[] forwardedSrc) {
		setProperty(FORWARDED_SRC_COLUMN, forwardedSrc);
	}
	
	@JsonProperty("Origin")
	public int getOrigin() {
		return getProperty(ORIGIN_COLUMN).intValue();
	}
	@JsonProperty("Origin")
	public void setOrigin(int location) {
		setProperty(ORIGIN_COLUMN, Integer.valueOf(location));
	}

	/**
	 * PayloadLogData is not one of the declared columns; it is a loose property addressed by name
	 * that holds the payload as hex text, which extractPayloadLogData decodes. The
	 * containsProperty check makes a record that never received the property return null instead
	 * of reading an absent entry.
	 */
	@JsonProperty("PayloadLogData")
	public String getPayloadLogData() {
		final String COL_NAME = "PayloadLogData";
		if (containsProperty(COL_NAME)) {
			return getPropertyAsString(COL_NAME);
		}
		// column not set
		return null;
	}
	/**
	 * Stores the hex text under the same name the getter checks; it is used only when
	 * PAYLOAD_FLAG_HAVE_DATA is set in PayloadFlags.
	 */
	@JsonProperty("PayloadLogData")
	public void setPayloadLogData(String payloadLogData) {
		setProperty("PayloadLogData", payloadLogData);
	}

	// begin container table entries
	@JsonProperty("ProcessID")

	public String getProcessID() {
		return getProperty(PROCESSID_COLUMN);
	}

	@JsonProperty("ProcessID")
	public void setProcessID(String processID) {
		setProperty(PROCESSID_COLUMN, processID);
	}

	@JsonProperty("ThreadID")
	public String getThreadID() {
		return getProperty(THREADID_COLUMN);
	}

	@JsonProperty("ThreadID")
	public void setThreadID(String threadID) {
		setProperty(THREADID_COLUMN, threadID);
	}

	@JsonProperty("ProcessName")

	public String getProcessName() {
		return getProperty(PROCESSNAME_COLUMN);
	}

	@JsonProperty("ProcessName")
	public void setProcessName(String processName) {
		setProperty(PROCESSNAME_COLUMN, processName);
	}

	@JsonProperty("ContainerID")

	public String getContainerID() {
		return getProperty(CONTAINERID_COLUMN);
	}

	@JsonProperty("ContainerID")
	public void setContainerID(String containerID) {
		setProperty(CONTAINERID_COLUMN, containerID);
	}

	@JsonProperty("ContainerName")
	public String getContainerName() {
		return getProperty(CONTAINERNAME_COLUMN);
	}

	@JsonProperty("ContainerName")
	public void setContainerName(String containerName) {
		setProperty(CONTAINERNAME_COLUMN, containerName);
	}

	@JsonProperty("RepoDigest")

	public String getRepoDigest() {
		return getProperty(REPODIGEST_COLUMN);
	}

	@JsonProperty("RepoDigest")
	public void setRepoDigest(String RepoDigest) {
		setProperty(REPODIGEST_COLUMN, RepoDigest);
	}

	@JsonProperty("ImageName")

	public String getImageName() {
		return getProperty(IMAGENAME_COLUMN);
	}

	@JsonProperty("ImageName")
	public void setImageName(String imageName) {
		setProperty(IMAGENAME_COLUMN, imageName);
	}

	@JsonProperty("ImageID")

	public String getImageID() {
		return getProperty(IMAGEID_COLUMN);
	}

	@JsonProperty("ImageID")
	public void setImageID(String imageID) {
		setProperty(IMAGEID_COLUMN, imageID);
	}

	@JsonProperty("PodID")
	public String getPodID() {
		return getProperty(PODID_COLUMN);
	}

	@JsonProperty("PodID")
	public void setPodID(String podID) {
		setProperty(PODID_COLUMN, podID);
	}

	@JsonProperty("InterfaceType")
	public Integer getInterfaceType() {
		return getProperty(INTERFACETYPE_COLUMN);
	}

	/**
	 * Takes a primitive, so unlike the nullable getter this setter can never store null; a caller
	 * can only clear the column through the generic property store.
	 */
	@JsonProperty("InterfaceType")
	public void setInterfaceType(int interfaceType) {
		setProperty(INTERFACETYPE_COLUMN, Integer.valueOf(interfaceType));
	}

	public void reinitialize() {
	}

	/**
	 * Delegates to the static accessor so that every instance returns the same SchemaTable object
	 * instead of building one each.
	 */
	@Override
	public SchemaTable getSchemaTable() {
		return getSchemaTableStatic();
	}

	/**
	 * Synchronized so that concurrent first callers cannot each run initSchemaTable and overwrite
	 * the shared field; later calls just return the cached table.
	 */
	public static synchronized SchemaTable getSchemaTableStatic() {
		if (schemaTable == null) {
			initSchemaTable();
		}
		return schemaTable;
	}

	/**
	 * Called only from the synchronized getter. The column order here is the table's declared
	 * order, so a new column constant has no effect until it is listed. The table gets one index
	 * on LogDate, is partitioned by LOGDATE_COLUMN and linked to PayloadLogHistory's table, which
	 * this call builds if it does not exist yet.
	 */
	private static void initSchemaTable() {
		schemaTable = new SchemaTable(
				"payloadlogs",
				new SchemaColumn[] {
						PAYLOADLOGID_COLUMN,
						LOGDATE_COLUMN,
						HOSTID_COLUMN,
						FLOW_COLUMN,
						INTERFACE_COLUMN,
						SOURCEMAC_COLUMN,
						DESTINATIONMAC_COLUMN,
						PROTOCOL_COLUMN,
						FLAGS_COLUMN,
						SOURCEIP_COLUMN,
						SOURCEPORT_COLUMN,
						DESTINATIONIP_COLUMN,
						DESTINATIONPORT_COLUMN,
						IPDATAGRAMLENGTH_COLUMN,
						ACTION_COLUMN,
						STATUS_COLUMN,
						PAYLOADFILTERID_COLUMN,
						INTERFACEID_COLUMN,
						NOTE_COLUMN,
						POSINBUFFER_COLUMN,
						POSINSTREAM_COLUMN,
						PAYLOADFLAGS_COLUMN,
						PAYLOADLOGDATAID_COLUMN,
						DATAINDEX_COLUMN,
						REPEATCOUNT_COLUMN,
						ENDLOGDATE_COLUMN,
						CONNECTIONTYPEID_COLUMN,
						RANK_COLUMN,
						HOSTASSETVALUE_COLUMN,
						FILTERSEVERITYVALUE_COLUMN,
						SEVERITY_COLUMN,
						TAGSETID_COLUMN,
						DIRECTION_COLUMN,
						DRIVERTIME_COLUMN,
						ORIGIN_COLUMN,
						FRAME_COLUMN,
						FORWARDED_SRC_COLUMN,
						HOSTNAME_COLUMN,
						TAGS_COLUMN,
						HOSTGROUPID_COLUMN,
						HOSTGROUPNAME_COLUMN,
						HOSTSECURITYPOLICYID_COLUMN,
						HOSTSECURITYPOLICYNAME_COLUMN,
						HOSTINSTANCEPOLICYID_COLUMN,
						HOSTINSTANCEID_COLUMN,
						HOSTCLOUDTYPE_COLUMN,
						HOSTCLOUDREGION_COLUMN,
						HOSTOWNERID_COLUMN,
						HOSTVCUUID_COLUMN,
						HOSTAGENTVERSION_COLUMN,
						HOSTOS_COLUMN,
						HOSTAGENTGUID_COLUMN,
						TAGHISTORIES_COLUMN,
						REASON_COLUMN,
						PROCESSID_COLUMN,
						THREADID_COLUMN,
						PROCESSNAME_COLUMN,
						CONTAINERID_COLUMN,
						CONTAINERNAME_COLUMN,
						REPODIGEST_COLUMN,
						IMAGENAME_COLUMN,
						IMAGEID_COLUMN,
						PODID_COLUMN,
						INTERFACETYPE_COLUMN,
						UNIQUEID_COLUMN,
				},
				new SchemaIndex[] {
						new SchemaIndex(
								"payloadlogs_logdate",
								false,
								new SchemaIndex.Column[] {
										new SchemaIndex.Column("LogDate", true)
								},
								true) }).withPartition(LOGDATE_COLUMN)
						.withLinkedPartitions(PayloadLogHistory.getSchemaTableStatic());
		
	}

	/**
	 * Prepares this record for a batched insert and always appends it at the end. The
	 * data-carrying branch is tested first, so it wins when both data bits are set. intToLongMap
	 * is shared across the batch and maps a data index to a PayloadLogData ID; insertCountRecorder
	 * counts the immediate insert done here, since that row bypasses logBatch.
	 */
	@Override
	public void addToLogBatch(List<TNPersistentObject> logBatch, Consumer<Integer> insertCountRecorder, Map<Integer, Long> intToLongMap, ITNConnection connection) throws SQLException {
		// Example: PayloadFlags 0x09 gives 0x09 & 0x08 = 0x08, so the data is saved here;
		// PayloadFlags 0x01 matches neither bit and the record goes straight into the batch.
		if (containsData()) {
			// The new data row copies HostID and DataIndex from this record, the same pair the
			// reference branch later queries by.
			PayloadLogData plogData = new PayloadLogData();
			plogData.setData(extractPayloadLogData());
			plogData.setHostID(this.getHostID());
			plogData.setDataIndex(this.getDataIndex());
			// Immediately save data rather than adding into log batch so that payloadLogDataID desired by payloadLog record can be returned.
			try {
				// If decoding, saving or the steps after it throw, the catch below only logs, and
				// this record is still batched without a PayloadLogDataID.
				plogData.save(connection);

				// Reached only after a successful save, so the count includes only rows that were
				// written.
				insertCountRecorder.accept(1);
				// Caches the new ID under the data index so that referencing records later in the
				// same batch resolve it without a query; the map is keyed by data index alone.
				intToLongMap.put(this.getDataIndex(), plogData.getPayloadLogDataID());
				this.setPayloadLogDataID(plogData.getPayloadLogDataID());
			} catch (Exception ex) {
				log.warn("Exception caught processing " + getSchemaTable().getTableName() + " data record, hostID: " + getHostID() + ", data index: " + getDataIndex() + ".", ex);
			}
			
		} else if (referencesData()) {
			// look up payloadLogDataID from db if this PayloadLog record references data stored in a different PayloadLog record
			Integer dataIndex = this.getDataIndex();
			// Checks the batch map first; a hit means an earlier record in this batch saved or
			// already looked up this data.
			Long dataID = intToLongMap.get(dataIndex);
			// On a miss, queries PayloadLogData for a row with the same host and data index.
			if (dataID == null) {
				Criteria dataIDCrit = new Criteria();
				// One row is enough; which row comes first is decided by the LogDate ordering
				// below.
				dataIDCrit.setMaxRows(1);
				dataIDCrit.where("HostID", Where.EQUAL, Types.INTEGER, this.getHostID());
				dataIDCrit.where(Where.AND, new Where("DataIndex", Where.EQUAL, Types.INTEGER, dataIndex));
				dataIDCrit.orderBy(PayloadLogData.LOGDATE_COLUMN, false);
				// Populates only the ID column, since that is the only value this code reads from
				// the result.
				dataIDCrit.addPropertiesToPopulate(new String[] {"PayloadLogDataID"});
				List<PayloadLogData> dataIDRetrieved = EventsPeer.instance().doSelect(PayloadLogData.class, dataIDCrit, connection);
				// Guards against both a null and an empty result; on a hit the ID is cached so
				// later references to the same index skip the query.
				if (dataIDRetrieved != null && !dataIDRetrieved.isEmpty()) {
					dataID = dataIDRetrieved.get(0).getPayloadLogDataID();
					intToLongMap.put(dataIndex, dataID);
				}
			}
			// Still null after both sources: the record is logged as a warning and batched with
			// PayloadLogDataID unset, so it is stored without a data link.
			if (dataID == null) {
				if (log.isWarnEnabled()) {
					log.warn("Referenced payload data for host " + this.getHostID() + " with dataIndex " + dataIndex + " could not be located in the database.");
				}
			} else {
				this.setPayloadLogDataID(dataID);
			}
		}
		// Runs on every path, including failed saves and unresolved references, so each call adds
		// exactly one entry to logBatch.
		logBatch.add(this);
	}

	/**
	 * True whenever bit 0x08 is set, whatever the other bits are; for example, 0x18 & 0x08 = 0x08.
	 */
	private boolean containsData() {
		return (this.getDataFlags() & PAYLOAD_FLAG_HAVE_DATA) != 0;
	}

	/**
	 * Example: 0x10 & 0x10 = 0x10 gives true, while 0x08 & 0x10 = 0 gives false; addToLogBatch
	 * consults this only when containsData is false.
	 */
	private boolean referencesData() {
		return (this.getDataFlags() & PAYLOAD_FLAG_REF_DATA) != 0;
	}

	/**
	 * Returns the decoded bytes, or null when the hex property is absent or empty or cannot be
	 * decoded; callers get no exception either way.
	 */
	private byte[] extractPayloadLogData() {
		byte[] retData = null;

		String hexStr = getPayloadLogData();
		// Covers both the property never being set, where getPayloadLogData returns null, and an
		// empty string.
		if (StringUtils.isNotEmpty(hexStr)) {
			try {
				// Each pair of hex digits becomes one byte, so "0aff" decodes to the two bytes
				// 0x0a and 0xff; an odd number of digits or a character outside the hex alphabet
				// throws DecoderException.
				retData = Hex.decodeHex(hexStr.toCharArray());
			} catch (DecoderException e) {
				log.warn("Invalid hex data in payload log 'data' field", e);
				// Leave return data empty.
			}
		} // otherwise payload log data is empty.

		// Null here flows straight into PayloadLogData.setData in addToLogBatch, so the saved data
		// row gets no bytes rather than the record being skipped.
		return retData;
	}
}
