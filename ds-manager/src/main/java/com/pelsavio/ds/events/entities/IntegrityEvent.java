/*
 * Represents an integrity event as a persisted row of the "integrityevents" table. Static
 * SchemaColumn constants describe each column, and the getter/setter pairs read and write values
 * through the inherited getProperty/setProperty, keyed by those constants. JsonProperty
 * annotations map them to JSON names, which sometimes differ from the column names. The table
 * schema is built lazily, once, inside the synchronized getSchemaTableStatic, and every instance's
 * getSchemaTable returns that shared object. The schema is partitioned on LogDate and linked to
 * the IntegrityEventHistory schema table.
 */
package com.pelsavio.ds.events.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.annotations.TimeLimited;
import com.pelsavio.ds.events.entities.history.IntegrityEventHistory;

import java.util.Date;

/**
 * The "LogDate" string here must stay equal to LOGDATE_COLUMN's name, which is also the partition
 * column and an index column in initSchemaTable.
 */
@TimeLimited(timeColumn="LogDate")
public class IntegrityEvent extends PersistentEvent {
	  /**
	   * Stays null until the first getSchemaTableStatic call. It is written only by
	   * initSchemaTable, which is reached only through that synchronized method.
	   */
	  private static SchemaTable schemaTable;

	  /** Used when an integrity rule is matched */
	  public static final int STATUS_INTEGRITY_RULE = -1;
	  /**
	   * STATUS_OTHER is 0, distinct from the -1 that STATUS_INTEGRITY_RULE uses.
	   */
	  public static final int STATUS_OTHER = 0;
	  /**
	   * STATUS_DEFAULT resolves to -1, the same value passed as the third argument of
	   * STATUS_COLUMN below.
	   */
	  public static final int STATUS_DEFAULT = STATUS_INTEGRITY_RULE;

	  /**
	   * CHANGE_SUPERSEDED is 5, while CHANGE_COLUMN below is declared with the value 2.
	   */
	  public static final int CHANGE_SUPERSEDED = 5;

	  /* Integer internal representation of the Severity status of an RI Event. */
	  public static final int SEVERITY_LOW = 1;
	  public static final int SEVERITY_MEDIUM = 2;
	  public static final int SEVERITY_HIGH = 3;
	  public static final int SEVERITY_CRITICAL = 4;
	  /**
	   * SEVERITY_DEFAULT resolves to SEVERITY_MEDIUM, 2, which matches the third argument of
	   * SEVERITY_COLUMN.
	   */
	  public static final int SEVERITY_DEFAULT = SEVERITY_MEDIUM;
  /** Lowest valid severity */
  public static final int SEVERITY_MIN = SEVERITY_LOW;
  /** Highest valid severity */
  public static final int SEVERITY_MAX = SEVERITY_CRITICAL;

  public static final int RANSOMWARE_STATE_TRUE = 1;
  public static final int RANSOMWARE_STATE_FALSE = 0;

