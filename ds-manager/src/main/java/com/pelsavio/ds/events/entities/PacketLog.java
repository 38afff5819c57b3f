/*
 * Maps one logged packet event to a row of the "packetlogs" table and to a JSON object. Each
 * static SchemaColumn gives a column's name, SQL type, default, whether it is nullable and, for
 * text and binary, a length limit. Getters and setters read and write values through getProperty
 * and setProperty, keyed by those column objects, and the JsonProperty annotations fix the JSON
 * field names. The table definition is built once, lazily, under the class lock, and building it
 * also fetches the PacketLogHistory table so the two can be linked by partition.
 */
package com.pelsavio.ds.events.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.annotations.TimeLimited;
import com.pelsavio.ds.events.entities.history.PacketLogHistory;

import java.util.Date;

/**
 * The time column named here must match the name given to LOGDATE_COLUMN; renaming one without the
 * other breaks the link.
 */
@TimeLimited(timeColumn="LogDate")
public class PacketLog extends PersistentEvent
{
  /**
   * These constants repeat the literal defaults in the column definitions below: Direction 0,
   * Frame -1, Protocol -1, Type 1, Action 0, Flow -1, Origin 0. Changing a constant does not
   * change a column default, so keep both in step.
   */
  public static final int DIRECTION_INCOMING = 0;
  /**
   * Frame, Protocol and Flow share -1 as their default. Those three columns are non-null INTEGERs,
   * so -1 rather than null is what a row holds when no value was given.
   */
  public static final int FRAME_UNKNOWN = -1;
  public static final int PROTOCOL_NA = -1;
  public static final int TYPE_PACKET = 1;
  public static final int ACTION_UNKNOWN = 0;
  public static final int FLOW_UNKNOWN = -1;
  public static final int ORIGIN_AGENT = 0;

  
  /**
   * Index name used by initSchemaTable for the LogDate index.
   */
  public static final String INDEX_LOGDATE = "packetlogs_logdate";

  
  /**
   * PacketLogID is the only column built with the ten-argument constructor. It comes first in the
   * table's column list, and its value reaches JSON only under the name "EventID".
   */
  public static final SchemaColumn<Long> PACKETLOGID_COLUMN = new SchemaColumn("PacketLogID", Types.BIGINT, 
    PersistentObject.long0, 
    false, 0, 
    0, 0, true, 
    true, 
    true);
  /**
   * LogDate is non-null and takes the inherited defaultDate when unset. It is the one column used
   * three ways: by the TimeLimited annotation, as the partition column, and as the only column of
   * the INDEX_LOGDATE index.
   */
  public static final SchemaColumn<Date> LOGDATE_COLUMN = new SchemaColumn("LogDate", Types.TIMESTAMP, 
    defaultDate, 
    false);
  /**
   * This class declares no accessor for HostID, nor for TagSetID, UniqueID or the Host*, Tags,
   * TagHistories and Reason columns. They are still stored because initSchemaTable lists them, and
   * being public, other code can refer to them by these constants.
   */
  public static final SchemaColumn<Integer> HOSTID_COLUMN = new SchemaColumn("HostID", Types.INTEGER, 
    integer0, 
    false);
  public static final SchemaColumn<Integer> DIRECTION_COLUMN = new SchemaColumn("Direction", Types.INTEGER, 
    Integer.valueOf(0), 
    false);
  /**
   * Same seventeen-character limit as the MAC columns.
   */
  public static final SchemaColumn<String> INTERFACE_COLUMN = new SchemaColumn("Interface", Types.VARCHAR, 
    "", 
    false, 17);
  public static final SchemaColumn<Integer> FRAME_COLUMN = new SchemaColumn("Frame", Types.INTEGER, 
    Integer.valueOf(-1), 
    false);
  /**
   * Seventeen characters fit a MAC address in colon notation, six two-digit hex groups plus five
   * separators (6*2 + 5 = 17).
   */
  public static final SchemaColumn<String> SOURCEMAC_COLUMN = new SchemaColumn("SourceMAC", Types.VARCHAR, 
    "", 
    false, 17);
  public static final SchemaColumn<String> DESTINATIONMAC_COLUMN = new SchemaColumn("DestinationMAC", Types.VARCHAR, 
    "", 
    false, 17);
  public static final SchemaColumn<Integer> PROTOCOL_COLUMN = new SchemaColumn("Protocol", Types.INTEGER, 
    Integer.valueOf(-1), 
    false);
  /**
   * Flags holds up to 64 characters and is non-null, with the empty string as its default, like
   * the MAC, IP and Interface columns.
   */
  public static final SchemaColumn<String> FLAGS_COLUMN = new SchemaColumn("Flags", Types.VARCHAR, 
    "", 
    false, 64);
  /**
   * Forty-five characters fit the longest textual IPv6 form, one with an embedded IPv4 tail.
   */
  public static final SchemaColumn<String> SOURCEIP_COLUMN = new SchemaColumn("SourceIP", Types.VARCHAR, 
    "", 
    false, 45);
  /**
   * Ports are INTEGER rather than SMALLINT, so values up to 65535 fit. A signed SMALLINT stops at
   * 32767.
   */
  public static final SchemaColumn<Integer> SOURCEPORT_COLUMN = new SchemaColumn("SourcePort", Types.INTEGER, 
    integer0, false);
  /**
   * Same forty-five-character limit as SourceIP.
   */
  public static final SchemaColumn<String> DESTINATIONIP_COLUMN = new SchemaColumn("DestinationIP", Types.VARCHAR, 
    "", 
    false, 45);
  public static final SchemaColumn<Integer> DESTINATIONPORT_COLUMN = new SchemaColumn("DestinationPort", Types.INTEGER, 
    integer0, false);
  
