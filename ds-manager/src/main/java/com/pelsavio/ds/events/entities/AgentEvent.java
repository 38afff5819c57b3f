/*
 * Represents one agent event row in the "agentevents" table, keeping each property in the
 * inherited store through getProperty/setProperty, keyed by a static SchemaColumn, with Jackson
 * annotations giving the JSON names. The table schema is built once, lazily, by
 * getSchemaTableStatic, and every instance shares it through getSchemaTable. DescriptionToFormat
 * is read and written through the Debug column. The Time column holds the log date, is the
 * partition key of the table and is the column named by @TimeLimited.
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
 * The "Time" string here, the TIME_COLUMN name and the "Time" index column in initSchemaTable
 * refer to the same column by text, so renaming it means changing all three.
 */
@TimeLimited(timeColumn = "Time")
public class AgentEvent extends PersistentEvent {
    /**
     * Index names passed to SchemaIndex in initSchemaTable.
     */
    public static final String INDEX_TIME = "agentevents_time";
    public static final String INDEX_SYSTEMEVENTID = "agentevents_systemeventid";

    /**
     * Schema information for this table
     */
    private static SchemaTable schemaTable;

    /**
     * Exposed to JSON as EventID through getAgentEventID/setAgentEventID.
     */
    public static final SchemaColumn<Long> AGENTEVENTID_COLUMN = new SchemaColumn<Long>(
            "AgentEventID", Types.BIGINT, PersistentObject.long0, false, 0, 0,
            0, true, true, false);
    public static final SchemaColumn<Integer> HOSTID_COLUMN = new SchemaColumn<Integer>(
            "HostID", Types.INTEGER, PersistentObject.integer0, false);
    public static final SchemaColumn<Date> TIME_COLUMN = new SchemaColumn<Date>(
            "Time", Types.TIMESTAMP, PersistentObject.defaultDate, false);
    public static final SchemaColumn<Integer> NUMBER_COLUMN = new SchemaColumn<Integer>(
            "Number", Types.INTEGER, PersistentObject.integer0, false);
    /**
     * Private, and no method in this class writes it: getDescriptionToFormat reads it only as the
     * fallback when Debug is null or empty.
     */
    private static final SchemaColumn<String> DESCRIPTIONTOFORMAT_COLUMN = new SchemaColumn<String>(
            "DescriptionToFormat", Types.VARCHAR, "", false, -1);
    public static final SchemaColumn<String> DEBUG_COLUMN = new SchemaColumn<String>(
            "Debug", Types.LONGVARCHAR, "", false);
    public static final SchemaColumn<Long> SYSTEMEVENTID_COLUMN = new SchemaColumn<>("SystemEventID", Types.BIGINT, null, true);
    /**
     * Not nullable, with a default of 1; getRepeatCount unboxes the stored value to a primitive
     * int.
     */
    public static final SchemaColumn<Integer> REPEATCOUNT_COLUMN =  new SchemaColumn<>("RepeatCount", Types.INTEGER, 1, false);
    public static final SchemaColumn<Date> ENDTIME_COLUMN =  new SchemaColumn<>("EndTime", Types.TIMESTAMP, null, true);

    @JsonProperty("EventID")
    public Long getAgentEventID() {
        return getProperty(AGENTEVENTID_COLUMN);
    }

    @JsonProperty("EventID")
    public void setAgentEventID(Long id) {
        setProperty(AGENTEVENTID_COLUMN, id);
    }

    /**
     * Log date and the time column share TIME_COLUMN, so setting the log date also moves the row's
     * partition and time-limit value.
     */
    @Override
    public Date getLogDate(){
        return getProperty(TIME_COLUMN);
    }
    @Override
    public void setLogDate(Date date){
        setProperty(TIME_COLUMN, date);
    }

    @JsonProperty("Number")
    public Integer getNumber() {
        return getProperty(NUMBER_COLUMN);
    }