  /**
   * The ID column is the only one built with the ten-argument constructor and is listed first in
   * the column array passed to SchemaTable.
   */
  public static final SchemaColumn<Long> INTEGRITYEVENTID_COLUMN = new SchemaColumn("IntegrityEventID", Types.BIGINT, PersistentObject.long0, false, 0, 0, 0, true, true, true);
  public static final SchemaColumn<Integer> HOSTID_COLUMN = new SchemaColumn("HostID", Types.INTEGER, null, false);
  /**
   * LogDate drives partitioning via withPartition, the integrityevent_logdate index and the
   * TimeLimited annotation, so renaming it affects all three.
   */
  public static final SchemaColumn<Date> LOGDATE_COLUMN = new SchemaColumn("LogDate", Types.TIMESTAMP, null, true);
  /**
   * The Status, Change, Severity and Origin columns are the only ones here given an Integer third
   * argument, namely -1, 2, 2 and 0.
   */
  public static final SchemaColumn<Integer> STATUS_COLUMN = new SchemaColumn("Status", Types.INTEGER, Integer.valueOf(-1), false);
  public static final SchemaColumn<Integer> INTEGRITYRULEID_COLUMN = new SchemaColumn("IntegrityRuleID", Types.INTEGER, null, false);
  public static final SchemaColumn<Integer> CHANGE_COLUMN = new SchemaColumn("Change", Types.INTEGER, Integer.valueOf(2), false);
  public static final SchemaColumn<Integer> SEVERITY_COLUMN = new SchemaColumn("Severity", Types.INTEGER, Integer.valueOf(2), false);
  public static final SchemaColumn<Long> WASENTITY_COLUMN = new SchemaColumn("WasEntity", Types.BIGINT, null, true);
  public static final SchemaColumn<Long> ISENTITY_COLUMN = new SchemaColumn("IsEntity", Types.BIGINT, null, true);
  /**
   * The column is named "Uzer" while the accessors and the JSON property use "User". Queries must
   * use the column name.
   */
  public static final SchemaColumn<String> USER_COLUMN = new SchemaColumn("Uzer", Types.VARCHAR, null, true, 2000, new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> PROCESS_COLUMN = new SchemaColumn("Process", Types.VARCHAR, null, true, 2000, new SchemaColumn.TrimOption(false));
  /**
   * The column is named "Type", but getType/setType expose it to JSON as "EntityType".
   */
  public static final SchemaColumn<String> TYPE_COLUMN = new SchemaColumn("Type", Types.VARCHAR, "", false, 254);
  /**
   * The column is named "Keyy" and declared with length 2000, the same limit setKey passes when
   * storing.
   */
  public static final SchemaColumn<String> KEY_COLUMN = new SchemaColumn("Keyy", Types.VARCHAR, "", false, 2000);
  public static final SchemaColumn<Integer> RANK_COLUMN = new SchemaColumn("Rank", Types.INTEGER, null, true);
  public static final SchemaColumn<Short> HOSTASSETVALUE_COLUMN = new SchemaColumn("HostAssetValue", Types.SMALLINT, null, true);
  public static final SchemaColumn<String> WASKEY_COLUMN = new SchemaColumn("WasKey", Types.VARCHAR, null, true, 2000);
  public static final SchemaColumn<String> ISKEY_COLUMN = new SchemaColumn("IsKey", Types.VARCHAR, null, true, 2000);
  public static final SchemaColumn<String> WASATTRIBUTESJSON_COLUMN = new SchemaColumn("WasAttributesJson", Types.LONGVARCHAR, null, true);
  public static final SchemaColumn<String> ISATTRIBUTESJSON_COLUMN = new SchemaColumn("IsAttributesJson", Types.LONGVARCHAR, null, true);
  /**
   * FastHash is declared with length 508, and "" is the third argument, unlike the null used for
   * most VARCHAR columns.
   */
  public static final SchemaColumn<String> FASTHASH_COLUMN = new SchemaColumn("FastHash", Types.VARCHAR, "", false, 508);
  /**
   * Cmk is a VARBINARY column of length 40 holding raw bytes, exposed as byte[] by getCmk/setCmk.
   */
  public static final SchemaColumn<byte[]> CMK_COLUMN = new SchemaColumn("Cmk", Types.VARBINARY, null, true, 40);
  public static final SchemaColumn<String> ISHASH_COLUMN = new SchemaColumn("IsHash", Types.VARCHAR, null, true, 40);
  public static final SchemaColumn<Integer> TAGSETID_COLUMN = new SchemaColumn("TagSetID", Types.INTEGER, null, true);
  public static final SchemaColumn<Integer> ORIGIN_COLUMN = new SchemaColumn("Origin", Types.INTEGER, Integer.valueOf(0), false);
  public static final SchemaColumn<String> HOSTNAME_COLUMN = new SchemaColumn("HostName", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> TAGS_COLUMN = new SchemaColumn("Tags", Types.VARCHAR, null, true, 2000, new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<Integer> HOSTGROUPID_COLUMN = new SchemaColumn("HostGroupID", Types.INTEGER, null, true);
  public static final SchemaColumn<String> HOSTGROUPNAME_COLUMN = new SchemaColumn("HostGroupName", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<Integer> HOSTSECURITYPOLICYID_COLUMN = new SchemaColumn("HostSecurityPolicyID", Types.INTEGER, null, true);
  public static final SchemaColumn<String> HOSTSECURITYPOLICYNAME_COLUMN = new SchemaColumn("HostSecurityPolicyName", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
  /**
   * Unlike the other columns this one is private and has no accessor here, but it is still
   * included in the schema's column array.
   */
  private static final SchemaColumn<Integer> HOSTINSTANCEPOLICYID_COLUMN = new SchemaColumn("HostInstancePolicyID", Types.INTEGER, null, true);
  public static final SchemaColumn<String> HOSTINSTANCEID_COLUMN = new SchemaColumn("HostInstanceID", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> HOSTCLOUDTYPE_COLUMN = new SchemaColumn("HostCloudType", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> HOSTCLOUDREGION_COLUMN = new SchemaColumn("HostCloudRegion", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> HOSTOWNERID_COLUMN = new SchemaColumn("HostOwnerID", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> HOSTVCUUID_COLUMN = new SchemaColumn("HostVCUUID", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> HOSTAGENTVERSION_COLUMN = new SchemaColumn("HostAgentVersion", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> HOSTOS_COLUMN = new SchemaColumn("HostOS", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> HOSTAGENTGUID_COLUMN = new SchemaColumn("HostAgentGUID", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> TAGHISTORIES_COLUMN = new SchemaColumn("TagHistories", Types.VARCHAR, null, true, 2000, new SchemaColumn.TrimOption(false));
  public static final SchemaColumn<String> REASON_COLUMN = new SchemaColumn("Reason", Types.VARCHAR, null, true, 254);
  /**
   * UniqueID has length 32 and is marked as a unique key of type
   * UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN.
   */
  public static final SchemaColumn<String> UNIQUEID_COLUMN = new SchemaColumn("UniqueID", Types.VARCHAR, null, true, 32).uniqueKey(SchemaColumn.UniqueType.UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN);

  /**
   * These index name strings are repeated as literals in initSchemaTable, so changing a constant
   * here does not rename the index built there.
   */
  public static final String INDEX_HOSTID = "integrityevent_hostid";
  public static final String INDEX_INTEGRITYRULEID = "integrityevent_integrityruleid";
  public static final String INDEX_LOGDATE = "integrityevent_logdate";
  /**
   * Deprecated, yet initSchemaTable still creates the integrityevent_isentity index, as it does
   * the wasentity one below.
   */
  @Deprecated
  public static final String INDEX_ISENTITY = "integrityevent_isentity";
  @Deprecated
  public static final String INDEX_WASENTITY = "integrityevent_wasentity";

  /**
   * The ID is exposed to JSON as "EventID" rather than under the column name IntegrityEventID.
   */
  @JsonProperty("EventID")
  public Long getIntegrityEventID()
  {
    return getProperty(INTEGRITYEVENTID_COLUMN);
  }
  @JsonProperty("EventID")
  public void setIntegrityEventID(Long id) {
    setProperty(INTEGRITYEVENTID_COLUMN, id);
  }
  @JsonProperty("Status")
  public Integer getStatus() {
    return getProperty(STATUS_COLUMN);
  }
  @JsonProperty("Status")
  public void setStatus(Integer status) {
    setProperty(STATUS_COLUMN, status);
  }
  @JsonProperty("IntegrityRuleID")
  public Integer getIntegrityRuleID() {
    return getProperty(INTEGRITYRULEID_COLUMN);
  }
  @JsonProperty("IntegrityRuleID")
  public void setIntegrityRuleID(Integer integrityRuleID) {
    setProperty(INTEGRITYRULEID_COLUMN, integrityRuleID);
  }
  @JsonProperty("Change")
  public Integer getChange() {
    return getProperty(CHANGE_COLUMN);
  }
  @JsonProperty("Change")
  public void setChange(Integer change) {
    setProperty(CHANGE_COLUMN, change);
  }
  @JsonProperty("Severity")
  public Integer getSeverity() {
    return getProperty(SEVERITY_COLUMN);
  }
  @JsonProperty("Severity")
  public void setSeverity(Integer severity) {
    setProperty(SEVERITY_COLUMN, severity);
  }
  @JsonProperty("WasEntity")
  public Long getWasEntity() {
    return getProperty(WASENTITY_COLUMN);
  }
  @JsonProperty("WasEntity")
  public void setWasEntity(Long wasEntity) {
    setProperty(WASENTITY_COLUMN, wasEntity);
  }
  @JsonProperty("IsEntity")
  public Long getIsEntity() {
    return getProperty(ISENTITY_COLUMN);
  }
  @JsonProperty("IsEntity")
  public void setIsEntity(Long isEntity) {
    setProperty(ISENTITY_COLUMN, isEntity);
  }
  @JsonProperty("User")
  public String getUser() {
    return getProperty(USER_COLUMN);
  }
  @JsonProperty("User")
  public void setUser(String user) {
    setProperty(USER_COLUMN, user);
  }
  @JsonProperty("Process")
  public String getProcess() {
    return getProperty(PROCESS_COLUMN);
  }
  @JsonProperty("Process")
  public void setProcess(String process) {
    setProperty(PROCESS_COLUMN, process);
  }
  /**
   * JSON property "EntityType" reads and writes the "Type" column.
   */
  @JsonProperty("EntityType")
  public String getType()
  {
    return getProperty(TYPE_COLUMN);
  }
  @JsonProperty("EntityType")
  public void setType(String type) {
    setProperty(TYPE_COLUMN, type);
  }
  @JsonProperty("Key")
  public String getKey()
  {
    return getProperty(KEY_COLUMN);
  }
  @JsonProperty("Key")
  public void setKey(String key)
  {
    // Unlike the other setters, this goes through setStringPropertyWithTrimMiddle. It passes the
    // column name and a limit of 2000 that must be kept equal to KEY_COLUMN's declared length if
    // either changes.
    setStringPropertyWithTrimMiddle(KEY_COLUMN.getName(), key, 2000, false);
  }
  @JsonProperty("Rank")
  public Integer getRank()
  {
    return getProperty(RANK_COLUMN);
  }
  /**
   * The JsonProperty-annotated overload takes a primitive, so it always boxes a value and cannot
   * store null. A null rank can only be stored through the Integer overload below.
   */
  @JsonProperty("Rank")
  public void setRank(int rank)
  {
    setProperty(RANK_COLUMN, Integer.valueOf(rank));
  }

  /**
   * This overload accepts null and carries no JsonProperty, so it is used only by Java callers.
   */
  public void setRank(Integer rank) {
    setProperty(RANK_COLUMN, rank);
  }
  @JsonProperty("HostAssetValue")
  public Short getHostAssetValue() {
    return getProperty(HOSTASSETVALUE_COLUMN);
  }
  @JsonProperty("HostAssetValue")
  public void setHostAssetValue(Short hostAssetValue) {
    setProperty(HOSTASSETVALUE_COLUMN, hostAssetValue);
  }
  @JsonProperty("WasKey")
  public String getWasKey() {
    return getProperty(WASKEY_COLUMN);
  }
  @JsonProperty("WasKey")
  public void setWasKey(String wasKey) {
    setProperty(WASKEY_COLUMN, wasKey);
  }
  @JsonProperty("IsKey")
  public String getIsKey() {
    return getProperty(ISKEY_COLUMN);
  }
  @JsonProperty("IsKey")
  public void setIsKey(String isKey) {
    setProperty(ISKEY_COLUMN, isKey);
  }
  @JsonProperty("WasAttributesJson")
  public String getWasAttributesJson() {
    return getProperty(WASATTRIBUTESJSON_COLUMN);
  }
  @JsonProperty("WasAttributesJson")
  public void setWasAttributesJson(String wasAttributesJson) {
    setProperty(WASATTRIBUTESJSON_COLUMN, wasAttributesJson);
  }
  @JsonProperty("IsAttributesJson")
  public String getIsAttributesJson() {
    return getProperty(ISATTRIBUTESJSON_COLUMN);
  }
  @JsonProperty("IsAttributesJson")
  public void setIsAttributesJson(String isAttributesJson) {
    setProperty(ISATTRIBUTESJSON_COLUMN, isAttributesJson);
  }
  @JsonProperty("IsHash")
  public String getIsHash() {
    return getProperty(ISHASH_COLUMN);
  }
  @JsonProperty("IsHash")
  public void setIsHash(String isHash) {
    setProperty(ISHASH_COLUMN, isHash);
  }
  @JsonProperty("FastHash")
  public String getFastHash() {
    return getProperty(FASTHASH_COLUMN);
  }
  @JsonProperty("FastHash")
  public void setFastHash(String fastHash) {
    setProperty(FASTHASH_COLUMN, fastHash);
  }
  /**
   * The byte array is passed straight to and from the property store, with no conversion in this
   * class.
   */
  @JsonProperty("Cmk")
  public byte[] getCmk() {
    return getProperty(CMK_COLUMN);
  }
  @JsonProperty("Cmk")
  public void setCmk(byte[] cmk) {
    setProperty(CMK_COLUMN, cmk);
  }
  /**
   * Unboxes the stored Integer with intValue(), so it throws NullPointerException if the Origin
   * property is null on this instance.
   */
  @JsonProperty("Origin")
  public int getOrigin() {
    return this.getProperty(ORIGIN_COLUMN).intValue();
  }
  @JsonProperty("Origin")
  public void setOrigin(int location) {
    setProperty(ORIGIN_COLUMN, Integer.valueOf(location));
  }

  /**
   * Assigns the shared schemaTable and is not synchronized itself, so it relies on being called
   * only from getSchemaTableStatic. It lists 42 columns in a fixed order and five non-unique
   * indexes, where the LogDate index takes an extra true argument. It then partitions on LogDate
   * and links partitions to IntegrityEventHistory's schema table. That call may build the history
   * schema before this one is assigned.
   */
  private static void initSchemaTable()
  {
    schemaTable = new SchemaTable("integrityevents", new SchemaColumn[] { INTEGRITYEVENTID_COLUMN, HOSTID_COLUMN, LOGDATE_COLUMN, STATUS_COLUMN, INTEGRITYRULEID_COLUMN, 
      CHANGE_COLUMN, SEVERITY_COLUMN, WASENTITY_COLUMN, ISENTITY_COLUMN, USER_COLUMN, 
      PROCESS_COLUMN, TYPE_COLUMN, KEY_COLUMN, RANK_COLUMN, HOSTASSETVALUE_COLUMN, 
      TAGSETID_COLUMN, ORIGIN_COLUMN, HOSTNAME_COLUMN, 
      TAGS_COLUMN, FASTHASH_COLUMN, CMK_COLUMN, 
      ISHASH_COLUMN, WASKEY_COLUMN, ISKEY_COLUMN, WASATTRIBUTESJSON_COLUMN, 
      ISATTRIBUTESJSON_COLUMN, HOSTGROUPID_COLUMN, HOSTGROUPNAME_COLUMN, HOSTSECURITYPOLICYID_COLUMN, 
      HOSTSECURITYPOLICYNAME_COLUMN, HOSTINSTANCEPOLICYID_COLUMN, HOSTINSTANCEID_COLUMN, HOSTCLOUDTYPE_COLUMN, 
      HOSTCLOUDREGION_COLUMN, HOSTOWNERID_COLUMN, HOSTVCUUID_COLUMN, HOSTAGENTVERSION_COLUMN, 
      HOSTOS_COLUMN, HOSTAGENTGUID_COLUMN, TAGHISTORIES_COLUMN, REASON_COLUMN, UNIQUEID_COLUMN
    }, new SchemaIndex[] { 
      new SchemaIndex("integrityevent_hostid", false, new SchemaIndex.Column[] { new SchemaIndex.Column("HostID", true) }), 
      new SchemaIndex("integrityevent_integrityruleid", false, new SchemaIndex.Column[] { new SchemaIndex.Column("IntegrityRuleID", true) }), 
      new SchemaIndex("integrityevent_logdate", false, new SchemaIndex.Column[] { new SchemaIndex.Column("LogDate", true) }, true), 
      new SchemaIndex("integrityevent_isentity", false, new SchemaIndex.Column[] { new SchemaIndex.Column("IsEntity", true) }), 
      new SchemaIndex("integrityevent_wasentity", false, new SchemaIndex.Column[] { new SchemaIndex.Column("WasEntity", true) }) }).withPartition(LOGDATE_COLUMN).withLinkedPartitions(IntegrityEventHistory.getSchemaTableStatic());
  }

  /**
   * Empty body, so calling it changes no state of an IntegrityEvent.
   */
  public void reinitialize()
  {
  }

  /**
   * Every instance returns the same shared SchemaTable, building it on first use.
   */
  @Override
  public SchemaTable getSchemaTable()
  {
    return getSchemaTableStatic();
  }

  /**
   * Synchronized on the class, so concurrent first callers cannot both build the table. The first
   * call runs initSchemaTable, and each later call returns that same object.
   */
  public static synchronized SchemaTable getSchemaTableStatic()
  {
    // The null check runs under the class lock, so initSchemaTable runs at most once unless it
    // throws before assigning schemaTable.
    if (schemaTable == null) {
      initSchemaTable();
    }
    return schemaTable;
  }
}