  /**
   * PacketSize is non-null with default 0, so a record built without setting it reads back as size
   * 0 rather than null.
   */
  public static final SchemaColumn<Integer> PACKETSIZE_COLUMN = new SchemaColumn("PacketSize", Types.INTEGER, 
    integer0, 
    false);
  public static final SchemaColumn<Integer> TYPE_COLUMN = new SchemaColumn("Type", Types.INTEGER, 
    Integer.valueOf(1), 
    false);
  public static final SchemaColumn<Integer> ACTION_COLUMN = new SchemaColumn("Action", Types.INTEGER, 
    Integer.valueOf(0), 
    false);
  /**
   * From here the nullable columns have no default, so their getters return wrapper types that may
   * be null.
   */
  public static final SchemaColumn<Integer> PACKETFILTERID_COLUMN = new SchemaColumn("PacketFilterID", Types.INTEGER, 
    null, true);
  /**
   * RepeatCount breaks the run of nullable columns: it is non-null with default 1, matching the
   * int return type of getRepeatCount.
   */
  public static final SchemaColumn<Integer> REPEATCOUNT_COLUMN = new SchemaColumn("RepeatCount", Types.INTEGER, 
    Integer.valueOf(1), 
    false);
  /**
   * EndLogDate is a second timestamp, but only LogDate drives partitioning and the index. Queries
   * or cleanup by EndLogDate get no help from either.
   */
  public static final SchemaColumn<Date> ENDLOGDATE_COLUMN = new SchemaColumn("EndLogDate", Types.TIMESTAMP, 
    null, true);
  public static final SchemaColumn<Integer> RANK_COLUMN = new SchemaColumn("Rank", Types.INTEGER, 
    null, true);
  /**
   * SMALLINT columns map to Short in the accessors, so values must lie in -32768..32767. The same
   * holds for FilterSeverityValue.
   */
  public static final SchemaColumn<Short> HOSTASSETVALUE_COLUMN = new SchemaColumn("HostAssetValue", Types.SMALLINT, 
    null, true);
  public static final SchemaColumn<Short> FILTERSEVERITYVALUE_COLUMN = new SchemaColumn("FilterSeverityValue", Types.SMALLINT, 
    null, true);
  public static final SchemaColumn<Integer> TAGSETID_COLUMN = new SchemaColumn("TagSetID", Types.INTEGER, 
    null, true);
  /**
   * Flow is non-null with default -1 even though it sits among nullable columns. getFlow can
   * therefore unbox it as an int.
   */
  public static final SchemaColumn<Integer> FLOW_COLUMN = new SchemaColumn("Flow", Types.INTEGER, 
    Integer.valueOf(-1), 
    false);
  public static final SchemaColumn<Integer> STATUS_COLUMN = new SchemaColumn("Status", Types.INTEGER, 
    integer0, 
    false);
  public static final SchemaColumn<byte[]> NOTE_COLUMN = new SchemaColumn("Note", Types.VARBINARY, 
    null, true, 16);
  public static final SchemaColumn<Integer> DATAFLAGS_COLUMN = new SchemaColumn("DataFlags", Types.INTEGER, 
    integer0, 
    false);
  /**
   * PacketLogDataID is a nullable BIGINT. This class gives it only a getter, so it is set through
   * other code or when a row is loaded.
   */
  public static final SchemaColumn<Long> PACKETLOGDATAID_COLUMN = new SchemaColumn("PacketLogDataID", Types.BIGINT, 
    null, true);
  public static final SchemaColumn<Integer> DATAINDEX_COLUMN = new SchemaColumn("DataIndex", Types.INTEGER, 
    null, true);
  /**
   * DriverTime is a nullable BIGINT read and written as Long. Unlike LogDate it is a plain number,
   * not a TIMESTAMP.
   */
  public static final SchemaColumn<Long> DRIVERTIME_COLUMN = new SchemaColumn("DriverTime", Types.BIGINT, 
    null, true);
  public static final SchemaColumn<Integer> ORIGIN_COLUMN = new SchemaColumn("Origin", Types.INTEGER, 
    Integer.valueOf(0), 
    false);
  /**
   * PacketLogData sits in the table next to PacketLogDataID and DataIndex. All three are nullable,
   * so a row may carry no data at all.
   */
  public static final SchemaColumn<byte[]> PACKETLOGDATA_COLUMN = new SchemaColumn("PacketLogData", Types.LONGVARBINARY, 
    null, true);
  
