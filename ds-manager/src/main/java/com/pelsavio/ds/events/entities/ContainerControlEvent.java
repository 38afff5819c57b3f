/*
 * Defines the persisted record for one container control event, as a set of static column
 * constants and accessors keyed by them. Each getter and setter passes its column constant to the
 * inherited getProperty or setProperty, and its JsonProperty key equals that column's name. A
 * lazily built static SchemaTable lists which columns and indexes make up the table, and every
 * instance returns that one shared definition. The UniqueID accessors are overridden to do
 * nothing, because the column list has no such column.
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
 * Entity for one container control event, stored in the containercontrolevents table. TimeLimited
 * names its time column by string, so "LogDate" here must stay equal to the name given in
 * LOGDATE_COLUMN.
 */
@SuppressWarnings("unchecked")
@TimeLimited(timeColumn = "LogDate")
public class ContainerControlEvent extends PersistentEvent {
    /**
     * Stays null until the first call to getSchemaTableStatic. In the shown code it is written
     * only by initSchemaTable, which runs inside that synchronized method, so reads and the single
     * write happen under the class lock.
     */
    private static SchemaTable schemaTable;
    /**
     * Length limit for RepositoryTag: 384 characters, wider than the 254 used by every other text
     * column in this table.
     */
    private static final int MAX_REPOSITORYTAG_LENGTH = 384;

