/*
 * Maps one log inspection event to a row of the loginspectionevents table and to a JSON object.
 * Each static SchemaColumn constant fixes a column's name, SQL type, default, nullability and, for
 * text, length. The typed accessors read and write values through the inherited getProperty and
 * setProperty, keyed by those constants, and @JsonProperty gives the JSON field name.
 * getSchemaTableStatic builds the table definition lazily, once: its column list, three indexes,
 * partitioning by LogDate and a link to the history table's partitions. getSchemaTable on any
 * instance hands back that same shared definition.
 */
package com.pelsavio.ds.events.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.annotations.TimeLimited;
import com.pelsavio.ds.events.entities.history.LogInspectionEventHistory;

import java.util.Date;

/**
 * timeColumn names LogDate by a plain string. It must match the name given in LOGDATE_COLUMN,
 * which is also the partition key and an index column, so renaming one of them means renaming all
 * three.
 */
@TimeLimited(timeColumn = "LogDate")
public class LogInspectionEvent extends PersistentEvent {
    /**
     * BIGINT event id, non-null, with PersistentObject.long0 as default. It is the only column
     * built with the longer constructor that takes three extra numbers and three extra flags,
     * whose effect SchemaColumn decides. Its accessors expose it in JSON as EventID rather than
     * LogInspectionEventID.
     */
    public static final SchemaColumn<Long> LOGINSPECTIONEVENTID_COLUMN =
            new SchemaColumn<>("LogInspectionEventID", Types.BIGINT, PersistentObject.long0, false, 0, 0, 0, true, true, true);

