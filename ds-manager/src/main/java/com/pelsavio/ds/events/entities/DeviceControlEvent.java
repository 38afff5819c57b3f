/*
 * Maps one device-control event to the "devicecontrolevents" table: each static SchemaColumn
 * constant describes a column, and each accessor reads or writes that column's value through the
 * getProperty and setProperty methods inherited from PersistentEvent. Jackson JsonProperty names
 * tie every getter and setter pair to a single JSON field. The table description is built once,
 * lazily, by the synchronized getSchemaTableStatic and is shared by all instances. It is
 * partitioned on LogDate and linked to the history entity's table, so building it also builds that
 * one.
 */
package com.pelsavio.ds.events.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.annotations.TimeLimited;
import com.pelsavio.ds.events.entities.history.DeviceControlEventHistory;

import java.util.Date;

/**
 * The column fields are built with the raw SchemaColumn type and assigned to generically typed
 * fields, which produces unchecked-conversion warnings; this annotation silences them for the
 * whole class.
 */
@SuppressWarnings("unchecked")
@TimeLimited(timeColumn = "LogDate")
public class DeviceControlEvent extends PersistentEvent {
    /**
     * Stays null until the first call to getSchemaTableStatic, then keeps the same object for the
     * life of the class; only initSchemaTable assigns it, and only under that method's lock.
     */
    private static SchemaTable schemaTable;

