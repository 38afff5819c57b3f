/*
 * Defines the persisted web reputation event. Static SchemaColumn constants describe each column
 * of the webreputationevents table. The typed getters and setters read and write values through
 * the inherited getProperty and setProperty calls, keyed by those constants, and carry JSON names.
 * getSchemaTable hands every instance the one SchemaTable built lazily by getSchemaTableStatic.
 * Building that table also fetches WebReputationEventHistory's table, so the history partitions
 * can be linked to this one.
 */
package com.pelsavio.ds.events.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.annotations.TimeLimited;
import com.pelsavio.ds.events.entities.history.WebReputationEventHistory;

import java.util.Date;

/**
 * Entity for one web reputation event, stored in the webreputationevents table. TimeLimited refers to "LogDate" by
 * string, so that name must match LOGDATE_COLUMN.
 */
@TimeLimited(timeColumn = "LogDate")
public class WebReputationEvent extends PersistentEvent {
    /**
     * Stays null until the first getSchemaTableStatic call. It is assigned only by
     * initSchemaTable, which runs from that synchronized method.
     */
    private static SchemaTable schemaTable;

    /**
     * Primary identifier column, listed first in the table. It is the only column built with the
     * extra three numeric and three boolean arguments, and it reaches JSON as EventID through the
     * accessors below.
     */
    public static final SchemaColumn<Long> WEBREPUTATIONEVENTID_COLUMN = new SchemaColumn<Long>("WebReputationEventID", Types.BIGINT, PersistentObject.long0, false, 0, 0, 0, true, true, true);
    /**
     * The partition setup passes this constant object, but the LogDate index names the column by
     * the plain string "LogDate". Renaming it therefore means updating that index and the
     * TimeLimited annotation as well.
     */
    public static final SchemaColumn<Date> LOGDATE_COLUMN = new SchemaColumn<Date>("LogDate", Types.TIMESTAMP, PersistentObject.defaultDate, false);
    public static final SchemaColumn<Integer> HOSTID_COLUMN = new SchemaColumn<Integer>("HostID", Types.INTEGER, PersistentObject.integer0, false);
    /**
     * Not nullable and defaults to the empty string, with up to 2000 characters. The URL index
     * refers to this column by the name "URL".
     */
    public static final SchemaColumn<String> URL_COLUMN = new SchemaColumn<String>("URL", Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(false));
    /**
     * Risk and RiskLevel are separate non-null integer columns, both defaulting to zero. Each has
     * its own accessor pair.
     */
    public static final SchemaColumn<Integer> RISK_COLUMN = new SchemaColumn<Integer>("Risk", Types.INTEGER, PersistentObject.integer0, false);
    public static final SchemaColumn<Integer> RISKLEVEL_COLUMN = new SchemaColumn<Integer>("RiskLevel", Types.INTEGER, PersistentObject.integer0, false);
    public static final SchemaColumn<Boolean> DETECTONLY_COLUMN = new SchemaColumn<Boolean>("DetectOnly", Types.BOOLEAN, Boolean.FALSE, false);
    public static final SchemaColumn<Integer> DETECTIONCATEGORY_COLUMN = new SchemaColumn<Integer>("DetectionCategory", Types.INTEGER, PersistentObject.integer0, false);
    /**
     * Nullable with no default, up to 45 characters, so getTargetIP can return null.
     */
    public static final SchemaColumn<String> TARGETIP_COLUMN = new SchemaColumn<String>("TargetIP", Types.VARCHAR, null, true, 45, new SchemaColumn.TrimOption(false));
    /**
     * TagSetID, Tags and TagHistories are nullable columns with no typed accessors in this class.
     * They are included in the table definition only.
     */
    public static final SchemaColumn<Integer> TAGSETID_COLUMN = new SchemaColumn<Integer>("TagSetID", Types.INTEGER, null, true);
    public static final SchemaColumn<String> TAGS_COLUMN = new SchemaColumn<String>("Tags", Types.VARCHAR, null, true, 2000, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> TAGHISTORIES_COLUMN = new SchemaColumn<String>("TagHistories", Types.VARCHAR, null, true, 2000, new SchemaColumn.TrimOption(false));
    /**
     * The only text column built without a TrimOption. It is nullable, up to 32 characters, and
     * marked unique with the UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN type.
     */
    public static final SchemaColumn<String> UNIQUEID_COLUMN = new SchemaColumn<String>("UniqueID", Types.VARCHAR, null, true, 32).uniqueKey(SchemaColumn.UniqueType.UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN);
    public static final SchemaColumn<Integer> ORIGIN_COLUMN = new SchemaColumn<Integer>("Origin", Types.INTEGER, PersistentObject.integer0, false);
    /**
     * SMALLINT maps to Short here. The column is nullable with no default, so unlike Risk or Rank
     * the getter may return null.
     */
    public static final SchemaColumn<Short> HOSTASSETVALUE_COLUMN = new SchemaColumn<Short>("HostAssetValue", Types.SMALLINT, null, true);
    public static final SchemaColumn<Integer> RANK_COLUMN = new SchemaColumn<Integer>("Rank", Types.INTEGER, PersistentObject.integer0, false);
    /**
     * Host description columns, copied from the computer when the event is stored and reached
     * through the generic property calls.
     */
    public static final SchemaColumn<Integer> HOSTGROUPID_COLUMN = new SchemaColumn<Integer>("HostGroupID", Types.INTEGER, null, true);
    public static final SchemaColumn<Integer> HOSTSECURITYPOLICYID_COLUMN = new SchemaColumn<Integer>("HostSecurityPolicyID", Types.INTEGER, null, true);
    /**
     * Each host text column below is nullable with a 254 character limit, and none has a typed
     * accessor here.
     */
    public static final SchemaColumn<String> HOSTNAME_COLUMN = new SchemaColumn<String>("HostName", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTGROUPNAME_COLUMN = new SchemaColumn<String>("HostGroupName", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTSECURITYPOLICYNAME_COLUMN = new SchemaColumn<String>("HostSecurityPolicyName", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTINSTANCEID_COLUMN = new SchemaColumn<String>("HostInstanceID", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTCLOUDTYPE_COLUMN = new SchemaColumn<String>("HostCloudType", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTCLOUDREGION_COLUMN = new SchemaColumn<String>("HostCloudRegion", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTOWNERID_COLUMN = new SchemaColumn<String>("HostOwnerID", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTVCUUID_COLUMN = new SchemaColumn<String>("HostVCUUID", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTAGENTVERSION_COLUMN = new SchemaColumn<String>("HostAgentVersion", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTOS_COLUMN = new SchemaColumn<String>("HostOS", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTAGENTGUID_COLUMN = new SchemaColumn<String>("HostAgentGUID", Types.VARCHAR, null, true, 254, new SchemaColumn.TrimOption(false));
    /**
     * These names are given to the indexes in initSchemaTable. Each index names its column by
     * string, so the index and the column name must change together.
     */
    public static final String INDEX_HOSTID = "webreputationevent_hostid";
    public static final String INDEX_LOGDATE = "webreputationevent_logdate";
    public static final String INDEX_URL = "webreputationevent_url";

    /**
     * JSON exposes the ID as "EventID", not as the column name WebReputationEventID.
     */
    @JsonProperty("EventID")
    public Long getWebReputationEventID() {
        // The generic getProperty is typed by the column constant, so the BIGINT value comes back
        // as a Long without a cast.
        return this.getProperty(WEBREPUTATIONEVENTID_COLUMN);
    }

    /**
     * The setter repeats the "EventID" name so that reading JSON fills the same column the getter
     * writes out.
     */
    @JsonProperty("EventID")
    public void setWebReputationEventID(Long id) {
        this.setProperty(WEBREPUTATIONEVENTID_COLUMN, id);
    }

    @JsonProperty("URL")
    public String getURL() {
        return this.getProperty(URL_COLUMN);
    }

    @JsonProperty("URL")
    public void setURL(String value) {
        this.setProperty(URL_COLUMN, value);
    }

    @JsonProperty("Risk")
    public Integer getRisk() {
        return this.getProperty(RISK_COLUMN);
    }

    @JsonProperty("Risk")
    public void setRisk(Integer value) {
        this.setProperty(RISK_COLUMN, value);
    }

    @JsonProperty("RiskLevel")
    public Integer getRiskLevel() {
        return this.getProperty(RISKLEVEL_COLUMN);
    }

    @JsonProperty("RiskLevel")
    public void setRiskLevel(Integer value) {
        this.setProperty(RISKLEVEL_COLUMN, value);
    }

    @JsonProperty("DetectOnly")
    public Boolean getDetectOnly() {
        return this.getProperty(DETECTONLY_COLUMN);
    }

    @JsonProperty("DetectOnly")
    public void setDetectOnly(Boolean value) {
        this.setProperty(DETECTONLY_COLUMN, value);
    }

    /**
     * DetectionCategory and Origin are plain non-null integers defaulting to zero, stored as given
     * with no checks here.
     */
    @JsonProperty("DetectionCategory")
    public Integer getDetectionCategory() {
        return this.getProperty(DETECTIONCATEGORY_COLUMN);
    }

    @JsonProperty("DetectionCategory")
    public void setDetectionCategory(Integer value) {
        this.setProperty(DETECTIONCATEGORY_COLUMN, value);
    }

    @JsonProperty("TargetIP")
    public String getTargetIP() {
        return this.getProperty(TARGETIP_COLUMN);
    }

    @JsonProperty("TargetIP")
    public void setTargetIP(String value) {
        this.setProperty(TARGETIP_COLUMN, value);
    }

    @JsonProperty("Origin")
    public Integer getOrigin() {
        return this.getProperty(ORIGIN_COLUMN);
    }

    @JsonProperty("Origin")
    public void setOrigin(Integer value) {
        this.setProperty(ORIGIN_COLUMN, value);
    }

    @JsonProperty("HostAssetValue")
    public Short getHostAssetValue() {
        return this.getProperty(HOSTASSETVALUE_COLUMN);
    }

    @JsonProperty("HostAssetValue")
    public void setHostAssetValue(Short value) {
        this.setProperty(HOSTASSETVALUE_COLUMN, value);
    }

    @JsonProperty("Rank")
    public Integer getRank() {
        return this.getProperty(RANK_COLUMN);
    }

    @JsonProperty("Rank")
    public void setRank(Integer value) {
        this.setProperty(RANK_COLUMN, value);
    }

    /**
     * Left empty. This class declares no instance fields, and all per-event data lives in the
     * column properties.
     */
    public void reinitialize() {
    }

    /**
     * Tags is listed before TagSetID, unlike their declaration order. Of the three indexes, only
     * the LogDate one passes the extra boolean argument. This method runs inside the synchronized
     * getSchemaTableStatic, so the call to WebReputationEventHistory.getSchemaTableStatic is made
     * while this class's lock is held.
     */
    private static void initSchemaTable() {
        // Partitioned by LogDate, with the history table's partitions linked to it.
        schemaTable = new SchemaTable("webreputationevents",
                new SchemaColumn<?>[] { WEBREPUTATIONEVENTID_COLUMN,
                    LOGDATE_COLUMN,
                    HOSTID_COLUMN,
                    URL_COLUMN,
                    RISK_COLUMN,
                    RISKLEVEL_COLUMN,
                    DETECTONLY_COLUMN,
                    DETECTIONCATEGORY_COLUMN,
                    TARGETIP_COLUMN,
                    TAGS_COLUMN,
                    TAGSETID_COLUMN,
                    TAGHISTORIES_COLUMN,
                    UNIQUEID_COLUMN,
                    ORIGIN_COLUMN,
                    HOSTASSETVALUE_COLUMN,
                    RANK_COLUMN,
                    HOSTGROUPID_COLUMN,
                    HOSTSECURITYPOLICYID_COLUMN,
                    HOSTNAME_COLUMN,
                    HOSTGROUPNAME_COLUMN,
                    HOSTSECURITYPOLICYNAME_COLUMN,
                    HOSTINSTANCEID_COLUMN,
                    HOSTCLOUDTYPE_COLUMN,
                    HOSTCLOUDREGION_COLUMN,
                    HOSTOWNERID_COLUMN,
                    HOSTVCUUID_COLUMN,
                    HOSTAGENTVERSION_COLUMN,
                    HOSTOS_COLUMN,
                    HOSTAGENTGUID_COLUMN },
                new SchemaIndex[] {
                    new SchemaIndex(INDEX_HOSTID, false, new SchemaIndex.Column[] { new SchemaIndex.Column("HostID", true) }),
                    new SchemaIndex(INDEX_URL, false, new SchemaIndex.Column[] { new SchemaIndex.Column("URL", true) }),
                    new SchemaIndex(INDEX_LOGDATE, false, new SchemaIndex.Column[] { new SchemaIndex.Column("LogDate", true) }, true)
                }).withPartition(LOGDATE_COLUMN).withLinkedPartitions(WebReputationEventHistory.getSchemaTableStatic());
    }

    @Override
    public SchemaTable getSchemaTable() {
        // Delegating to the static accessor means every instance returns the same shared
        // definition rather than building its own.
        return getSchemaTableStatic();
    }

    /**
     * Builds the definition on the first call and returns that same object on every later call.
     */
    public static synchronized SchemaTable getSchemaTableStatic() {
        // The method is synchronized, so the null check and the build happen together under one
        // lock. Two threads arriving at once cannot both build the table; the second waits, then
        // finds the field set and skips the build.
        if (schemaTable == null) {
            initSchemaTable();
        }
        // Every caller, including getSchemaTable on each instance, receives this one object.
        return schemaTable;
    }
}
