/*
 * Maps one row of the "systemevents" table to an object: each column is a static SchemaColumn
 * constant, and each JSON-annotated getter and setter reads or writes the property keyed by that
 * constant. The table definition is built lazily once under the class lock. It is partitioned on
 * the Time column and linked to the SystemEventHistory table's partitions. Agent events arrive as
 * JSON strings and are kept as converted AgentEvent objects in an extra property. addToLogBatch
 * inserts the event first, and only after the insert call reports success are its agent events
 * stamped with its ID and appended to the caller's batch.
 */
package com.pelsavio.ds.events.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dranotix.persistence1.ITNConnection;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.annotations.TimeLimited;
import com.pelsavio.ds.events.db.EventStorageDB;
import com.pelsavio.ds.events.entities.history.SystemEventHistory;
import com.pelsavio.ds.events.peer.EventsPeer;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Time column named here is the same column the schema partitions on and indexes as
 * SYSTEMEVENT_TIME.
 */
@TimeLimited(timeColumn = "Time")
public class SystemEvent extends PersistentEvent {

    /**
     * The logger name is the class name plus an ".all" suffix, so tracing is switched on for that
     * name; addToLogBatch writes one trace line per event only when it is enabled.
     */
    private static Logger eventLogger = LoggerFactory.getLogger(
                            SystemEvent.class.getName() + ".all");

    /**
     * Shared mapper used only by setAgentEvents to parse each agent event string into a JSON tree.
     */
    private static final ObjectMapper jsonFactory = new ObjectMapper();