    /**
     * Only this column uses the ten-argument constructor. Its default is PersistentObject.long0
     * rather than null, and its type parameter is Long, which matches the type of
     * getContainerControlEventID and setContainerControlEventID.
     */
    public static final SchemaColumn<Long> CONTAINERCONTROLEVENTID_COLUMN =
            new SchemaColumn(
                    "ContainerControlEventID",
                    Types.BIGINT,
                    PersistentObject.long0,
                    false,
                    0,
                    0,
                    0,
                    true,
                    true,
                    true);
    /**
     * LogDate has no accessor in this class. It is named by the TimeLimited annotation, by the
     * LogDate index and by the partition set in initSchemaTable, so changing this constant touches
     * all three places.
     */
    public static final SchemaColumn<Date> LOGDATE_COLUMN =
            new SchemaColumn("LogDate", Types.TIMESTAMP, PersistentObject.defaultDate, false);
    /**
     * HostID has no accessor in this class either. Unlike HostGroupID and the other Host*
     * integers, it passes false and a PersistentObject.integer0 default instead of true and null.
     */
    public static final SchemaColumn<Integer> HOSTID_COLUMN =
            new SchemaColumn("HostID", Types.INTEGER, PersistentObject.integer0, false);
    /**
     * ActionTaken and BlockReason are stored as raw integers. No mapping of their values to
     * meanings is made in this class.
     */
    public static final SchemaColumn<Integer> ACTIONTAKEN_COLUMN =
            new SchemaColumn("ActionTaken", Types.INTEGER, PersistentObject.integer0, false);
    public static final SchemaColumn<Integer> BLOCKREASON_COLUMN =
            new SchemaColumn("BlockReason", Types.INTEGER, PersistentObject.integer0, false);
    /**
     * RepositoryTag, ImageDigest and DockerAction are not nullable and default to the empty
     * string. The Host* text columns below are nullable and default to null instead.
     */
    public static final SchemaColumn<String> REPOSITORYTAG_COLUMN =
            new SchemaColumn("RepositoryTag", Types.VARCHAR, "", false, MAX_REPOSITORYTAG_LENGTH,
                    new SchemaColumn.TrimOption(false));
    /**
     * ImageDigest and DockerAction keep the 254 limit, so only RepositoryTag gets the wider 384.
     */
    public static final SchemaColumn<String> IMAGEDIGEST_COLUMN =
            new SchemaColumn("ImageDigest", Types.VARCHAR, "", false, 254,
                    new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> DOCKERACTION_COLUMN =
            new SchemaColumn("DockerAction", Types.VARCHAR, "", false, 254,
                    new SchemaColumn.TrimOption(false));
    /**
     * The Host* columns have no getters or setters in this class, so code reaches them through
     * these column constants.
     */
    public static final SchemaColumn<String> HOSTNAME_COLUMN =
            new SchemaColumn("HostName", Types.VARCHAR, null, true, 254,
                    new SchemaColumn.TrimOption(false));
    /**
     * The Host* integer columns are declared with a null default and the true flag, so a null from
     * their properties is an expected value rather than a missing default.
     */
    public static final SchemaColumn<Integer> HOSTGROUPID_COLUMN =
            new SchemaColumn("HostGroupID", Types.INTEGER, null, true);
    public static final SchemaColumn<String> HOSTGROUPNAME_COLUMN =
            new SchemaColumn("HostGroupName", Types.VARCHAR, null, true, 254,
                    new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<Integer> HOSTSECURITYPOLICYID_COLUMN =
            new SchemaColumn("HostSecurityPolicyID", Types.INTEGER, null, true);
    public static final SchemaColumn<String> HOSTSECURITYPOLICYNAME_COLUMN =
            new SchemaColumn("HostSecurityPolicyName", Types.VARCHAR, null, true,
                    254, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTINSTANCEID_COLUMN =
            new SchemaColumn("HostInstanceID", Types.VARCHAR, null, true, 254,
                    new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTCLOUDTYPE_COLUMN =
            new SchemaColumn("HostCloudType", Types.VARCHAR, null, true, 254,
                    new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTCLOUDREGION_COLUMN =
            new SchemaColumn("HostCloudRegion", Types.VARCHAR, null, true, 254,
                    new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTOWNERID_COLUMN =
            new SchemaColumn("HostOwnerID", Types.VARCHAR, null, true, 254,
                    new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTVCUUID_COLUMN =
            new SchemaColumn("HostVCUUID", Types.VARCHAR, null, true, 254,
                    new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTAGENTVERSION_COLUMN =
            new SchemaColumn("HostAgentVersion", Types.VARCHAR, null, true, 254,
                    new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTOS_COLUMN =
            new SchemaColumn("HostOS", Types.VARCHAR, null, true, 254,
                    new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> HOSTAGENTGUID_COLUMN =
            new SchemaColumn("HostAgentGUID", Types.VARCHAR, null, true, 254,
                    new SchemaColumn.TrimOption(false));
    
    /**
     * Each index below names its column by a literal string, so renaming HostID or LogDate also
     * means changing the matching SchemaIndex.Column.
     */
    public static final String INDEX_HOSTID = "containercontrolevent_hostid";
    /**
     * Both index names are public constants, so other code can refer to an index without repeating
     * its string.
     */
    public static final String INDEX_LOGDATE = "containercontrolevent_logdate";

    /**
     * The JSON key is the same as the database column name, so a serialized event uses the table's
     * own column names.
     */
    @JsonProperty("ContainerControlEventID")
    public Long getContainerControlEventID() {
        // The value is whatever the inherited property store holds under this constant. The
        // SchemaColumn type parameter ties the result to Long, which is why the unchecked warnings
        // are suppressed.
        return this.getProperty(CONTAINERCONTROLEVENTID_COLUMN);
    }

    @JsonProperty("ContainerControlEventID")
    public void setContainerControlEventID(Long id) {
        // The value is stored under the column constant. No checking is done here, so any limits
        // come from SchemaColumn and the layers above it.
        this.setProperty(CONTAINERCONTROLEVENTID_COLUMN, id);
    }

    /**
     * ActionTaken and BlockReason bind to JSON keys that equal their column names, just as the
     * identifier does.
     */
    @JsonProperty("ActionTaken")
    public Integer getActionTaken() {
        return this.getProperty(ACTIONTAKEN_COLUMN);
    }
    
    @JsonProperty("ActionTaken")
    public void setActionTaken(Integer i) {
        this.setProperty(ACTIONTAKEN_COLUMN, i);
    }

    @JsonProperty("BlockReason")
    public Integer getBlockReason() {
        return this.getProperty(BLOCKREASON_COLUMN);
    }
    
    @JsonProperty("BlockReason")
    public void setBlockReason(Integer i) {
        this.setProperty(BLOCKREASON_COLUMN, i);
    }

    @JsonProperty("ImageDigest")
    public String getImageDigest() {
        return this.getProperty(IMAGEDIGEST_COLUMN);
    }
    
    @JsonProperty("ImageDigest")
    public void setImageDigest(String s) {
        this.setProperty(IMAGEDIGEST_COLUMN, s);
    }

    @JsonProperty("DockerAction")
    public String getDockerAction() {
        return this.getProperty(DOCKERACTION_COLUMN);
    }
    
    @JsonProperty("DockerAction")
    public void setDockerAction(String s) {
        this.setProperty(DOCKERACTION_COLUMN, s);
    }

    /**
     * Values for this property may be up to 384 characters, as set by MAX_REPOSITORYTAG_LENGTH.
     * For example, a 300-character tag fits here but would exceed the 254 limit of ImageDigest.
     */
    @JsonProperty("RepositoryTag")
    public String getRepositoryTag() {
        return this.getProperty(REPOSITORYTAG_COLUMN);
    }
    
    @JsonProperty("RepositoryTag")
    public void setRepositoryTag(String s) {
        this.setProperty(REPOSITORYTAG_COLUMN, s);
    }
 
    /**
     * This table has no UniqueID column, so the getter always returns null and the setter discards
     * its argument.
     */
    @Override
    @JsonProperty("UniqueID")
    public String getUniqueID() {
        // Because nothing is read from a column, setting UniqueID and then reading it back still
        // yields null.
        return null;
    }
    
    @Override
    @JsonProperty("UniqueID")
    public void setUniqueID(String id) {
    }

    /**
     * The body is empty, so calling this leaves every stored property as it was.
     */
    public void reinitialize() {
    }

    /**
     * The column array decides which declared constants belong to the table; a constant left out
     * of it is not stored. LogDate is both indexed and used as the partition column.
     */
    private static void initSchemaTable() {
        // The finished definition is whatever withPartition returns, so the partition setting is
        // part of the object that is cached. Both indexes pass false, and only the LogDate index
        // passes the extra trailing true, whose meaning is set by SchemaIndex. Indexes refer to
        // columns by literal name, not by the constants.
        schemaTable =
                (new SchemaTable(
                        "containercontrolevents",
                        new SchemaColumn[]{
                            CONTAINERCONTROLEVENTID_COLUMN,
                            LOGDATE_COLUMN,
                            HOSTID_COLUMN,
                            ACTIONTAKEN_COLUMN,
                            BLOCKREASON_COLUMN,
                            IMAGEDIGEST_COLUMN,
                            DOCKERACTION_COLUMN,
                            REPOSITORYTAG_COLUMN,
                            HOSTNAME_COLUMN,
                            HOSTGROUPID_COLUMN,
                            HOSTGROUPNAME_COLUMN,
                            HOSTSECURITYPOLICYID_COLUMN,
                            HOSTSECURITYPOLICYNAME_COLUMN,
                            HOSTINSTANCEID_COLUMN,
                            HOSTCLOUDTYPE_COLUMN,
                            HOSTCLOUDREGION_COLUMN,
                            HOSTOWNERID_COLUMN,
                            HOSTVCUUID_COLUMN,
                            HOSTAGENTVERSION_COLUMN,
                            HOSTOS_COLUMN,
                            HOSTAGENTGUID_COLUMN
                        },
                        new SchemaIndex[]{
                            new SchemaIndex(
                                    INDEX_HOSTID,
                                    false,
                                    new SchemaIndex.Column[]{new SchemaIndex.Column("HostID", true)}),
                            new SchemaIndex(
                                    INDEX_LOGDATE,
                                    false,
                                    new SchemaIndex.Column[]{new SchemaIndex.Column("LogDate", true)}, true)
                    })).withPartition(LOGDATE_COLUMN);
    }

    /**
     * Every instance shares the one static table definition.
     */
    @Override
    public SchemaTable getSchemaTable() {
        // Delegating to the static method means instance callers and static callers receive the
        // same SchemaTable object.
        return getSchemaTableStatic();
    }

    /**
     * Builds the definition on the first call and returns that same object on every later call.
     */
    public static synchronized SchemaTable getSchemaTableStatic() {
        // The null check runs inside the synchronized method. If two threads make the first call
        // together, the second one waits and then sees the built table, so initSchemaTable runs
        // only once.
        if (schemaTable == null) {
            initSchemaTable();
        }
        // Each call after the first returns the cached object without rebuilding it, so changes
        // made to that object are seen by every caller.
        return schemaTable;
    }
}
