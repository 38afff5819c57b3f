/*
 * Describes the counterloginspectiondescriptions table, a second counter table with all the
 * columns of counterloginspection plus an OSSEC_Description text column. The class extends
 * CounterLogInspection to reuse its rule, OSSEC and level accessors. It declares its own static
 * TABLE_NAME, schemaTable and index name, which hide the parent's, so each class builds and keeps
 * a separate schema.
 */
package com.pelsavio.ds.loginspection.db;

import com.dranotix.manager.core.db.CounterPersistentObject;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;

public class CounterLogInspectionDescription extends CounterLogInspection {


    // TABLE_NAME
    public static String TABLE_NAME = "counterloginspectiondescriptions";

    // Column Name Static Strings
    public static final String OSSEC_DESCRIPTION = "OSSEC_Description";

    /**
     * Separate index name so the two counter tables do not share one.
     */
    private static String INDEX_COUNTDATE = "counterloginspectiondescriptions_countdate";

    // Schema Instance
    private static SchemaTable schemaTable = null;

    static {
        initSchemaTable();
    }

    /**
     * getSchemaTable
     *
     * @return initialized SchemaTable instance
     */
    public SchemaTable getSchemaTable() {
        // Overrides the parent so instances of this class report this table's schema; static
        // methods are bound by class, so the inherited version would return the parent's table.
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic() {
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * reinitialize() - rebuilds the schema table.
     */
    public void reinitialize() {
        // Rebuilds only this class's static table; the parent's stays as it was.
        initSchemaTable();
    }

    // initSchemaTable()
    private static void initSchemaTable() {
        // The column list repeats the parent's, reusing its column-name constants, and adds
        // OSSEC_Description as a non-null VARCHAR of length 2000 with an empty-string default and
        // TrimOption(false). The CountDate index, partition and retention setup match the
        // parent's.
        schemaTable =
                new SchemaTable(
                        TABLE_NAME, // Name
                        new SchemaColumn[] // Columns
                                {
                                        new SchemaColumn("CountDate", Types.TIMESTAMP, PersistentObject.defaultDate, false),
                                        new SchemaColumn("Value", Types.BIGINT, PersistentObject.long0, false),
                                        new SchemaColumn("HostID", Types.INTEGER, PersistentObject.integer0, false),
                                        new SchemaColumn(CounterLogInspection.OSSEC_LEVEL, Types.INTEGER, PersistentObject.integer0, false),
                                        new SchemaColumn(CounterLogInspection.LOGINSPECTIONRULEID, Types.INTEGER, null, true),
                                        new SchemaColumn(CounterLogInspection.OSSEC_RULEID, Types.INTEGER, null, true),
                                        new SchemaColumn(OSSEC_DESCRIPTION, Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(false)),
                                        new SchemaColumn("TagSetID", Types.INTEGER, null, true),
                                },
                        new SchemaIndex[]
                                {
                                        new SchemaIndex(
                                                INDEX_COUNTDATE,
                                                false,
                                                new SchemaIndex.Column[]{
                                                        new SchemaIndex.Column(
                                                                "CountDate",
                                                                true)
                                                },
                                                true)
                                }
                ).withPartition("CountDate").withRetentionPeriod(CounterPersistentObject::getRetentionPeriod);
    }

    /**
     * Reads the description through getPropertyAsString, since it is the only string column this
     * class adds.
     */
    public String getOSSECDescription() {
        return getPropertyAsString(OSSEC_DESCRIPTION);
    }

    public void setOSSECDescription(String ossecDescription) {
        setProperty(OSSEC_DESCRIPTION, ossecDescription);
    }

    /**
     * hash code implementation for base class
     */
    @Override
    @Deprecated
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * equals implementation for base class
     */
    @Override
    @Deprecated
    public boolean equals(Object obj) {
        return super.equals(obj);
    }
}