    /**
     * A column declared here becomes part of the table only if it is also listed in
     * initSchemaTable's column array.
     */
    public static final SchemaColumn<Long> SYSTEMEVENTID_COLUMN = new SchemaColumn("SystemEventID", Types.BIGINT, PersistentObject.long0, false, 0, 0, 0, true, true, true);
    public static final SchemaColumn<Integer> ADMINISTRATORID_COLUMN = new SchemaColumn("AdministratorID", Types.INTEGER, null, true);
    public static final SchemaColumn<String> TARGETTYPE_COLUMN = new SchemaColumn("TargetType", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<Long> TARGETID_COLUMN = new SchemaColumn("TargetID", Types.BIGINT, null, true);
    public static final SchemaColumn<String> TARGETNAME_COLUMN = new SchemaColumn("TargetName", Types.VARCHAR, "", false, 254, new SchemaColumn.TrimOption(true));
    public static final SchemaColumn<Date> TIME_COLUMN = new SchemaColumn("Time", Types.TIMESTAMP, PersistentObject.defaultDate, false);
    public static final SchemaColumn<Integer> NUMBER_COLUMN = new SchemaColumn("Number", Types.INTEGER, PersistentObject.integer0, false);
    public static final SchemaColumn<String> DESCRIPTIONRESOURCEKEY_COLUMN = new SchemaColumn("DescriptionResourceKey", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<String> DESCRIPTIONTOFORMAT_COLUMN = new SchemaColumn("DescriptionToFormat", Types.LONGVARCHAR, "", false);
    public static final SchemaColumn<String> DEBUG_COLUMN = new SchemaColumn("Debug", Types.LONGVARCHAR, "", false);
    /**
     * Private and never exposed through an accessor; it is read only by getObjectXMLIsPopulated.
     */
    private static final SchemaColumn<String> OBJECTXML_COLUMN = new SchemaColumn("OBJECTXML", Types.LONGVARCHAR, "", false);
    public static final SchemaColumn<String> AUDITXML_COLUMN = new SchemaColumn("AUDITXML", Types.CLOB, "", false);
    public static final SchemaColumn<Integer> MANAGERNODEID_COLUMN = new SchemaColumn("ManagerNodeID", Types.INTEGER, null, true);
    public static final SchemaColumn<String> AUDITXMLCOMPRESSED_COLUMN = new SchemaColumn("AUDITXMLCOMPRESSED", Types.CLOB, "", false);
    public static final SchemaColumn<Integer> TAGSETID_COLUMN = new SchemaColumn("TagSetID", Types.INTEGER, null, true);
    /**
     * Not nullable and declared with a default of -1; getOrigin returns a primitive int, so this
     * property must hold a value when it is read.
     */
    public static final SchemaColumn<Integer> ORIGIN_COLUMN = new SchemaColumn("Origin", Types.INTEGER, Integer.valueOf(-1), false);
    public static final SchemaColumn<String> DESCRIPTIONRESOURCENAMESPACE_COLUMN = new SchemaColumn("DescriptionResourceNamespace", Types.VARCHAR, "", false, 254);
    public static final SchemaColumn<String> MANAGERHOSTNAME_COLUMN = new SchemaColumn("ManagerHostName", Types.VARCHAR, null, true, 254);
    public static final SchemaColumn<Long> SYSTEMEVENTCACHEID_COL = new SchemaColumn("SystemEventCache2ID", Types.BIGINT, null, true);
    public static final SchemaColumn<Integer> TAGS_COLUMN = new SchemaColumn("Tags", Types.VARCHAR, null, true, 2000, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<Integer> TAGHISTORIES_COLUMN = new SchemaColumn("TagHistories", Types.VARCHAR, null, true, 2000, new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<Integer> REASONID_COLUMN = new SchemaColumn("ReasonID", Types.INTEGER, null, true);
    /**
     * Declared unique while excluding nulls, so many rows may leave UniqueID empty while each
     * non-null value may appear once.
     */
    public static final SchemaColumn<String> UNIQUEID_COLUMN = new SchemaColumn("UniqueID", Types.VARCHAR, null, true, 32).uniqueKey(SchemaColumn.UniqueType.UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN);

    /**
     * Property key, not a column: it holds the converted AgentEvent list and is not in the schema
     * table's column array.
     */
    private static final String AGENTEVENTS = "AgentEvents";

    /**
     * Index names used by initSchemaTable; each one covers a single column.
     */
    public static final String INDEX_NUMBER = "SYSTEMEVENT_NUMBER";
    public static final String INDEX_TARGETTYPE = "SYSTEMEVENT_TARGETTYPE";
    public static final String INDEX_TARGETID = "SYSTEMEVENT_TARGETID";
    public static final String INDEX_TIME = "SYSTEMEVENT_TIME";
    public static final String INDEX_CACHEID = "SYSTEMEVENT_SYSTEMEVENTCACHEID2";

    /**
     * Cached table definition, created on the first call to getSchemaTableStatic and reused
     * afterwards.
     */
    private static SchemaTable schemaTable;

    /**
     * The JSON name "EventID" differs from the column name "SystemEventID", so serialized events
     * carry the ID under EventID.
     */
    @JsonProperty("EventID")
    public Long getSystemEventID() {
        return this.getProperty(SYSTEMEVENTID_COLUMN);
    }

    @JsonProperty("EventID")
    public void setSystemEventID(Long systemEventID) {
        this.setProperty(SYSTEMEVENTID_COLUMN, systemEventID);
    }

    @JsonProperty("AdministratorID")
    public Integer getAdministratorID() {
        return this.getProperty(ADMINISTRATORID_COLUMN);
    }

    @JsonProperty("AdministratorID")
    public void setAdministratorID(Integer administratorID) {
        this.setProperty(ADMINISTRATORID_COLUMN, administratorID);
    }

    @JsonProperty("TargetType")
    public String getTargetType() {
        return this.getProperty(TARGETTYPE_COLUMN);
    }

    @JsonProperty("TargetType")
    public void setTargetType(String targetType) {
        this.setProperty(TARGETTYPE_COLUMN, targetType);
    }

    @JsonProperty("TargetID")
    public Long getTargetID() {
        return this.getProperty(TARGETID_COLUMN);
    }

    @JsonProperty("TargetID")
    public void setTargetID(Long targetID) {
        this.setProperty(TARGETID_COLUMN, targetID);
    }

    /**
     * The log date is stored in the Time column, which is also the partition and time-limit
     * column; it has no JSON name of its own here.
     */
    @Override
    public Date getLogDate() {
        return this.getProperty(TIME_COLUMN);
    }

    @Override
    public void setLogDate(Date logDate) {
        this.setProperty(TIME_COLUMN, logDate);
    }

    @JsonProperty("Number")
    public Integer getNumber() {
        return this.getProperty(NUMBER_COLUMN);
    }

    @JsonProperty("Number")
    public void setNumber(Integer number) {
        this.setProperty(NUMBER_COLUMN, number);
    }

    @JsonProperty("DescriptionResourceKey")
    public String getDescriptionResourceKey() {
        return this.getProperty(DESCRIPTIONRESOURCEKEY_COLUMN);
    }

    @JsonProperty("DescriptionResourceKey")
    public void setDescriptionResourceKey(String descriptionResourceKey) {
        this.setProperty(DESCRIPTIONRESOURCEKEY_COLUMN, descriptionResourceKey);
    }

    @JsonProperty("DescriptionResourceNamespace")
    public String getDescriptionResourceNamespace() {
        return this.getProperty(DESCRIPTIONRESOURCENAMESPACE_COLUMN);
    }

    @JsonProperty("DescriptionResourceNamespace")
    public void setDescriptionResourceNamespace(String descriptionResourceNamespace) {
        this.setProperty(DESCRIPTIONRESOURCENAMESPACE_COLUMN, descriptionResourceNamespace);
    }

    @JsonProperty("DescriptionToFormat")
    public String getDescriptionToFormat() {
        return this.getProperty(DESCRIPTIONTOFORMAT_COLUMN);
    }

    @JsonProperty("DescriptionToFormat")
    public void setDescriptionToFormat(String descriptionToFormat) {
        this.setProperty(DESCRIPTIONTOFORMAT_COLUMN, descriptionToFormat);
    }

    @JsonProperty("Debug")
    public String getDebug() {
        return this.getProperty(DEBUG_COLUMN);
    }

    @JsonProperty("Debug")
    public void setDebug(String debug) {
        this.setProperty(DEBUG_COLUMN, debug);
    }

    /**
     * The JSON name matches the database column name "SystemEventCache2ID", not the accessor name.
     */
    @JsonProperty("SystemEventCache2ID")
    public Long getSystemEventCacheID() {
        return this.getProperty(SYSTEMEVENTCACHEID_COL);
    }

    @JsonProperty("SystemEventCache2ID")
    public void setSystemEventCacheID(Long systemEventCacheID) {
        this.setProperty(SYSTEMEVENTCACHEID_COL, systemEventCacheID);
    }

    @JsonProperty("TargetName")
    public String getTargetName() {
        return this.getProperty(TARGETNAME_COLUMN);
    }

    @JsonProperty("TargetName")
    public void setTargetName(String targetName) {
        this.setProperty(TARGETNAME_COLUMN, targetName);
    }

    /**
     * Checks the compressed audit column first, then the plain audit column, then the object XML
     * column, and returns true on the first that is non-empty. Each value is expected to be
     * non-null; all three declare an empty string as their default.
     */
    public boolean getObjectXMLIsPopulated() {
        // if the compressed column has data then we're true
        if (getProperty(AUDITXMLCOMPRESSED_COLUMN).length() > 0) {
            return true;
        }
        // if the text column has data then we are true
        if (getProperty(AUDITXML_COLUMN).length() > 0) {
            return true;
        }
        // otherwise return whether the object XML column has data
        return (getProperty(OBJECTXML_COLUMN).length() > 0);
    }

    @JsonProperty("ManagerNodeID")
    public Integer getManagerNodeID() {
        return this.getProperty(MANAGERNODEID_COLUMN);
    }

    @JsonProperty("ManagerNodeID")
    public void setManagerNodeID(Integer id) {
        this.setProperty(MANAGERNODEID_COLUMN, id);
    }

    @JsonProperty("ManagerHostName")
    public String getManagerHostName() {
        return this.getProperty(MANAGERHOSTNAME_COLUMN);
    }

    @JsonProperty("ManagerHostName")
    public void setManagerHostName(String hostName) {
        this.setProperty(MANAGERHOSTNAME_COLUMN, hostName);
    }

    /**
     * The stored Integer is unboxed into an int, which relies on the column's non-null rule and
     * its -1 default.
     */
    @JsonProperty("Origin")
    public int getOrigin() {
        return this.getProperty(ORIGIN_COLUMN);
    }

    @JsonProperty("Origin")
    public void setOrigin(int location) {
        this.setProperty(ORIGIN_COLUMN, location);
    }

    /**
     * Returns the stored list itself when one is present, so changes to it carry through to
     * addToLogBatch. When nothing is stored it returns a new empty list that is not saved, so
     * adding to that list has no effect on the event.
     */
    @JsonProperty("AgentEventsJson")
    public List<AgentEvent> getAgentEvents() {
        if (this.containsProperty(AGENTEVENTS)) {
            List<AgentEvent> agentEvents = (List<AgentEvent>) this.getProperty(AGENTEVENTS);
            if (agentEvents != null) {
                return agentEvents;
            }
        }
        return new ArrayList<>();
    }

    /**
     * Parses each string into a JSON tree and hands it to EventStorageDB.deserialize. The property
     * is replaced only after every string converts: if one fails with IOException, the earlier
     * list stays. The argument must be non-null because the loop iterates over it.
     */
    @JsonProperty("AgentEventsJson")
    public void setAgentEvents(List<String> agentEvents) throws IOException {
        List<AgentEvent> agentEventsConverted = new ArrayList<>();

        for (String anAgentEventObjectString : agentEvents) {
            AgentEvent ae = EventStorageDB.deserialize(jsonFactory.readTree(anAgentEventObjectString), AgentEvent.class);
            agentEventsConverted.add(ae);
        }
        // Replaces any earlier list outright rather than appending to it.
        this.setProperty(AGENTEVENTS, agentEventsConverted);
    }

    @JsonProperty("AUDITXMLCOMPRESSED")
    public String getAuditXmlCompressed() {
        return this.getProperty(AUDITXMLCOMPRESSED_COLUMN);

    }

    @JsonProperty("AUDITXMLCOMPRESSED")
    public void setAuditXmlCompressed(String auditXmlCompressed) {
        this.setProperty(AUDITXMLCOMPRESSED_COLUMN, auditXmlCompressed);
    }

    @JsonProperty("AUDITXML")
    public String getAuditXml() {
        return this.getProperty(AUDITXML_COLUMN);
    }

    @JsonProperty("AUDITXML")
    public void setAuditXml(String auditXml) {
        this.setProperty(AUDITXML_COLUMN, auditXml);
    }

    @JsonProperty("ReasonID")
    public Integer getReasonID() {
        return this.getProperty(REASONID_COLUMN);
    }

    @JsonProperty("ReasonID")
    public void setReasonID(Integer reasonID) {
        this.setProperty(REASONID_COLUMN, reasonID);
    }

    /**
     * Left empty, so calling it changes no state on this event.
     */
    public void reinitialize() {
        // intentionally empty
    }

    @Override
    public SchemaTable getSchemaTable() {
        return getSchemaTableStatic();
    }

    /**
     * Synchronized on the class so that concurrent first calls build the table only once and every
     * caller sees the same instance.
     */
    public static synchronized SchemaTable getSchemaTableStatic() {
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    @SuppressWarnings("unchecked")
    private static void initSchemaTable() {
        // The column order here is the order of the table definition. Calling
        // SystemEventHistory.getSchemaTableStatic for the linked partitions also builds that table
        // if it does not exist yet.
        schemaTable = new SchemaTable("systemevents",
            new SchemaColumn[]{
                SYSTEMEVENTID_COLUMN,
                ADMINISTRATORID_COLUMN,
                TARGETTYPE_COLUMN,
                TARGETID_COLUMN,
                TARGETNAME_COLUMN,
                TIME_COLUMN,
                NUMBER_COLUMN,
                DESCRIPTIONRESOURCEKEY_COLUMN,
                DESCRIPTIONTOFORMAT_COLUMN,
                DEBUG_COLUMN,
                OBJECTXML_COLUMN,
                AUDITXML_COLUMN,
                MANAGERNODEID_COLUMN,
                AUDITXMLCOMPRESSED_COLUMN,
                TAGSETID_COLUMN,
                ORIGIN_COLUMN,
                DESCRIPTIONRESOURCENAMESPACE_COLUMN,
                MANAGERHOSTNAME_COLUMN,
                SYSTEMEVENTCACHEID_COL,
                TAGS_COLUMN,
                TAGHISTORIES_COLUMN,
                REASONID_COLUMN,
                UNIQUEID_COLUMN
            },
            new SchemaIndex[]{
                new SchemaIndex(INDEX_NUMBER, false, new SchemaIndex.Column[]{new SchemaIndex.Column("Number", true)}),
                new SchemaIndex(INDEX_TARGETTYPE, false, new SchemaIndex.Column[]{new SchemaIndex.Column("TargetType", true)}),
                new SchemaIndex(INDEX_TARGETID, false, new SchemaIndex.Column[]{new SchemaIndex.Column("TargetID", true)}),
                new SchemaIndex(INDEX_TIME, false, new SchemaIndex.Column[]{new SchemaIndex.Column("Time", true)}, true),
                new SchemaIndex(INDEX_CACHEID, false, new SchemaIndex.Column[]{new SchemaIndex.Column("SystemEventCache2ID", true)})
            }).withPartition(TIME_COLUMN).withLinkedPartitions(SystemEventHistory.getSchemaTableStatic());
    }

    /**
     * Runs in three steps: an optional trace line, the insert through EventsPeer, then on success
     * one recorded insert and the agent events added to logBatch. On an insert that reports
     * failure, nothing is recorded or added.
     */
    @Override
    public void addToLogBatch (List<TNPersistentObject> logBatch,
                               Consumer<Integer> insertCountRecorder,
                               Map<Integer,Long> intToLongMap,
                               ITNConnection connection) throws SQLException {
        // The list is fetched once, so the trace count and the batch step both see the same list.
        List<AgentEvent> listAgentEvents = getAgentEvents();

        // If trace logging is enabled, log some details about the event
        if (eventLogger.isTraceEnabled()) {
            // The whole message is built inside the try so that a failure while reading values for
            // the trace, such as from the tenant lookup, cannot stop the insert below.
            try {
                String descToFormat = getDescriptionToFormat();
                // Caps the format arguments in the trace: a 100-character value becomes its first
                // 40 characters plus "...", which is 43 characters. A null value is left as is and
                // prints as "null".
                if ((descToFormat != null) && (descToFormat.length() > 40)) {
                    descToFormat = descToFormat.substring(0, 40) + "...";
                }
                StringBuffer sb = new StringBuffer(256)
                    .append("SYSEVT TID=")
                    .append(connection.getTenantInfo().getID())
                    .append(",number=")
                    .append(getNumber())
                    .append(",targetType=")
                    .append(getTargetType())
                    .append(",targetID=")
                    .append(getTargetID())
                    .append(",adminID=")
                    .append(getAdministratorID())
                    .append(",agentEvtCnt=")
                    .append(listAgentEvents.size())
                    .append(",desc=")
                    .append(getDescriptionResourceNamespace())
                    .append(':')
                    .append(getDescriptionResourceKey())
                    .append(",fmtargs=\"")
                    .append(descToFormat)
                    .append('\"');
                eventLogger.trace(sb.toString());
            } catch (Exception ex) {
                // Ignore any exception logging trace stuff
            }
        }
        // When the insert handler returns false, the method returns before counting the event or
        // touching its agent events, so the batch is left unchanged.
        if (!EventsPeer.instance().doInsertWithDuplicateEventsHandler(this, connection)) {
            return;
        }

        // Record successful insertion of this new systemevent
        insertCountRecorder.accept(1);

        // If this system event got any agent events, they will get their system event
        // id set from the system event and then be added to the log batch
        if (!listAgentEvents.isEmpty()) {
            // Stamped after the insert, so each agent event takes the system event ID this object
            // holds once the insert has completed.
            listAgentEvents.stream().forEach(
                agentEvent -> agentEvent.setSystemEventID(getSystemEventID())
            );
            // The agent events are appended to the caller's batch list rather than written here.
            logBatch.addAll(listAgentEvents);
        }
    }
}