    @JsonProperty("Number")
    public void setNumber(Integer number) {
        setProperty(NUMBER_COLUMN, number);
    }
    @JsonProperty("SystemEventID")
    public Long getSystemEventID(){
        return getProperty(SYSTEMEVENTID_COLUMN);
    }
    @JsonProperty("SystemEventID")
    public void setSystemEventID(Long systemEventId){
        setProperty(SYSTEMEVENTID_COLUMN, systemEventId);
    }

    /**
     * Debug takes priority when it is non-empty: with Debug "x" this returns "x"; with Debug null
     * or "" it returns the DescriptionToFormat column's value instead.
     */
    @JsonProperty("DescriptionToFormat")
    public String getDescriptionToFormat() {
        if (getDebug() != null && getDebug().length() > 0) {
            return getDebug();
        }
        return getProperty(DESCRIPTIONTOFORMAT_COLUMN);
    }

    /**
     * Writes Debug, not the DescriptionToFormat column, so a later getDescriptionToFormat returns
     * this value unless it is null or empty, in which case it falls back to the stored column.
     */
    @JsonProperty("DescriptionToFormat")
    public void setDescriptionToFormat(String description) {
        setDebug(description);
    }

    @JsonProperty("Debug")
    private String getDebug() {
        return getProperty(DEBUG_COLUMN);
    }

    @JsonProperty("Debug")
    private void setDebug(String debug) {
        setProperty(DEBUG_COLUMN, debug);
    }

    @JsonProperty("RepeatCount")
    public int getRepeatCount() {
        return getProperty(REPEATCOUNT_COLUMN);
    }

    @JsonProperty("RepeatCount")
    public void setRepeatCount(int repeatCount) {
        setProperty(REPEATCOUNT_COLUMN, repeatCount);
    }

    @JsonProperty("EndTime")
    public Date getEndTime() {
        return getProperty(ENDTIME_COLUMN);
    }

    @JsonProperty("EndTime")
    public void setEndTime(Date endTime) {
        setProperty(ENDTIME_COLUMN, endTime);
    }

    /**
     * Always null, and setUniqueID discards its argument; unlike AppControlEvent, this table's
     * schema has no UniqueID column.
     */
    @Override
    @JsonProperty("UniqueID")
    public String getUniqueID(){
        return null;
    };

    @Override
    @JsonProperty("UniqueID")
    public void setUniqueID(String id){
        // agent events do not carry a unique ID
    }

    /**
     * Column order is the order of the array; both indexes name their column by string, which must
     * match the SchemaColumn names, and the table is partitioned on TIME_COLUMN.
     */
    private static void initSchemaTable() {
        schemaTable = new SchemaTable(
                "agentevents",
                new SchemaColumn[] {AGENTEVENTID_COLUMN, HOSTID_COLUMN,
                        TIME_COLUMN, NUMBER_COLUMN,
                        DESCRIPTIONTOFORMAT_COLUMN, DEBUG_COLUMN, SYSTEMEVENTID_COLUMN, REPEATCOUNT_COLUMN, ENDTIME_COLUMN },
                new SchemaIndex[] {
                        new SchemaIndex(INDEX_TIME, false, new SchemaIndex.Column[] {new SchemaIndex.Column("Time", true)}),
                        new SchemaIndex(INDEX_SYSTEMEVENTID, false, new SchemaIndex.Column[] {new SchemaIndex.Column("SystemEventID", true)}) })
                .withPartition(TIME_COLUMN);
    }

    /**
     * No-op; this class keeps no instance fields outside its column properties.
     */
    public void reinitialize() {
    }

    @Override
    public SchemaTable getSchemaTable() {
        return getSchemaTableStatic();
    }

    /**
     * Synchronized on the class so that concurrent first calls build the schema only once; every
     * read of the static field goes through this method.
     */
    public static synchronized SchemaTable getSchemaTableStatic() {
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }
}