    /**
     * The three integer columns here are non-nullable and default to PersistentObject.integer0, so
     * their defaults are never null, unlike the nullable host columns further down.
     */
    public static final SchemaColumn<Integer> LOGINSPECTIONRULEID_COLUMN =
            new SchemaColumn<>("LogInspectionRuleID", Types.INTEGER, PersistentObject.integer0, false);
    public static final SchemaColumn<Integer> OSSEC_RULEID_COLUMN =
            new SchemaColumn<>("OSSEC_RuleID", Types.INTEGER, PersistentObject.integer0, false);
    public static final SchemaColumn<Integer> OSSEC_LEVEL_COLUMN =
            new SchemaColumn<>("OSSEC_Level", Types.INTEGER, PersistentObject.integer0, false);
    /**
     * The OSSEC text columns from here on share one shape: VARCHAR of length 2000, non-nullable,
     * default empty string and TrimOption(false). Two differ: OSSEC_Log passes TrimOption(true),
     * and OSSEC_FullLog is LONGVARCHAR with no length.
     */
    public static final SchemaColumn<String> OSSEC_GROUPS_COLUMN =
            new SchemaColumn<>("OSSEC_Groups", Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> OSSEC_HOSTNAME_COLUMN =
            new SchemaColumn<>("OSSEC_Hostname", Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> OSSEC_PROGRAMNAME_COLUMN =
            new SchemaColumn<>("OSSEC_ProgramName", Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(false));
    /**
     * This is the only OSSEC column created with TrimOption(true). Every other text column in the
     * class passes false, so whatever the option controls applies to this column alone.
     */
    public static final SchemaColumn<String> OSSEC_LOG_COLUMN =
            new SchemaColumn<>("OSSEC_Log", Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(true));
    public static final SchemaColumn<String> OSSEC_LOCATION_COLUMN =
            new SchemaColumn<>("OSSEC_Location", Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> OSSEC_SOURCEIP_COLUMN =
            new SchemaColumn<>("OSSEC_SourceIP", Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> OSSEC_SOURCEPORT_COLUMN =
            new SchemaColumn<>("OSSEC_SourcePort", Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> OSSEC_DESTINATIONIP_COLUMN =
            new SchemaColumn<>("OSSEC_DestinationIP", Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> OSSEC_DESTINATIONPORT_COLUMN =
            new SchemaColumn<>("OSSEC_DestinationPort", Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> OSSEC_PROTOCOL_COLUMN =
            new SchemaColumn<>("OSSEC_Protocol", Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> OSSEC_ACTION_COLUMN =
            new SchemaColumn<>("OSSEC_Action", Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> OSSEC_SOURCEUSER_COLUMN =
            new SchemaColumn<>("OSSEC_SourceUser", Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> OSSEC_DESTINATIONUSER_COLUMN =
            new SchemaColumn<>("OSSEC_DestinationUser", Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> OSSEC_ID_COLUMN =
            new SchemaColumn<>("OSSEC_ID", Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> OSSEC_STATUS_COLUMN =
            new SchemaColumn<>("OSSEC_Status", Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> OSSEC_COMMAND_COLUMN =
            new SchemaColumn<>("OSSEC_Command", Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> OSSEC_URL_COLUMN =
            new SchemaColumn<>("OSSEC_URL", Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> OSSEC_DATA_COLUMN =
            new SchemaColumn<>("OSSEC_Data", Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> OSSEC_SYSTEMNAME_COLUMN =
            new SchemaColumn<>("OSSEC_SystemName", Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(false));
    /**
     * The only column declared LONGVARCHAR, and no length argument is passed, so the
     * 2000-character cap given to the other OSSEC text columns does not appear here.
     */
    public static final SchemaColumn<String> OSSEC_FULLLOG_COLUMN =
            new SchemaColumn<>("OSSEC_FullLog", Types.LONGVARCHAR, "", false);
    public static final SchemaColumn<String> OSSEC_DESCRIPTION_COLUMN =
            new SchemaColumn<>("OSSEC_Description", Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(false));

    /**
     * HostID is non-nullable with an integer0 default. Every host column after it is nullable with
     * a null default, and the text ones are VARCHAR(254), so reading them can give null.
     */
    public static final SchemaColumn<Integer> HOSTID_COLUMN =
            new SchemaColumn<>("HostID", Types.INTEGER, PersistentObject.integer0, false);
    public static final SchemaColumn<String> HOSTNAME_COLUMN =
            new SchemaColumn<>("HostName", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<Integer> HOSTGROUPID_COLUMN =
            new SchemaColumn<>("HostGroupID", Types.INTEGER, null, true);
    public static final SchemaColumn<String> HOSTGROUPNAME_COLUMN =
            new SchemaColumn<>("HostGroupName", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<Integer> HOSTSECURITYPOLICYID_COLUMN =
            new SchemaColumn<>("HostSecurityPolicyID", Types.INTEGER, null, true);
    public static final SchemaColumn<String> HOSTSECURITYPOLICYNAME_COLUMN =
            new SchemaColumn<>("HostSecurityPolicyName", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    /**
     * Unlike its neighbours, this constant is private and has no accessor in this class. It is
     * still listed in initSchemaTable, so the column is part of the table even though only code
     * inside this class can refer to the constant.
     */
    private static final SchemaColumn<Integer> HOSTINSTANCEPOLICYID_COLUMN =
            new SchemaColumn<>("HostInstancePolicyID", Types.INTEGER, null, true);
    public static final SchemaColumn<String> HOSTINSTANCEID_COLUMN =
            new SchemaColumn<>("HostInstanceID", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTCLOUDTYPE_COLUMN =
            new SchemaColumn<>("HostCloudType", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTCLOUDREGION_COLUMN =
            new SchemaColumn<>("HostCloudRegion", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTOWNERID_COLUMN =
            new SchemaColumn<>("HostOwnerID", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTVCUUID_COLUMN =
            new SchemaColumn<>("HostVCUUID", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTAGENTVERSION_COLUMN =
            new SchemaColumn<>("HostAgentVersion", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTOS_COLUMN =
            new SchemaColumn<>("HostOS", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTAGENTGUID_COLUMN =
            new SchemaColumn<>("HostAgentGUID", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    /**
     * SMALLINT column typed as Short. It is nullable with a null default, so getHostAssetValue
     * returns null for an event whose asset value was never set.
     */
    public static final SchemaColumn<Short> HOSTASSETVALUE_COLUMN =
            new SchemaColumn<>("HostAssetValue", Types.SMALLINT, null, true);

    public static final SchemaColumn<Date> LOGDATE_COLUMN =
            new SchemaColumn<>("LogDate", Types.TIMESTAMP, PersistentObject.defaultDate, false);
    /**
     * Tags and TagHistories are nullable VARCHAR(2000) columns with null defaults. TagSetID
     * between them is a nullable integer, also defaulting to null.
     */
    public static final SchemaColumn<String> TAGS_COLUMN =
            new SchemaColumn<>("Tags", Types.VARCHAR, null, true, 2000, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<Integer> TAGSETID_COLUMN =
            new SchemaColumn<>("TagSetID", Types.INTEGER, null, true);
    public static final SchemaColumn<String> TAGHISTORIES_COLUMN =
            new SchemaColumn<>("TagHistories", Types.VARCHAR, null, true, 2000, new SchemaColumn.TrimOption(false));

    /**
     * Nullable with a null default, so getRank returns null until setRank is called.
     */
    public static final SchemaColumn<Integer> RANK_COLUMN =
            new SchemaColumn<>("Rank", Types.INTEGER, null, true);

    /**
     * Non-nullable, with the literal 0 boxed to Integer as default instead of
     * PersistentObject.integer0, which the other integer columns use. getOrigin depends on a
     * non-null value here.
     */
    public static final SchemaColumn<Integer> ORIGIN_COLUMN =
        new SchemaColumn<>("Origin", Types.INTEGER, 0, false);
    /**
     * Nullable VARCHAR(254) with a null default. Like the host and tag columns, it is listed in
     * the table but has no accessor in this class.
     */
    public static final SchemaColumn<String> REASON_COLUMN =
        new SchemaColumn<>("Reason", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));

    /**
     * Nullable VARCHAR of length 32, marked as a unique key of kind
     * UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN. Its default is null, so events that never set it
     * start with a null UniqueID.
     */
    public static final SchemaColumn<String> UNIQUEID_COLUMN =
            new SchemaColumn<String>("UniqueID", Types.VARCHAR, null, true, 32)
                    .uniqueKey(SchemaColumn.UniqueType.UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN);

    /**
     * Null until the first getSchemaTableStatic call builds it. Every read and write in this class
     * goes through that synchronized method, and that is what keeps the one-time build consistent
     * across threads.
     */
    static SchemaTable schemaTable;

    /**
     * The index names are read only when initSchemaTable runs. Reassigning these non-final fields
     * after the table is built leaves the built table's index names unchanged.
     */
    public static String INDEX_HOSTID = "loginspectionevent_hostid";
    public static String INDEX_LOGINSPECTIONRULEID = "loginspectionevent_loginspectionruleid";
    /**
     * The index definitions name their columns with string literals (HostID, LogInspectionRuleID,
     * LogDate) instead of the column constants. Renaming a column's SchemaColumn therefore also
     * means editing the matching index string in initSchemaTable.
     */
    public static String INDEX_LOGDATE = "loginspectionevent_logdate";

    @JsonProperty("EventID")
    public Long getLogInspectionEventID() {
        return getProperty(LOGINSPECTIONEVENTID_COLUMN);
    }

    @JsonProperty("EventID")
    public void setLogInspectionEventID(Long value) {
        setProperty(LOGINSPECTIONEVENTID_COLUMN, value);
    }

    /**
     * The JSON name matches the column name here, unlike the event id above, whose JSON name
     * EventID differs from its column.
     */
    @JsonProperty("LogInspectionRuleID")
    public Integer getLogInspectionRuleID() {
        return getProperty(LOGINSPECTIONRULEID_COLUMN);
    }

    @JsonProperty("LogInspectionRuleID")
    public void setLogInspectionRuleID(Integer value) {
        setProperty(LOGINSPECTIONRULEID_COLUMN, value);
    }

    @JsonProperty("OSSEC_RuleID")
    public Integer getOSSECRuleID() {
        return getProperty(OSSEC_RULEID_COLUMN);
    }

    @JsonProperty("OSSEC_RuleID")
    public void setOSSECRuleID(Integer value) {
        setProperty(OSSEC_RULEID_COLUMN, value);
    }

    @JsonProperty("OSSEC_Level")
    public Integer getOSSECLevel() {
        return getProperty(OSSEC_LEVEL_COLUMN);
    }

    @JsonProperty("OSSEC_Level")
    public void setOSSECLevel(Integer value) {
        setProperty(OSSEC_LEVEL_COLUMN, value);
    }

    /**
     * The OSSEC string accessors are all the same delegation; only the column constant and JSON
     * name change from pair to pair.
     */
    @JsonProperty("OSSEC_Groups")
    public String getOSSECGroups() {
        return getProperty(OSSEC_GROUPS_COLUMN);
    }
    @JsonProperty("OSSEC_Groups")
    public void setOSSECGroups(String value) {
        setProperty(OSSEC_GROUPS_COLUMN, value);
    }
    @JsonProperty("OSSEC_Hostname")
    public String getOSSECHostname() {
        return getProperty(OSSEC_HOSTNAME_COLUMN);
    }
    @JsonProperty("OSSEC_Hostname")
    public void setOSSECHostname(String value) {
        setProperty(OSSEC_HOSTNAME_COLUMN, value);
    }
    @JsonProperty("OSSEC_ProgramName")
    public String getOSSECProgramName() {
        return getProperty(OSSEC_PROGRAMNAME_COLUMN);
    }
    @JsonProperty("OSSEC_ProgramName")
    public void setOSSECProgramName(String value) {
        setProperty(OSSEC_PROGRAMNAME_COLUMN, value);
    }
    @JsonProperty("OSSEC_Log")
    public String getOSSECLog() {
        return getProperty(OSSEC_LOG_COLUMN);
    }
    @JsonProperty("OSSEC_Log")
    public void setOSSECLog(String value) {
        setProperty(OSSEC_LOG_COLUMN, value);
    }
    @JsonProperty("OSSEC_Location")
    public String getOSSECLocation() {
        return getProperty(OSSEC_LOCATION_COLUMN);
    }
    @JsonProperty("OSSEC_Location")
    public void setOSSECLocation(String value) {
        setProperty(OSSEC_LOCATION_COLUMN, value);
    }
    @JsonProperty("OSSEC_SourceIP")
    public String getOSSECSourceIP() {
        return getProperty(OSSEC_SOURCEIP_COLUMN);
    }
    @JsonProperty("OSSEC_SourceIP")
    public void setOSSECSourceIP(String value) {
        setProperty(OSSEC_SOURCEIP_COLUMN, value);
    }
    @JsonProperty("OSSEC_SourcePort")
    public String getOSSECSourcePort() {
        return getProperty(OSSEC_SOURCEPORT_COLUMN);
    }
    @JsonProperty("OSSEC_SourcePort")
    public void setOSSECSourcePort(String value) {
        setProperty(OSSEC_SOURCEPORT_COLUMN, value);
    }
    @JsonProperty("OSSEC_DestinationIP")
    public String getOSSECDestinationIP() {
        return getProperty(OSSEC_DESTINATIONIP_COLUMN);
    }
    @JsonProperty("OSSEC_DestinationIP")
    public void setOSSECDestinationIP(String value) {
        setProperty(OSSEC_DESTINATIONIP_COLUMN, value);
    }
    @JsonProperty("OSSEC_DestinationPort")
    public String getOSSECDestinationPort() {
        return getProperty(OSSEC_DESTINATIONPORT_COLUMN);
    }
    @JsonProperty("OSSEC_DestinationPort")
    public void setOSSECDestinationPort(String value) {
        setProperty(OSSEC_DESTINATIONPORT_COLUMN, value);
    }
    @JsonProperty("OSSEC_Protocol")
    public String getOSSECProtocol() {
        return getProperty(OSSEC_PROTOCOL_COLUMN);
    }
    @JsonProperty("OSSEC_Protocol")
    public void setOSSECProtocol(String value) {
        setProperty(OSSEC_PROTOCOL_COLUMN, value);
    }
    @JsonProperty("OSSEC_Action")
    public String getOSSECAction() {
        return getProperty(OSSEC_ACTION_COLUMN);
    }
    @JsonProperty("OSSEC_Action")
    public void setOSSECAction(String value) {
        setProperty(OSSEC_ACTION_COLUMN, value);
    }
    @JsonProperty("OSSEC_SourceUser")
    public String getOSSECSourceUser() {
        return getProperty(OSSEC_SOURCEUSER_COLUMN);
    }
    @JsonProperty("OSSEC_SourceUser")
    public void setOSSECSourceUser(String value) {
        setProperty(OSSEC_SOURCEUSER_COLUMN, value);
    }
    @JsonProperty("OSSEC_DestinationUser")
    public String getOSSECDestinationUser() {
        return getProperty(OSSEC_DESTINATIONUSER_COLUMN);
    }
    @JsonProperty("OSSEC_DestinationUser")
    public void setOSSECDestinationUser(String value) {
        setProperty(OSSEC_DESTINATIONUSER_COLUMN, value);
    }
    @JsonProperty("OSSEC_ID")
    public String getOSSECID() {
        return getProperty(OSSEC_ID_COLUMN);
    }
    @JsonProperty("OSSEC_ID")
    public void setOSSECID(String value) {
        setProperty(OSSEC_ID_COLUMN, value);
    }
    @JsonProperty("OSSEC_Status")
    public String getOSSECStatus() {
        return getProperty(OSSEC_STATUS_COLUMN);
    }
    @JsonProperty("OSSEC_Status")
    public void setOSSECStatus(String value) {
        setProperty(OSSEC_STATUS_COLUMN, value);
    }
    @JsonProperty("OSSEC_Command")
    public String getOSSECCommand() {
        return getProperty(OSSEC_COMMAND_COLUMN);
    }
    @JsonProperty("OSSEC_Command")
    public void setOSSECCommand(String value) {
        setProperty(OSSEC_COMMAND_COLUMN, value);
    }
    @JsonProperty("OSSEC_URL")
    public String getOSSECURL() {
        return getProperty(OSSEC_URL_COLUMN);
    }
    @JsonProperty("OSSEC_URL")
    public void setOSSECURL(String value) {
        setProperty(OSSEC_URL_COLUMN, value);
    }
    @JsonProperty("OSSEC_Data")
    public String getOSSECData() {
        return getProperty(OSSEC_DATA_COLUMN);
    }
    @JsonProperty("OSSEC_Data")
    public void setOSSECData(String value) {
        setProperty(OSSEC_DATA_COLUMN, value);
    }
    /**
     * These accessors sit here even though OSSEC_Description is listed after HostAssetValue in the
     * table's column array. Accessor order and column order do not depend on each other.
     */
    @JsonProperty("OSSEC_Description")
    public String getOSSECDescription() {
        return getProperty(OSSEC_DESCRIPTION_COLUMN);
    }
    @JsonProperty("OSSEC_Description")
    public void setOSSECDescription(String value) {
        setProperty(OSSEC_DESCRIPTION_COLUMN, value);
    }


    /**
     * The accessors for OSSEC_SystemName follow those for OSSEC_Description, the reverse of the
     * order in which the two constants are declared.
     */
    @JsonProperty("OSSEC_SystemName")
    public String getOSSECSystemName() {
        return getProperty(OSSEC_SYSTEMNAME_COLUMN);
    }
    @JsonProperty("OSSEC_SystemName")
    public void setOSSECSystemName(String value) {
        setProperty(OSSEC_SYSTEMNAME_COLUMN, value);
    }
    /**
     * This column is LONGVARCHAR, so unlike the other OSSEC strings it has no 2000-character limit
     * in its column definition.
     */
    @JsonProperty("OSSEC_FullLog")
    public String getOSSECFullLog() {
        return getProperty(OSSEC_FULLLOG_COLUMN);
    }
    @JsonProperty("OSSEC_FullLog")
    public void setOSSECFullLog(String value) {
        setProperty(OSSEC_FULLLOG_COLUMN, value);
    }

    /**
     * RANK_COLUMN is nullable with a null default, so this Integer may be null.
     */
    @JsonProperty("Rank")
    public Integer getRank() {
        return getProperty(RANK_COLUMN);
    }

    @JsonProperty("Rank")
    public void setRank(Integer value) {
        setProperty(RANK_COLUMN, value);
    }

    /**
     * Host's asset value.
     *
     * @return asset value
     */
    @JsonProperty("HostAssetValue")
    public Short getHostAssetValue() {
        return getProperty(HOSTASSETVALUE_COLUMN);
    }

    /**
     * Set host's asset value
     *
     * @param hostAssetValue host's asset value
     */
    @JsonProperty("HostAssetValue")
    public void setHostAssetValue(Short hostAssetValue) {
        setProperty(HOSTASSETVALUE_COLUMN, hostAssetValue);
    }

    /**
     * Returns a primitive int even though the column holds an Integer.
     */
    @JsonProperty("Origin")
    public int getOrigin() {
        // The value is unboxed to int, so this throws NullPointerException if the Origin property
        // holds null. Callers that may read an event whose Origin was never set should not rely on
        // this getter returning 0.
        return getProperty(ORIGIN_COLUMN);
    }

    /**
     * The parameter named location is boxed to Integer and stored as the Origin value. Because the
     * type is a primitive, no call to this setter can store null.
     */
    @JsonProperty("Origin")
    public void setOrigin(int location) {
        setProperty(ORIGIN_COLUMN, location);
    }

    public void reinitialize() {
    }

    // Table partitioned by LogDate, with the history table's partitions linked to it
    private static void initSchemaTable() {
        // The column array fixes the order in which columns are handed to SchemaTable; the LogDate
        // index passes an extra true argument the other two indexes lack. withLinkedPartitions
        // calls LogInspectionEventHistory.getSchemaTableStatic while this class's lock is held and
        // before schemaTable is assigned. If that call ever reached back into getSchemaTableStatic
        // here, it would find null and start the build again.
        schemaTable = new SchemaTable(
                "loginspectionevents",
                new SchemaColumn<?>[] {LOGINSPECTIONEVENTID_COLUMN,
                        LOGDATE_COLUMN,
                        HOSTID_COLUMN,
                        LOGINSPECTIONRULEID_COLUMN,
                        OSSEC_RULEID_COLUMN,
                        OSSEC_LEVEL_COLUMN,
                        OSSEC_GROUPS_COLUMN,
                        OSSEC_HOSTNAME_COLUMN,
                        OSSEC_PROGRAMNAME_COLUMN,
                        OSSEC_LOG_COLUMN,
                        OSSEC_LOCATION_COLUMN,
                        OSSEC_SOURCEIP_COLUMN,
                        OSSEC_SOURCEPORT_COLUMN,
                        OSSEC_DESTINATIONIP_COLUMN,
                        OSSEC_DESTINATIONPORT_COLUMN,
                        OSSEC_PROTOCOL_COLUMN,
                        OSSEC_ACTION_COLUMN,
                        OSSEC_SOURCEUSER_COLUMN,
                        OSSEC_DESTINATIONUSER_COLUMN,
                        OSSEC_ID_COLUMN,
                        OSSEC_STATUS_COLUMN,
                        OSSEC_COMMAND_COLUMN,
                        OSSEC_URL_COLUMN,
                        OSSEC_DATA_COLUMN,
                        OSSEC_SYSTEMNAME_COLUMN,
                        OSSEC_FULLLOG_COLUMN,
                        RANK_COLUMN,
                        HOSTASSETVALUE_COLUMN,
                        OSSEC_DESCRIPTION_COLUMN,

                        TAGSETID_COLUMN,
                        ORIGIN_COLUMN,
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
                        UNIQUEID_COLUMN
                },
                new SchemaIndex[] {
                        new SchemaIndex(INDEX_HOSTID, false,
                                new SchemaIndex.Column[]{
                                        new SchemaIndex.Column("HostID", true)
                                }),
                        new SchemaIndex(INDEX_LOGINSPECTIONRULEID, false,
                                new SchemaIndex.Column[]{
                                        new SchemaIndex.Column("LogInspectionRuleID", true)
                                }),
                        new SchemaIndex(INDEX_LOGDATE, false,
                                new SchemaIndex.Column[]{
                                        new SchemaIndex.Column("LogDate", true)
                                }, true)
                }).withPartition(LOGDATE_COLUMN)
                .withLinkedPartitions(LogInspectionEventHistory.getSchemaTableStatic());
    }

    /**
     * Every instance returns the one static table from getSchemaTableStatic, so the definition is
     * shared by all events, not built per object.
     */
    @Override
    public SchemaTable getSchemaTable() {
        return getSchemaTableStatic();
    }

    /**
     * The method is synchronized on the class and takes the lock on every call. This makes the
     * check-and-build step atomic: only the first caller builds, and every later caller gets the
     * same object.
     */
    public static synchronized SchemaTable getSchemaTableStatic() {
        // schemaTable is assigned only after the whole builder chain in initSchemaTable returns.
        // If the build throws, the field stays null and the next call attempts the build again.
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

}
