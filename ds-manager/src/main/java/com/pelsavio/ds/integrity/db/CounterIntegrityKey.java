/*
 * Extends the integrity counter with three more grouping columns, Change, Type and Key, which are
 * stored in a table of their own. It declares its own static schemaTable and initSchemaTable,
 * which hide the parent's static members of the same name. As a result getSchemaTable and
 * getSchemaTableStatic here return this table's layout, while the parent's return the parent's.
 * Java initializes a superclass before its subclass, so loading this class builds both layouts.
 * The inherited rule, status, severity and ransomware accessors work unchanged because this table
 * reuses the parent's column-name constants.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.manager.core.db.CounterPersistentObject;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;

public class CounterIntegrityKey extends CounterIntegrity {
    public static final String TABLE_NAME = "counterintegritykeys";
    public static final String CHANGE = "Change";
    public static final String TYPE = "Type";
    /**
     * The getter, the setter and the peer's where clause all use this constant, so change the
     * column name only here.
     */
    public static final String KEY = "Keyy";

    private static String INDEX_COUNTDATE = "counterintegritykeys_countdate";

    /**
     * This field is separate from CounterIntegrity.schemaTable; calling reinitialize on an
     * instance of this class rebuilds only this one.
     */
    static SchemaTable schemaTable;

    static {
        initSchemaTable();
    }

    @Override
    public SchemaTable getSchemaTable() {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic() {
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    @Override
    public void reinitialize() {
		initSchemaTable();
	}

    private static void initSchemaTable() {
        // Repeats all of the parent's columns before adding Change, Type and Key, so a column
        // later added to CounterIntegrity does not appear here on its own. Type and Key are string
        // columns with empty-string defaults and are not nullable.
        schemaTable = (new SchemaTable(TABLE_NAME,
                new SchemaColumn[]{
                        new SchemaColumn("CountDate", Types.TIMESTAMP, PersistentObject.defaultDate, false),
                        new SchemaColumn("Value", Types.BIGINT, PersistentObject.long0, false),
                        new SchemaColumn("HostID", Types.INTEGER, PersistentObject.integer0, false),
                        new SchemaColumn(STATUS, Types.INTEGER, PersistentObject.integer0, false),
                        new SchemaColumn(INTEGRITYRULEID, Types.INTEGER, PersistentObject.integer0, false),
                        new SchemaColumn(SEVERITY, Types.INTEGER, PersistentObject.integer0, false),
                        new SchemaColumn(RANSOMWARESTATE, Types.INTEGER, PersistentObject.integer0, false),
                        new SchemaColumn(CHANGE, Types.INTEGER, PersistentObject.integer0, false),
                        new SchemaColumn(TYPE, Types.VARCHAR, "", false, 254),
                        new SchemaColumn(KEY, Types.VARCHAR, "", false, 2000),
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

    public Integer getChange() { return getPropertyAsInteger(CHANGE); }

    public void setChange(Integer change) { setProperty(CHANGE, change); }

    public String getType() {
        return getPropertyAsString(TYPE);
    }

    public void setType(String type) {
        setProperty(TYPE, type);
    }

    public String getKey() {
        return getPropertyAsString(KEY);
    }

    public void setKey(String key) {
        setProperty(KEY, key);
    }

    /**
     * Like the parent, both overrides only delegate upward and add no fields of this class to
     * equality.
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
