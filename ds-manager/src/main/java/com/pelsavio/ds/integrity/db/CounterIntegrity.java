/*
 * Describes one row of the integrity counter table: a timestamped Value for a host, broken down by
 * integrity rule, status, severity and ransomware state, with an optional tag set. The column
 * layout is built into a shared static SchemaTable when the class loads. Both getSchemaTable and
 * getSchemaTableStatic hand out that same instance, and it is rebuilt only if the field is null or
 * reinitialize is called. The typed getters and setters read and write properties under the
 * column-name constants, so those constants must match the names used in initSchemaTable.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.manager.core.db.CounterPersistentObject;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;

public class CounterIntegrity extends CounterPersistentObject {
	/**
	 * The peer passes this name directly to its lock, sum, update and delete calls, so every one
	 * of those calls targets this table.
	 */
	public static final String TABLE_NAME = "counterintegritys";
    public static final String INTEGRITYRULEID = "IntegrityRuleID";
    public static final String STATUS = "Status";
    public static final String SEVERITY = "Severity";
    public static final String RANSOMWARESTATE = "RansomwareState";

    /**
     * The key-counter subclass declares its own index name for its own table, so the two names
     * stay distinct.
     */
    private static String INDEX_COUNTDATE = "counterIntegrity_countdate";

    /**
     * Shared by every instance. Each initSchemaTable call replaces it with a newly built object
     * rather than changing the existing one.
     */
    private static SchemaTable schemaTable;

    static {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable() {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic() {
        // The static block normally sets the field already; this check only rebuilds the schema if
        // it is still null.
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Rebuilds the shared static schema, so the change applies to every instance, not just this
     * one.
     */
    public void reinitialize() {
        initSchemaTable();
    }

    private static void initSchemaTable() {
        // Every column except TagSetID has a default and the nullable flag false; TagSetID has no
        // default and is the only nullable column. The table is partitioned on CountDate, and its
        // retention period comes from the method inherited from CounterPersistentObject.
        schemaTable = (new SchemaTable(TABLE_NAME,
                new SchemaColumn[]{
                        new SchemaColumn("CountDate", Types.TIMESTAMP, PersistentObject.defaultDate, false),
                        new SchemaColumn("Value", Types.BIGINT, PersistentObject.long0, false),
                        new SchemaColumn("HostID", Types.INTEGER, PersistentObject.integer0, false),
                        new SchemaColumn(STATUS, Types.INTEGER, PersistentObject.integer0, false),
                        new SchemaColumn(INTEGRITYRULEID, Types.INTEGER, PersistentObject.integer0, false),
                        new SchemaColumn(SEVERITY, Types.INTEGER, PersistentObject.integer0, false),
                        new SchemaColumn(RANSOMWARESTATE, Types.INTEGER, PersistentObject.integer0, false),
                        new SchemaColumn("TagSetID", Types.INTEGER, null, true),
                },
                new SchemaIndex[]{
                        new SchemaIndex(INDEX_COUNTDATE, false, new SchemaIndex.Column[]{
                                new SchemaIndex.Column("CountDate", true),
                        }, true),
                }
        )).withPartition("CountDate")
                .withRetentionPeriod(CounterPersistentObject::getRetentionPeriod);
    }

    public Integer getIntegrityRuleID() {
        return getPropertyAsInteger(INTEGRITYRULEID);
    }

    public void setIntegrityRuleID(Integer integrityRuleID) {
        setProperty(INTEGRITYRULEID, integrityRuleID);
    }

    public Integer getSeverity() { return getPropertyAsInteger(SEVERITY); }

    public void setSeverity(Integer severity) { setProperty(SEVERITY, severity); }

    public Integer getStatus() {
        return getPropertyAsInteger(STATUS);
    }

    public void setStatus(Integer status) {
        setProperty(STATUS, status);
    }

    public Integer getRansomwareState() { return getPropertyAsInteger(RANSOMWARESTATE); }

    public void setRansomwareState(Integer ransomwareState) { setProperty(RANSOMWARESTATE, ransomwareState); }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public String getTypeColumn() {
        return null;
    }

    /**
     * Both overrides only delegate to the superclass, so equality and hashing are exactly the
     * inherited behaviour.
     */
    @Override
    @Deprecated
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    @Deprecated
    public boolean equals(Object obj) {
        return super.equals(obj);
    }
}
