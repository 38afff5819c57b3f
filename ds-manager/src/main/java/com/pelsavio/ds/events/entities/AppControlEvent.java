/*
 * Represents one application-control event row in the "appcontrolevents" table: the file involved
 * (path, name, size, hashes), who touched it (user, group, process), the decision (operation,
 * block reason, ruleset) and a snapshot of host details. Typed accessors read and write the
 * inherited property store keyed by the static SchemaColumn constants; several host, tag and
 * uniqueness columns have only their public constants here. The schema is built lazily and once,
 * partitioned on LogDate, and its partitions are linked to AppControlEventHistory's schema, so the
 * first schema request also fetches that class's schema.
 */
package com.pelsavio.ds.events.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.annotations.TimeLimited;
import com.pelsavio.ds.events.entities.history.AppControlEventHistory;

import java.util.Date;

/**
 * Application Control events
 */
@TimeLimited(timeColumn="LogDate")
public class AppControlEvent extends PersistentEvent {

    /**
     * Schema info for this table
     */
    private static SchemaTable schemaTable;

    /**
     * Exposed to JSON as EventID, the same name AgentEvent uses for its own id column.
     */
    public static final SchemaColumn<Long> APPCONTROLEVENTID_COLUMN = new SchemaColumn<>("AppControlEventID", Types.BIGINT, PersistentObject.long0, false, 0, 0, 0,true, true, true);
    /**Retention policy field for AC logs*/
    public static final SchemaColumn<Date> LOGDATE_COLUMN = new SchemaColumn<>("LogDate", Types.TIMESTAMP, PersistentObject.defaultDate, false);
    /**
     * Indexed by INDEX_HOSTID; this class has no typed accessor for it, so it is set through the
     * column constant.
     */
    public static final SchemaColumn<Integer> HOSTID_COLUMN = new SchemaColumn<>("HostID", Types.INTEGER, PersistentObject.integer0, false);
    /**
     * Nullable with no default, so an event without a ruleset stores null; the JSON name and the
     * index column string both use "ACRulesetID".
     */
    public static final SchemaColumn<Long> RULESETID_COLUMN = new SchemaColumn<>("ACRulesetID", Types.BIGINT, null, true);
    /**
     * Text columns holding paths, names, user and host values pass TrimOption(false), while the
     * hash columns and Reason pass no option.
     */
    public static final SchemaColumn<String> PATH_COLUMN = new SchemaColumn<>("Path", Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> FILENAME_COLUMN = new SchemaColumn<>("FileName", Types.Type.VARCHAR, "", false, 255, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<Long> SIZE_COLUMN = new SchemaColumn<>("FileSize", Types.BIGINT, PersistentObject.long0, false);
    /**
     * Widths equal the hex string length of each digest: 64 characters for SHA-256, 40 for SHA-1
     * and 32 for MD5.
     */
    public static final SchemaColumn<String> SHA256_COLUMN = new SchemaColumn<>("SHA256", Types.Type.VARCHAR, "", false, 64);
    public static final SchemaColumn<String> SHA1_COLUMN = new SchemaColumn<>("SHA1", Types.Type.VARCHAR, "", false, 40);
    public static final SchemaColumn<String> MD5_COLUMN = new SchemaColumn<>("MD5", Types.Type.VARCHAR, "", false, 32);
    /**
     * These constants repeat the widths of SHA256_COLUMN, SHA1_COLUMN and MD5_COLUMN as separate
     * literals, so changing a column width means changing the matching constant too.
     */
    public static final int MD5_LENGTH = 32;
    public static final int SHA1_LENGTH = 40;
    public static final int SHA256_LENGTH = 64;
    /**
     * Not nullable with default 0; getBlockReason returns it boxed while setBlockReason accepts
     * only a primitive int.
     */
    public static final SchemaColumn<Integer> BLOCK_REASON_COLUMN = new SchemaColumn<>("BlockReason", Types.INTEGER, 0, false);
    public static final SchemaColumn<Integer> OPERATION_COLUMN = new SchemaColumn<>("Operation", Types.INTEGER, 0, false);
    public static final SchemaColumn<String> USER_COLUMN = new SchemaColumn<>("UserName", Types.VARCHAR, "", false, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> USER_ID_COLUMN = new SchemaColumn<>("UserID", Types.VARCHAR, "", false, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> GROUP_NAME_COLUMN = new SchemaColumn<>("GroupName", Types.VARCHAR, "", false, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> GROUP_ID_COLUMN = new SchemaColumn<>("GroupID", Types.VARCHAR, "", false, 254, new SchemaColumn.TrimOption(false));
    /**
     * Process id defaults to 0 and cannot be null, while the process name below is nullable with a
     * null default, unlike the user and group text columns that default to "".
     */
    public static final SchemaColumn<Integer> PROCESS_ID_COLUMN = new SchemaColumn<>("ProcessID", Types.INTEGER, PersistentObject.integer0, false);
    public static final SchemaColumn<String> PROCESS_NAME_COLUMN = new SchemaColumn<>("ProcessName", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));

    /**
     * SMALLINT, so the accessors use Short.
     */
    public static final SchemaColumn<Short> HOSTASSETVALUE_COLUMN = new SchemaColumn<>("HostAssetValue", Types.SMALLINT, null, true);

    public static final SchemaColumn<Integer> TAGSETID_COLUMN = new SchemaColumn<>("TagSetID", Types.INTEGER, null, true);


    /**
     * Private and nullable, yet its default is long 0 rather than null.
     */
    private static final SchemaColumn<Long> DECISIONLOGID_COLUMN = new SchemaColumn<>("DecisionLogID", Types.BIGINT, PersistentObject.long0, true);
    /**
     * Not nullable with default 0; getOrigin unboxes it to a primitive int.
     */
    public static final SchemaColumn<Integer> ORIGIN_COLUMN = new SchemaColumn<>("Origin", Types.INTEGER, 0, false);

    /**
     * Host snapshot columns from here to HOSTAGENTGUID are all nullable with null defaults and
     * 254-character limits, except the integer id columns and the private HostInstancePolicyID.
     */
    public static final SchemaColumn<String> HOSTNAME_COLUMN = new SchemaColumn<>("HostName", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> TAGS_COLUMN = new SchemaColumn<>("Tags", Types.VARCHAR, null, true, 2000, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<Integer> HOSTGROUPID_COLUMN = new SchemaColumn<>("HostGroupID", Types.INTEGER, null, true);
    public static final SchemaColumn<String> HOSTGROUPNAME_COLUMN = new SchemaColumn<>("HostGroupName", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<Integer> HOSTSECURITYPOLICYID_COLUMN = new SchemaColumn<>("HostSecurityPolicyID", Types.INTEGER, null, true);
    public static final SchemaColumn<String> HOSTSECURITYPOLICYNAME_COLUMN = new SchemaColumn<>("HostSecurityPolicyName", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));

    private static final SchemaColumn<Integer> HOSTINSTANCEPOLICYID_COLUMN = new SchemaColumn<>("HostInstancePolicyID", Types.INTEGER, null, true);
    public static final SchemaColumn<String> HOSTINSTANCEID_COLUMN = new SchemaColumn<>("HostInstanceID", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTCLOUDTYPE_COLUMN = new SchemaColumn<>("HostCloudType", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTCLOUDREGION_COLUMN = new SchemaColumn<>("HostCloudRegion", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTOWNERID_COLUMN = new SchemaColumn<>("HostOwnerID", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTVCUUID_COLUMN = new SchemaColumn<>("HostVCUUID", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTAGENTVERSION_COLUMN = new SchemaColumn<>("HostAgentVersion", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTOS_COLUMN = new SchemaColumn<>("HostOS", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTAGENTGUID_COLUMN = new SchemaColumn<>("HostAgentGUID", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    /**
     * Not nullable with default 1, matching the RepeatCount column in AgentEvent.
     */
    public static final SchemaColumn<Integer> REPEAT_COUNT_COLUMN = new SchemaColumn<>("RepeatCount", Types.INTEGER, 1, false);
    /**
     * The (short) cast is required: a bare 0 would box to Integer, which does not match the Short
     * type parameter.
     */
    public static final SchemaColumn<Short> AGGREGATION_TYPE_COLUMN = new SchemaColumn<>("AggregationType", Types.SMALLINT, (short) 0, false);
    public static final SchemaColumn<String> TAGHISTORIES_COLUMN = new SchemaColumn<>("TagHistories", Types.VARCHAR, null, true, 2000, new SchemaColumn.TrimOption(false));
    /**
     * Nullable 254-character text column with no TrimOption, unlike the other text columns.
     */
    public static final SchemaColumn<String> REASON_COLUMN = new SchemaColumn<>("Reason", Types.VARCHAR, null, true, 254);
    /**
     * Unique key of an event, used for preventing duplication of records in the DB.
     * Null values are excluded from the uniqueness check.
     */
    public static final SchemaColumn<String> UNIQUEID_COLUMN = new SchemaColumn<String>("UniqueID", Types.VARCHAR, null, true, 32).uniqueKey(SchemaColumn.UniqueType.UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN);
    /**
     * Index names used by the SchemaIndex entries in initSchemaTable.
     */
    public static String INDEX_HOSTID = "appcontrolevent_hostid";
    public static String INDEX_RULESETID = "appcontrolevent_rulesetid";
    public static String INDEX_LOGDATE = "appcontrolevent_logdate";

    /**
     * Database id for the event
     */
    @JsonProperty("EventID")
    public Long getAppControlEventID() {

        return getProperty(APPCONTROLEVENTID_COLUMN);
    }

    /**
     * Database id for the event
     */
    @JsonProperty("EventID")
    public void setAppControlEventID(Long id) {

        setProperty(APPCONTROLEVENTID_COLUMN, id);
    }

    /**
     * JSON name matches the column name, ACRulesetID, rather than the getter name.
     */
    @JsonProperty("ACRulesetID")
    public Long getRulesetID(){
        return getProperty(RULESETID_COLUMN);
    }

    @JsonProperty("ACRulesetID")
    public void setRulesetID(Long rulesetId){
        setProperty(RULESETID_COLUMN, rulesetId);
    }

    @JsonProperty("HostAssetValue")
    public Short getHostAssetValue() {
        return getProperty(HOSTASSETVALUE_COLUMN);
    }

    @JsonProperty("HostAssetValue")
    public void setHostAssetValue(Short hostAssetValue) {
        setProperty(HOSTASSETVALUE_COLUMN, hostAssetValue);
    }

    /**
     * File path
     */
    @JsonProperty("Path")
    public String getPath() {
        return getProperty(PATH_COLUMN);
    }

    /**
     * File path
     */
    @JsonProperty("Path")
    public void setPath(String path) {
        setProperty(PATH_COLUMN, path);
    }

    /**
     * Name of file
     */
    @JsonProperty("FileName")
    public String getFilename() {
        return getProperty(FILENAME_COLUMN);
    }

    /**
     * Name of file
     */
    @JsonProperty("FileName")
    public void setFilename(String filename) {
        setProperty(FILENAME_COLUMN, filename);
    }

    /**
     * Id of the decision log
     */
    @JsonProperty("DecisionLogID")
    public Long getDecisionLogID() {
        return getProperty(DECISIONLOGID_COLUMN);
    }

    /**
     * Id of the decision log
     */
    @JsonProperty("DecisionLogID")
    public void setDecisionLogID(Long decisionLogID) {
        setProperty(DECISIONLOGID_COLUMN, decisionLogID);
    }

    /**
     * FileSize in bytes
     */
    @JsonProperty("FileSize")
    public Long getSize() {
        return getProperty(SIZE_COLUMN);
    }

    /**
     * FileSize in bytes
     */
    @JsonProperty("FileSize")
    public void setSize(Long size) {
        setProperty(SIZE_COLUMN, size);
    }

    /**
     * SHA256 hash
     */
    @JsonProperty("SHA256")
    public String getSHA256() {
        return getProperty(SHA256_COLUMN);
    }

    /**
     * SHA256 hash
     */
    @JsonProperty("SHA256")
    public void setSHA256(String sha256) {
        setProperty(SHA256_COLUMN, sha256);
    }

    /**
     * SHA1 hash
     */
    @JsonProperty("SHA1")
    public String getSHA1() {
        return getProperty(SHA1_COLUMN);
    }

    /**
     * SHA1 hash
     */
    @JsonProperty("SHA1")
    public void setSHA1(String sha1) {
        setProperty(SHA1_COLUMN, sha1);
    }

    /**
     * MD5 hash
     */
    @JsonProperty("MD5")
    public String getMD5() {
        return getProperty(MD5_COLUMN);
    }

    /**
     * MD5 hash
     */
    @JsonProperty("MD5")
    public void setMD5(String md5) {
        setProperty(MD5_COLUMN, md5);
    }

    /**
     * Operation performed i.e. read, write, run, delete
     */
    @JsonProperty("Operation")
    public Integer getOperation() {
        return getProperty(OPERATION_COLUMN);
    }

    /**
     * Operation performed i.e. read, write, run, delete
     */
    @JsonProperty("Operation")
    public void setOperation(Integer operation) {
        setProperty(OPERATION_COLUMN, operation);
    }

    /**
     * Enum indicating reason that access is being denied
     */
    @JsonProperty("BlockReason")
    public Integer getBlockReason() {
        // setBlockReason takes a primitive int, so that setter cannot store null in this column.
        return getProperty(BLOCK_REASON_COLUMN);
    }

    /**
     * Enum indicating reason that access is being denied
     */
    @JsonProperty("BlockReason")
    public void setBlockReason(int blockReason) {
        setProperty(BLOCK_REASON_COLUMN, blockReason);
    }

    /**
     * full path to process attempting to read/write
     */
    @JsonProperty("ProcessName")
    public String getProcessName() {
        return getProperty(PROCESS_NAME_COLUMN);
    }

    /**
     * full path to process attempting to read/write
     */
    @JsonProperty("ProcessName")
    public void setProcessName(String processName) {
        setProperty(PROCESS_NAME_COLUMN, processName);
    }

    /**
     * Username that initiated the file access
     */
    @JsonProperty("UserName")
    public String getUser() {
        return getProperty(USER_COLUMN);
    }

    /**
     * Username that initiated the file access
     */
    @JsonProperty("UserName")
    public void setUser(String user) {
        setProperty(USER_COLUMN, user);
    }

    /**
     * Stored as text rather than a number, like GroupID.
     */
    @JsonProperty("UserID")
    public String getUserID() {
        return getProperty(USER_ID_COLUMN);
    }

    @JsonProperty("UserID")
    public void setUserID(String userID) {
        setProperty(USER_ID_COLUMN, userID);
    }

    /**
     * Name of group that initiated the file access
     */
    @JsonProperty("GroupName")
    public String getGroup() {
        return getProperty(GROUP_NAME_COLUMN);
    }

    /**
     * Name of group that initiated the file access
     */
    @JsonProperty("GroupName")
    public void setGroup(String group) {
        setProperty(GROUP_NAME_COLUMN, group);
    }

    @JsonProperty("GroupID")
    public String getGroupID() {
        return getProperty(GROUP_ID_COLUMN);
    }

    @JsonProperty("GroupID")
    public void setGroupID(String groupID) {
        setProperty(GROUP_ID_COLUMN, groupID);
    }

    /**
     * pid of the process accessing the file
     */
    @JsonProperty("ProcessID")
    public Integer getProcessID() {
        return getProperty(PROCESS_ID_COLUMN);
    }

    /**
     * pid of the process accessing the file
     */
    @JsonProperty("ProcessID")
    public void setProcessID(Integer processID) {
        setProperty(PROCESS_ID_COLUMN, processID);
    }

    /**
     * Primitive int return, so the column must hold a value; its non-null default of 0 provides
     * one for new rows.
     */
    @JsonProperty("Origin")
    public int getOrigin() {
        return getProperty(ORIGIN_COLUMN);
    }

    @JsonProperty("Origin")
    public void setOrigin(int location) {
        setProperty(ORIGIN_COLUMN, location);
    }

    /**
     * Boxed Integer here, whereas AgentEvent's getRepeatCount returns a primitive int for the same
     * column name.
     */
    @JsonProperty("RepeatCount")
    public Integer getRepeatCount() {
        return getProperty(REPEAT_COUNT_COLUMN);
    }

    @JsonProperty("RepeatCount")
    public void setRepeatCount(int repeatCount) {
        setProperty(REPEAT_COUNT_COLUMN, repeatCount);
    }

    /**
     * Returns Short to match the SMALLINT column; the setter takes a primitive short.
     */
    @JsonProperty("AggregationType")
    public Short getAggregationType() {
        return getProperty(AGGREGATION_TYPE_COLUMN);
    }

    @JsonProperty("AggregationType")
    public void setAggregationType(short aggregationType) {
        setProperty(AGGREGATION_TYPE_COLUMN, aggregationType);
    }

    /**
     * No-op; this class keeps no instance fields outside its column properties.
     */
    public void reinitialize() {
    }

    /**
     * Create the schema table for this table
     */
    private static void initSchemaTable() {

        // Column order follows the array; the three indexes name their columns by string
        // ("HostID", "ACRulesetID", "LogDate"), which must match the SchemaColumn names, and only
        // the LogDate index passes an extra trailing argument. Partitioning is on LOGDATE_COLUMN,
        // and withLinkedPartitions calls AppControlEventHistory.getSchemaTableStatic while this
        // class's schema is being built, so that schema is built or fetched first, inside this
        // class's lock.
        schemaTable = new SchemaTable(
                "appcontrolevents",
                new SchemaColumn[] { APPCONTROLEVENTID_COLUMN, LOGDATE_COLUMN, HOSTID_COLUMN, RULESETID_COLUMN,
                        OPERATION_COLUMN, BLOCK_REASON_COLUMN, PATH_COLUMN, FILENAME_COLUMN,
                        SIZE_COLUMN, SHA256_COLUMN, SHA1_COLUMN, MD5_COLUMN, PROCESS_NAME_COLUMN, PROCESS_ID_COLUMN,
                        USER_COLUMN, USER_ID_COLUMN, GROUP_NAME_COLUMN, GROUP_ID_COLUMN, HOSTASSETVALUE_COLUMN, TAGSETID_COLUMN, ORIGIN_COLUMN,
                        DECISIONLOGID_COLUMN, HOSTNAME_COLUMN, TAGS_COLUMN, HOSTGROUPID_COLUMN, HOSTGROUPNAME_COLUMN,
                        HOSTSECURITYPOLICYID_COLUMN, HOSTSECURITYPOLICYNAME_COLUMN, HOSTINSTANCEPOLICYID_COLUMN,
                        HOSTINSTANCEID_COLUMN, HOSTCLOUDTYPE_COLUMN, HOSTCLOUDREGION_COLUMN,
                        HOSTOWNERID_COLUMN, HOSTVCUUID_COLUMN, HOSTAGENTVERSION_COLUMN, HOSTOS_COLUMN,
                        HOSTAGENTGUID_COLUMN, REPEAT_COUNT_COLUMN, AGGREGATION_TYPE_COLUMN,
                        TAGHISTORIES_COLUMN, REASON_COLUMN, UNIQUEID_COLUMN },
                new SchemaIndex[] {
                new SchemaIndex(INDEX_HOSTID, false, new SchemaIndex.Column[] {new SchemaIndex.Column("HostID", true)}),
                        new SchemaIndex(INDEX_RULESETID, false, new SchemaIndex.Column[] {new SchemaIndex.Column("ACRulesetID", true)}),
                        new SchemaIndex(INDEX_LOGDATE, false, new SchemaIndex.Column[] {new SchemaIndex.Column("LogDate", true)}, true)})
                .withPartition(LOGDATE_COLUMN).withLinkedPartitions(AppControlEventHistory.getSchemaTableStatic());
    }

    /**
     * Get the table schema for this table
     */
    @Override
    public SchemaTable getSchemaTable() {
        // Delegates so every instance shares the single static schema.
        return getSchemaTableStatic();
    }

    /**
     * Get the table schema for this table
     */
    public static synchronized SchemaTable getSchemaTableStatic() {

        // Synchronized on the class so concurrent first calls build the schema, and the linked
        // history schema lookup, only once; later calls return the cached table.
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }
}