    /**
     * Uses the longer SchemaColumn constructor; the trailing numeric and boolean arguments are
     * interpreted by the library, so check SchemaColumn before changing any of them.
     */
    public static final SchemaColumn<Long> DEVICECONTROLEVENTID_COLUMN =
            new SchemaColumn(
                    "DeviceControlEventID",
                    Types.BIGINT,
                    PersistentObject.long0,
                    false,
                    0,
                    0,
                    0,
                    true,
                    true,
                    true);
    public static final SchemaColumn<Date> LOGDATE_COLUMN =
            new SchemaColumn("LogDate", Types.TIMESTAMP, PersistentObject.defaultDate, false);
    /**
     * The HostID index refers to this column by the literal "HostID", not by the constant, so the
     * two names must stay equal.
     */
    public static final SchemaColumn<Integer> HOSTID_COLUMN =
            new SchemaColumn("HostID", Types.INTEGER, PersistentObject.integer0, false);
    public static final SchemaColumn<String> PROCESSNAME_COLUMN =
            new SchemaColumn("ProcessName", Types.VARCHAR, null, true,
                    2000,
                    new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> FILENAME_COLUMN =
            new SchemaColumn("FileName", Types.VARCHAR, null, true,
                    2000,
                    new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<Integer> DEVICETYPE_COLUMN =
            new SchemaColumn("DeviceType", Types.INTEGER, PersistentObject.integer0, false);
    public static final SchemaColumn<Integer> PERMISSION_COLUMN =
            new SchemaColumn("Permission", Types.INTEGER, PersistentObject.integer0, false);
    /**
     * Vendor and Model default to an empty string and pass false where nullable-looking columns
     * pass true; the other text columns default to null instead.
     */
    public static final SchemaColumn<String> VENDOR_COLUMN =
            new SchemaColumn("Vendor", Types.VARCHAR, "", false,
                    254,
                    new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> MODEL_COLUMN =
            new SchemaColumn("Model", Types.VARCHAR, "", false,
                    254,
                    new SchemaColumn.TrimOption(false));

    public static final SchemaColumn<String> SERIAL_COLUMN =
            new SchemaColumn("Serial", Types.VARCHAR, null, true,
                    254,
                    new SchemaColumn.TrimOption(false));

    /**
     * TagSetID, Tags and TagHistories are part of the table but have no accessors in this class.
     */
    public static final SchemaColumn<Integer> TAGSETID_COLUMN =
            new SchemaColumn("TagSetID", Types.INTEGER, null, true);

    public static final SchemaColumn<String> TAGS_COLUMN =
            new SchemaColumn("Tags", Types.VARCHAR, null, true,
                    2000,
                    new SchemaColumn.TrimOption(false));
    public static final SchemaColumn<String> TAGHISTORIES_COLUMN =
            new SchemaColumn("TagHistories", Types.VARCHAR, null, true,
                    2000,
                    new SchemaColumn.TrimOption(false));

    /**
     * Limited to 32 characters and declared as a unique key, using the library's uniqueness option
     * for nullable columns.
     */
    public static final SchemaColumn<String> UNIQUEID_COLUMN =
            new SchemaColumn(
                            "UniqueID",
                            Types.VARCHAR,
                            null,
                            true,
                            32)
                    .uniqueKey(SchemaColumn.UniqueType.UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN);
    public static final SchemaColumn<Integer> ORIGIN_COLUMN =
            new SchemaColumn("Origin", Types.INTEGER, PersistentObject.integer0, false);
    /**
     * SMALLINT is paired with Short, so the getter and setter below use Short rather than Integer.
     */
    public static final SchemaColumn<Short> HOSTASSETVALUE_COLUMN =
            new SchemaColumn("HostAssetValue", Types.SMALLINT, null, true);

    public static final SchemaColumn<String> DEVICE_COLUMN =
            new SchemaColumn("Device", Types.VARCHAR, null, true,
                    254,
                    new SchemaColumn.TrimOption(false));

    public static final SchemaColumn<String> COMPUTERNAME_COLUMN =
            new SchemaColumn("ComputerName", Types.VARCHAR, null, true,
                    254,
                    new SchemaColumn.TrimOption(false));

    public static final SchemaColumn<String> DOMAINNAME_COLUMN =
            new SchemaColumn("DomainName", Types.VARCHAR, null, true,
                    254,
                    new SchemaColumn.TrimOption(false));
    /**
     * These index names are used when the table is built in initSchemaTable.
     */
    public static final String INDEX_HOSTID = "devicecontrolevent_hostid";
    public static final String INDEX_LOGDATE = "devicecontrolevent_logdate";

    /**
     * The JSON name "EventID" differs from the column name DeviceControlEventID, so serialized
     * output and the database use different names for the same value.
     */
    @JsonProperty("EventID")
    public Long getDeviceControlEventID() {
        return this.getProperty(DEVICECONTROLEVENTID_COLUMN);
    }

    @JsonProperty("EventID")
    public void setDeviceControlEventID(Long id) {
        this.setProperty(DEVICECONTROLEVENTID_COLUMN, id);
    }

    @JsonProperty("ProcessName")
    public String getProcessName() {
        return this.getProperty(PROCESSNAME_COLUMN);
    }
    
    @JsonProperty("ProcessName")
    public void setProcessName(String s) {
        this.setProperty(PROCESSNAME_COLUMN, s);
    }

    @JsonProperty("FileName")
    public String getFileName() {
        return this.getProperty(FILENAME_COLUMN);
    }
    
    @JsonProperty("FileName")
    public void setFileName(String s) {
        this.setProperty(FILENAME_COLUMN, s);
    }

    @JsonProperty("DeviceType")
    public Integer getDeviceType() {
        return this.getProperty(DEVICETYPE_COLUMN);
    }

    @JsonProperty("DeviceType")
    public void setDeviceType(Integer i) {
        this.setProperty(DEVICETYPE_COLUMN, i);
    }

    /**
     * The getter is named getPermissionType and the setter setPermission, so their bean property
     * names differ; the shared JsonProperty("Permission") is what makes Jackson treat them as one
     * field.
     */
    @JsonProperty("Permission")
    public Integer getPermissionType() {
        return this.getProperty(PERMISSION_COLUMN);
    }

    @JsonProperty("Permission")
    public void setPermission(Integer i) {
        this.setProperty(PERMISSION_COLUMN, i);
    }


    @JsonProperty("Vendor")
    public String getVendor() {
        return this.getProperty(VENDOR_COLUMN);
    }
    
    @JsonProperty("Vendor")
    public void setVendor(String s) {
        this.setProperty(VENDOR_COLUMN, s);
    }

    @JsonProperty("Model")
    public String getModel() {
        return this.getProperty(MODEL_COLUMN);
    }
    
    @JsonProperty("Model")
    public void setModel(String s) {
        this.setProperty(MODEL_COLUMN, s);
    }
    
    @JsonProperty("Serial")
    public String getSerial() {
        return this.getProperty(SERIAL_COLUMN);
    }

    @JsonProperty("Serial")
    public void setSerial(String s) {
        this.setProperty(SERIAL_COLUMN, s);
    }
    
    @JsonProperty("Origin")
     public Integer getOrigin() {
         return this.getProperty(ORIGIN_COLUMN);
     }
     
    @JsonProperty("Origin")
     public void setOrigin(Integer i) {
         this.setProperty(ORIGIN_COLUMN, i);
     }
    
    @JsonProperty("HostAssetValue")
    public Short getHostAssetValue() {
        return this.getProperty(HOSTASSETVALUE_COLUMN);
    }
    
    @JsonProperty("HostAssetValue")
    public void setHostAssetValue(Short i) {
        this.setProperty(HOSTASSETVALUE_COLUMN, i);
    }
    
    @JsonProperty("Device")
    public String getDevice() {
        return this.getProperty(DEVICE_COLUMN);
    }

    @JsonProperty("Device")
    public void setDevice(String s) {
        this.setProperty(DEVICE_COLUMN, s);
    }

    @JsonProperty("ComputerName")
    public String getComputerName() {
        return this.getProperty(COMPUTERNAME_COLUMN);
    }

    @JsonProperty("ComputerName")
    public void setComputerName(String s) {
        this.setProperty(COMPUTERNAME_COLUMN, s);
    }

    @JsonProperty("DomainName")
    public String getDomainName() {
        return this.getProperty(DOMAINNAME_COLUMN);
    }

    @JsonProperty("DomainName")
    public void setDomainName(String s) {
        this.setProperty(DOMAINNAME_COLUMN, s);
    }

    public void reinitialize() {
    }

    /**
     * Builds the column list and two non-unique ascending indexes, then adds LogDate partitioning
     * and links the history table's partitions. A new column constant must also be added to this
     * array to become part of the table. Calling DeviceControlEventHistory.getSchemaTableStatic
     * here means that table is built first if it does not exist yet.
     */
    private static void initSchemaTable() {
        schemaTable =
                (new SchemaTable(
                        "devicecontrolevents",
                        new SchemaColumn[]{
                            DEVICECONTROLEVENTID_COLUMN,
                            LOGDATE_COLUMN,
                            HOSTID_COLUMN,
                            PROCESSNAME_COLUMN,
                            FILENAME_COLUMN,
                            DEVICETYPE_COLUMN,
                            PERMISSION_COLUMN,
                            VENDOR_COLUMN,
                            MODEL_COLUMN,
                            SERIAL_COLUMN,
                            TAGS_COLUMN,
                            TAGSETID_COLUMN,
                            TAGHISTORIES_COLUMN,
                            UNIQUEID_COLUMN,
                            ORIGIN_COLUMN,
                            HOSTASSETVALUE_COLUMN,
                            DEVICE_COLUMN,
                            COMPUTERNAME_COLUMN,
                            DOMAINNAME_COLUMN,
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
                    })).withPartition(LOGDATE_COLUMN).withLinkedPartitions(DeviceControlEventHistory.getSchemaTableStatic());
    }

    /**
     * Delegates to the static method, so every instance returns the same shared SchemaTable
     * object.
     */
    @Override
    public SchemaTable getSchemaTable() {
        return getSchemaTableStatic();
    }

    /**
     * The lock on the class makes the check-then-build step atomic: the first caller builds the
     * table, and concurrent callers wait and then get that same object instead of building a
     * second one. Every call takes the lock, even after the table exists.
     */
    public static synchronized SchemaTable getSchemaTableStatic() {
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }
}