  /**
   * Passes TrimOption(false), as does every 254-, 384- or 2000-character text column below. The
   * shorter fixed-limit text columns above (Interface, the MACs, Flags, the IPs) and UniqueID omit
   * the option.
   */
  public static final SchemaColumn<String> HOSTNAME_COLUMN = new SchemaColumn("HostName", Types.VARCHAR, 
    null, 
    true, 254, 
    new SchemaColumn.TrimOption(false));
  /**
   * Tags allows 2000 characters, the same as TagHistories, far more than the 254 of single host
   * values.
   */
  public static final SchemaColumn<String> TAGS_COLUMN = new SchemaColumn("Tags", Types.VARCHAR, 
    null, 
    true, 2000, 
    new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<Integer> HOSTGROUPID_COLUMN = new SchemaColumn("HostGroupID", Types.INTEGER, 
    null, true);
  public static final SchemaColumn<String> HOSTGROUPNAME_COLUMN = new SchemaColumn("HostGroupName", Types.VARCHAR, 
    null, 
    true, 254, 
    new SchemaColumn.TrimOption(false));
  /**
   * Host policy and group columns come in pairs: a nullable INTEGER id and a nullable
   * 254-character name. Neither half has an accessor in this class.
   */
  public static final SchemaColumn<Integer> HOSTSECURITYPOLICYID_COLUMN = new SchemaColumn("HostSecurityPolicyID", Types.INTEGER, 
    null, true);
  public static final SchemaColumn<String> HOSTSECURITYPOLICYNAME_COLUMN = new SchemaColumn("HostSecurityPolicyName", Types.VARCHAR, 
    null, 
    true, 254, 
    new SchemaColumn.TrimOption(false));
  /**
   * This column has no getter or setter, but it is still stored, because initSchemaTable includes
   * it.
   */
  private static final SchemaColumn<Integer> HOSTINSTANCEPOLICYID_COLUMN = new SchemaColumn("HostInstancePolicyID", Types.INTEGER, 
    null, true);
  public static final SchemaColumn<String> HOSTINSTANCEID_COLUMN = new SchemaColumn("HostInstanceID", Types.VARCHAR, 
    null, 
    true, 254, 
    new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> HOSTCLOUDTYPE_COLUMN = new SchemaColumn("HostCloudType", Types.VARCHAR, 
    null, 
    true, 254, 
    new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> HOSTCLOUDREGION_COLUMN = new SchemaColumn("HostCloudRegion", Types.VARCHAR, 
    null, 
    true, 254, 
    new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> HOSTOWNERID_COLUMN = new SchemaColumn("HostOwnerID", Types.VARCHAR, 
    null, 
    true, 254, 
    new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> HOSTVCUUID_COLUMN = new SchemaColumn("HostVCUUID", Types.VARCHAR, 
    null, 
    true, 254, 
    new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> HOSTAGENTVERSION_COLUMN = new SchemaColumn("HostAgentVersion", Types.VARCHAR, 
    null, 
    true, 254, 
    new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> HOSTOS_COLUMN = new SchemaColumn("HostOS", Types.VARCHAR, 
    null, 
    true, 254, 
    new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> HOSTAGENTGUID_COLUMN = new SchemaColumn("HostAgentGUID", Types.VARCHAR, 
    null, 
    true, 254, 
    new SchemaColumn.TrimOption(false));
  /**
   * TagHistories shares the 2000-character limit of Tags and, like it, is nullable with no
   * default.
   */
  public static final SchemaColumn<String> TAGHISTORIES_COLUMN = new SchemaColumn("TagHistories", Types.VARCHAR, 
    null, 
    true, 2000, 
    new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> REASON_COLUMN = new SchemaColumn("Reason", Types.VARCHAR, 
    null, 
    true, 254, 
    new SchemaColumn.TrimOption(false));
  /**
   * ProcessID and ThreadID are stored as text up to 254 characters, not as numbers. Their
   * accessors take and return String.
   */
  public static final SchemaColumn<String> PROCESSID_COLUMN = new SchemaColumn("ProcessID", Types.VARCHAR, 
    null, 
    true, 254, 
    new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> THREADID_COLUMN = new SchemaColumn("ThreadID", Types.VARCHAR, 
    null, 
    true, 254, 
    new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> PROCESSNAME_COLUMN = new SchemaColumn("ProcessName", Types.VARCHAR, 
    null, 
    true, 254, 
    new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> CONTAINERID_COLUMN = new SchemaColumn("ContainerID", Types.VARCHAR, 
    null, 
    true, 254, 
    new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> CONTAINERNAME_COLUMN = new SchemaColumn("ContainerName", Types.VARCHAR, 
    null, 
    true, 254, 
    new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> REPODIGEST_COLUMN = new SchemaColumn("RepoDigest", Types.VARCHAR, 
    null, 
    true, 254, 
    new SchemaColumn.TrimOption(false));
  /**
   * ImageName allows 384 characters, more than the 254 used by the other host and container text
   * columns.
   */
  public static final SchemaColumn<String> IMAGENAME_COLUMN = new SchemaColumn("ImageName", Types.VARCHAR, 
    null, 
    true, 384, 
    new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> IMAGEID_COLUMN = new SchemaColumn("ImageID", Types.VARCHAR, 
    null, 
    true, 254, 
    new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> PODID_COLUMN = new SchemaColumn("PodID", Types.VARCHAR, 
    null, 
    true, 254, 
    new SchemaColumn.TrimOption(false));
  /**
   * InterfaceType is a nullable INTEGER with no default. Its getter returns Integer, while its
   * setter takes a primitive int.
   */
  public static final SchemaColumn<Integer> INTERFACETYPE_COLUMN = new SchemaColumn("InterfaceType", Types.INTEGER, 
    null, true);

  /**
   * Non-null UniqueID values must be distinct, while any number of rows may leave it null.
   */
  public static final SchemaColumn<String> UNIQUEID_COLUMN = (new SchemaColumn("UniqueID", Types.VARCHAR, 
    null, 
    true, 32))
    .uniqueKey(SchemaColumn.UniqueType.UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN);


  /**
   * Written only by initSchemaTable, which runs only from the synchronized getSchemaTableStatic.
   * Every read and write therefore happens under the class lock.
   */
  private static SchemaTable schemaTable = null;
  
  /**
   * Delegates to the static table, so every instance reports the same schema.
   */
  public SchemaTable getSchemaTable() { return getSchemaTableStatic(); }
  
  /**
   * The table is built on the first request and the same instance is returned after that.
   * Instances share it through getSchemaTable().
   */
  public static synchronized SchemaTable getSchemaTableStatic() {
    // The null test makes the build happen at most once after it succeeds. If the build throws,
    // schemaTable stays null and the next call tries again.
    if (schemaTable == null) {
      initSchemaTable();
    }
    // Every later call returns this same object. Callers share one table definition and should not
    // change it.
    return schemaTable;
  }
  
  /**
   * The ID is exposed in JSON as "EventID", not under its column name.
   */
  @JsonProperty("EventID")
  public Long getPacketLogID() { return getProperty(PACKETLOGID_COLUMN); }
  /**
   * The setter carries the same "EventID" name as the getter, so a JSON object read back in fills
   * PacketLogID from that field.
   */
  @JsonProperty("EventID")
  public void setPacketLogID(Long packetLogID) { setProperty(PACKETLOGID_COLUMN, packetLogID); }
  
  /**
   * Like the other int getters below, this unboxes the stored Integer. The column is declared
   * non-null with a default, so a value is expected.
   */
  @JsonProperty("Direction")
  public int getDirection() { return getProperty(DIRECTION_COLUMN).intValue(); }
  /**
   * Boxes the int before storing, so the stored property is always a non-null Integer. This keeps
   * the unboxing getter from meeting null when values are set this way.
   */
  @JsonProperty("Direction")
  public void setDirection(int direction) { setProperty(DIRECTION_COLUMN, Integer.valueOf(direction)); }
  
  /**
   * Interface defaults to the empty string and is non-null, so an unset interface reads back as ""
   * rather than null.
   */
  @JsonProperty("Interface")
  public String getInterface() { return getProperty(INTERFACE_COLUMN); }
  @JsonProperty("Interface")
  public void setInterface(String interfaceName) { setProperty(INTERFACE_COLUMN, interfaceName); }
  
  /**
   * Returns -1, equal to FRAME_UNKNOWN, when no frame was set, because -1 is the column default.
   */
  @JsonProperty("Frame")
  public int getFrame() { return getProperty(FRAME_COLUMN).intValue(); }
  @JsonProperty("Frame")
  public void setFrame(int frame) { setProperty(FRAME_COLUMN, Integer.valueOf(frame)); }
  
  @JsonProperty("SourceMAC")
  public String getSourceMAC() { return getProperty(SOURCEMAC_COLUMN); }
  @JsonProperty("SourceMAC")
  public void setSourceMAC(String sourceMAC) { setProperty(SOURCEMAC_COLUMN, sourceMAC); }
  
  @JsonProperty("DestinationMAC")
  public String getDestinationMAC() { return getProperty(DESTINATIONMAC_COLUMN); }
  @JsonProperty("DestinationMAC")
  public void setDestinationMAC(String destinationMAC) { setProperty(DESTINATIONMAC_COLUMN, destinationMAC); }
  
  /**
   * Returns -1, equal to PROTOCOL_NA, when unset. The getter would throw NullPointerException if
   * the stored value were ever null, as every intValue getter here would.
   */
  @JsonProperty("Protocol")
  public int getProtocol() { return getProperty(PROTOCOL_COLUMN).intValue(); }
  @JsonProperty("Protocol")
  public void setProtocol(int protocol) { setProperty(PROTOCOL_COLUMN, Integer.valueOf(protocol)); }
  
  @JsonProperty("Flags")
  public String getFlags() { return getProperty(FLAGS_COLUMN); }
  @JsonProperty("Flags")
  public void setFlags(String flags) { setProperty(FLAGS_COLUMN, flags); }
  
  @JsonProperty("SourceIP")
  public String getSourceIP() { return getProperty(SOURCEIP_COLUMN); }
  @JsonProperty("SourceIP")
  public void setSourceIP(String sourceIP) { setProperty(SOURCEIP_COLUMN, sourceIP); }
  
  /**
   * Returns 0 when no port was set, since the column default is integer0.
   */
  @JsonProperty("SourcePort")
  public int getSourcePort() { return getProperty(SOURCEPORT_COLUMN).intValue(); }
  @JsonProperty("SourcePort")
  public void setSourcePort(int sourcePort) { setProperty(SOURCEPORT_COLUMN, Integer.valueOf(sourcePort)); }
  
  @JsonProperty("DestinationIP")
  public String getDestinationIP() { return getProperty(DESTINATIONIP_COLUMN); }
  @JsonProperty("DestinationIP")
  public void setDestinationIP(String destinationIP) { setProperty(DESTINATIONIP_COLUMN, destinationIP); }
  
  @JsonProperty("DestinationPort")
  public int getDestinationPort() { return getProperty(DESTINATIONPORT_COLUMN).intValue(); }
  @JsonProperty("DestinationPort")
  public void setDestinationPort(int destinationPort) { setProperty(DESTINATIONPORT_COLUMN, Integer.valueOf(destinationPort)); }
  
  @JsonProperty("PacketSize")
  public int getPacketSize() { return getProperty(PACKETSIZE_COLUMN).intValue(); }
  @JsonProperty("PacketSize")
  public void setPacketSize(int packetSize) { setProperty(PACKETSIZE_COLUMN, Integer.valueOf(packetSize)); }
  
  /**
   * Returns 1, equal to TYPE_PACKET, for a record whose type was never set.
   */
  @JsonProperty("Type")
  public int getType() { return getProperty(TYPE_COLUMN).intValue(); }
  @JsonProperty("Type")
  public void setType(int type) { setProperty(TYPE_COLUMN, Integer.valueOf(type)); }
  
  /**
   * Returns 0, equal to ACTION_UNKNOWN, when unset.
   */
  @JsonProperty("Action")
  public int getAction() { return getProperty(ACTION_COLUMN).intValue(); }
  @JsonProperty("Action")
  public void setAction(int action) { setProperty(ACTION_COLUMN, Integer.valueOf(action)); }
  
  /**
   * Nullable column, so a PacketLog without a filter returns null here.
   */
  @JsonProperty("PacketFilterID")
  public Integer getPacketFilterID() { return getProperty(PACKETFILTERID_COLUMN); }
  @JsonProperty("PacketFilterID")
  public void setPacketFilterID(Integer packetFilterID) { setProperty(PACKETFILTERID_COLUMN, packetFilterID); }
  
  /**
   * RepeatCount defaults to 1, so a single record counts as one occurrence.
   */
  @JsonProperty("RepeatCount")
  public int getRepeatCount() { return getProperty(REPEATCOUNT_COLUMN).intValue(); }
  @JsonProperty("RepeatCount")
  public void setRepeatCount(int repeatCount) { setProperty(REPEATCOUNT_COLUMN, Integer.valueOf(repeatCount)); }
  
  /**
   * EndLogDate is nullable and has no default, so null here means no end date was set.
   */
  @JsonProperty("EndLogDate")
  public Date getEndLogDate() { return getProperty(ENDLOGDATE_COLUMN); }
  @JsonProperty("EndLogDate")
  public void setEndLogDate(Date endLogDate) { setProperty(ENDLOGDATE_COLUMN, endLogDate); }
  
  /**
   * Rank, HostAssetValue, FilterSeverityValue and DriverTime have nullable columns with no
   * default. Their getters return wrapper types and give null until a value is set.
   */
  @JsonProperty("Rank")
  public Integer getRank() { return getProperty(RANK_COLUMN); }
  @JsonProperty("Rank")
  public void setRank(Integer rank) { setProperty(RANK_COLUMN, rank); }
  
  @JsonProperty("HostAssetValue")
  public Short getHostAssetValue() { return getProperty(HOSTASSETVALUE_COLUMN); }
  @JsonProperty("HostAssetValue")
  public void setHostAssetValue(Short hostAssetValue) { setProperty(HOSTASSETVALUE_COLUMN, hostAssetValue); }
  
  @JsonProperty("FilterSeverityValue")
  public Short getFilterSeverityValue() { return getProperty(FILTERSEVERITYVALUE_COLUMN); }
  @JsonProperty("FilterSeverityValue")
  public void setFilterSeverityValue(Short filterSeverityValue) { setProperty(FILTERSEVERITYVALUE_COLUMN, filterSeverityValue); }
  
  @JsonProperty("DriverTime")
  public Long getDriverTime() { return getProperty(DRIVERTIME_COLUMN); }
  @JsonProperty("DriverTime")
  public void setDriverTime(Long driverTime) { setProperty(DRIVERTIME_COLUMN, driverTime); }
  
  /**
   * Read-only here and given no JSON name: there is no setter.
   */
  public Long getPacketLogDataID() { return getProperty(PACKETLOGDATAID_COLUMN); }
  
  /**
   * The raw bytes go into a LONGVARBINARY column with no length limit, unlike Note, which holds at
   * most 16 bytes.
   */
  @JsonProperty("PacketLogData")
  public byte[] getPacketLogData() { return getProperty(PACKETLOGDATA_COLUMN); }
  /**
   * Pairs with getPacketLogData under one JSON name. The column is LONGVARBINARY, so no length
   * limit is declared for what is stored.
   */
  @JsonProperty("PacketLogData")
  public void setPacketLogData(byte[] data) { setProperty(PACKETLOGDATA_COLUMN, data); }
  
  /**
   * DataIndex is nullable and returned as Integer, so a record with no data index reads back null
   * rather than 0.
   */
  @JsonProperty("DataIndex")
  public Integer getDataIndex() { return getProperty(DATAINDEX_COLUMN); }
  @JsonProperty("DataIndex")
  public void setDataIndex(Integer dataIndex) { setProperty(DATAINDEX_COLUMN, dataIndex); }
  
  /**
   * Returns -1, equal to FLOW_UNKNOWN, when unset, because the column is non-null with that
   * default.
   */
  @JsonProperty("Flow")
  public int getFlow() { return getProperty(FLOW_COLUMN).intValue(); }
  @JsonProperty("Flow")
  public void setFlow(int flow) { setProperty(FLOW_COLUMN, Integer.valueOf(flow)); }
  
  /**
   * Note is limited to 16 bytes.
   */
  @JsonProperty("Note")
  public byte[] getNote() { return getProperty(NOTE_COLUMN); }
  /**
   * Accepts any byte array or null. The column allows null but is declared with a 16-byte limit.
   */
  @JsonProperty("Note")
  public void setNote(byte[] note) { setProperty(NOTE_COLUMN, note); }
  
  /**
   * DataFlags is a non-null INTEGER defaulting to 0, so a record with no flags set reads back 0.
   */
  @JsonProperty("DataFlags")
  public int getDataFlags() { return getProperty(DATAFLAGS_COLUMN).intValue(); }
  @JsonProperty("DataFlags")
  public void setDataFlags(int dataFlags) { setProperty(DATAFLAGS_COLUMN, Integer.valueOf(dataFlags)); }
  
  /**
   * Status defaults to 0 and is non-null, so the int return is safe to unbox for rows built here.
   */
  @JsonProperty("Status")
  public int getStatus() { return getProperty(STATUS_COLUMN).intValue(); }
  @JsonProperty("Status")
  public void setStatus(int status) { setProperty(STATUS_COLUMN, Integer.valueOf(status)); }
  
  /**
   * Returns 0, equal to ORIGIN_AGENT, when unset.
   */
  @JsonProperty("Origin")
  public int getOrigin() { return getProperty(ORIGIN_COLUMN).intValue(); }
  /**
   * Stores the value in the Origin column; ORIGIN_AGENT is 0, which is also the default.
   */
  @JsonProperty("Origin")
  public void setOrigin(int location) { setProperty(ORIGIN_COLUMN, Integer.valueOf(location)); }
  

  @JsonProperty("ProcessID")
  public String getProcessID() { return getProperty(PROCESSID_COLUMN); }
  @JsonProperty("ProcessID")
  public void setProcessID(String processID) { setProperty(PROCESSID_COLUMN, processID); }
  
  @JsonProperty("ThreadID")
  public String getThreadID() { return getProperty(THREADID_COLUMN); }
  @JsonProperty("ThreadID")
  public void setThreadID(String threadID) { setProperty(THREADID_COLUMN, threadID); }

  @JsonProperty("ProcessName")
  public String getProcessName() { return getProperty(PROCESSNAME_COLUMN); }
  @JsonProperty("ProcessName")
  public void setProcessName(String processName) { setProperty(PROCESSNAME_COLUMN, processName); }
  
  @JsonProperty("ContainerID")
  public String getContainerID() { return getProperty(CONTAINERID_COLUMN); }
  @JsonProperty("ContainerID")
  public void setContainerID(String containerID) { setProperty(CONTAINERID_COLUMN, containerID); }
  
  @JsonProperty("ContainerName")
  public String getContainerName() { return getProperty(CONTAINERNAME_COLUMN); }
  @JsonProperty("ContainerName")
  public void setContainerName(String containerName) { setProperty(CONTAINERNAME_COLUMN, containerName); }
  
  @JsonProperty("RepoDigest")
  public String getRepoDigest() { return getProperty(REPODIGEST_COLUMN); }
  @JsonProperty("RepoDigest")
  public void setRepoDigest(String repoDigest) { setProperty(REPODIGEST_COLUMN, repoDigest); }
  
  /**
   * ImageName accepts up to 384 characters, while ImageID, RepoDigest and PodID stop at 254.
   */
  @JsonProperty("ImageName")
  public String getImageName() { return getProperty(IMAGENAME_COLUMN); }
  @JsonProperty("ImageName")
  public void setImageName(String imageName) { setProperty(IMAGENAME_COLUMN, imageName); }
  
  @JsonProperty("ImageID")
  public String getImageID() { return getProperty(IMAGEID_COLUMN); }
  @JsonProperty("ImageID")
  public void setImageID(String imageID) { setProperty(IMAGEID_COLUMN, imageID); }
  
  @JsonProperty("PodID")
  public String getPodID() { return getProperty(PODID_COLUMN); }
  @JsonProperty("PodID")
  public void setPodID(String podID) { setProperty(PODID_COLUMN, podID); }
  
  /**
   * InterfaceType is the one nullable column, with no default, so the getter returns null when no
   * value was set.
   */
  @JsonProperty("InterfaceType")
  public Integer getInterfaceType() { return getProperty(INTERFACETYPE_COLUMN); }
  /**
   * Because the parameter is a primitive int, this setter always stores a non-null value. The null
   * state that getInterfaceType can report exists only until a value is set.
   */
  @JsonProperty("InterfaceType")
  public void setInterfaceType(int interfaceType) { setProperty(INTERFACETYPE_COLUMN, Integer.valueOf(interfaceType)); }


  /**
   * This class keeps no instance fields outside its column properties, so nothing is reset here.
   */
  public void reinitialize() {}
  
  /**
   * Assigns schemaTable only after the whole expression, including withLinkedPartitions, has been
   * evaluated. If PacketLogHistory.getSchemaTableStatic() fails, schemaTable remains null rather
   * than holding a half-built table. The single index covers LogDate alone, and the table name
   * "packetlogs" is a literal here.
   */
  private static void initSchemaTable()
  {
    // Columns are listed in table order, and every column declared above must appear here,
    // including HOSTINSTANCEPOLICYID_COLUMN, which has no accessors. The table is partitioned on
    // LogDate and linked to the PacketLogHistory table, so this build also calls
    // PacketLogHistory.getSchemaTableStatic(). The index column name is the literal "LogDate" and
    // must match LOGDATE_COLUMN's name.
    schemaTable = new SchemaTable("packetlogs", new SchemaColumn[] { PACKETLOGID_COLUMN, LOGDATE_COLUMN, HOSTID_COLUMN, DIRECTION_COLUMN, INTERFACE_COLUMN, FRAME_COLUMN, SOURCEMAC_COLUMN, DESTINATIONMAC_COLUMN, PROTOCOL_COLUMN, FLAGS_COLUMN, 
      SOURCEIP_COLUMN, SOURCEPORT_COLUMN, DESTINATIONIP_COLUMN, DESTINATIONPORT_COLUMN, PACKETSIZE_COLUMN, TYPE_COLUMN, ACTION_COLUMN, PACKETFILTERID_COLUMN, REPEATCOUNT_COLUMN, 
      ENDLOGDATE_COLUMN, RANK_COLUMN, HOSTASSETVALUE_COLUMN, FILTERSEVERITYVALUE_COLUMN, TAGSETID_COLUMN, FLOW_COLUMN, STATUS_COLUMN, 
      NOTE_COLUMN, DATAFLAGS_COLUMN, PACKETLOGDATAID_COLUMN, DATAINDEX_COLUMN, DRIVERTIME_COLUMN, ORIGIN_COLUMN, 
      PACKETLOGDATA_COLUMN, HOSTNAME_COLUMN, TAGS_COLUMN, HOSTGROUPID_COLUMN, HOSTGROUPNAME_COLUMN, HOSTSECURITYPOLICYID_COLUMN, HOSTSECURITYPOLICYNAME_COLUMN, HOSTINSTANCEPOLICYID_COLUMN, 
      HOSTINSTANCEID_COLUMN, HOSTCLOUDTYPE_COLUMN, HOSTCLOUDREGION_COLUMN, HOSTOWNERID_COLUMN, HOSTVCUUID_COLUMN, HOSTAGENTVERSION_COLUMN, HOSTOS_COLUMN, HOSTAGENTGUID_COLUMN, TAGHISTORIES_COLUMN, 
      REASON_COLUMN, PROCESSID_COLUMN,
      THREADID_COLUMN, PROCESSNAME_COLUMN, CONTAINERID_COLUMN,
      CONTAINERNAME_COLUMN, REPODIGEST_COLUMN,
      IMAGENAME_COLUMN, IMAGEID_COLUMN, PODID_COLUMN,
      INTERFACETYPE_COLUMN, UNIQUEID_COLUMN }, new SchemaIndex[] {new SchemaIndex(INDEX_LOGDATE, false, new SchemaIndex.Column[] {new SchemaIndex.Column("LogDate", true)}, true) })
      .withPartition(LOGDATE_COLUMN)
      .withLinkedPartitions(PacketLogHistory.getSchemaTableStatic());
  }
}
