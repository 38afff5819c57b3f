/*
 * Describes the counterloginspection table, where each row holds a BIGINT Value counted for a host
 * at a CountDate, further keyed by log inspection rule, OSSEC rule, OSSEC level and tag set. The
 * schema is built into a static SchemaTable when the class loads and exposed through
 * getSchemaTableStatic, so the peer's purge code can reach it without an instance. The table is
 * partitioned on CountDate and takes its retention period from CounterPersistentObject.
 * CounterLogInspectionDescription extends this class with a description column in its own table.
 */
package com.pelsavio.ds.loginspection.db;

import com.dranotix.manager.core.db.CounterPersistentObject;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;

public class CounterLogInspection extends CounterPersistentObject {


    /**
     * Split OSSEC levels 0 to 15 into four bands of four consecutive values; for example level 9
     * falls in SEVERITY_HIGH.
     */
    public static final Integer[] SEVERITY_LOW = {0, 1, 2, 3};
    public static final Integer[] SEVERITY_MEDIUM = {4, 5, 6, 7};
    public static final Integer[] SEVERITY_HIGH = {8, 9, 10, 11};
    public static final Integer[] SEVERITY_CRITICAL = {12, 13, 14, 15};

    // TABLE_NAME
    public static final String TABLE_NAME = "counterloginspection";
    // Column Name Static Strings
    public static final String LOGINSPECTIONRULEID = "LogInspectionRuleID";
    public static final String OSSEC_RULEID = "OSSEC_RuleID";
    public static final String OSSEC_LEVEL = "OSSEC_Level";
    /**
     * Name of the index on CountDate; the subclass uses its own name for its table's index.
     */
    private static String INDEX_COUNTDATE = "counterloginspection_countdate";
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
        // Delegates to the static accessor so instance and static callers get the same shared
        // table.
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
        // Rebuilding replaces the static table for all instances of this class.
        initSchemaTable();
    }

    // initSchemaTable()
    private static void initSchemaTable() {
        // HostID and OSSEC_Level are non-null with a default of 0, while the two rule ids and
        // TagSetID are nullable, which is why the folding helpers match those three with IS_NULL
        // when they are null. The retention period is given as a method reference, so it is looked
        // up by the schema code rather than fixed here.
        schemaTable =
                new SchemaTable(
                        TABLE_NAME, // Name
                        new SchemaColumn[] // Columns
                                {
                                        new SchemaColumn("CountDate", Types.TIMESTAMP, PersistentObject.defaultDate, false),
                                        new SchemaColumn("Value", Types.BIGINT, PersistentObject.long0, false),
                                        new SchemaColumn("HostID", Types.INTEGER, PersistentObject.integer0, false),
                                        new SchemaColumn(OSSEC_LEVEL, Types.INTEGER, PersistentObject.integer0, false),
                                        new SchemaColumn(LOGINSPECTIONRULEID, Types.INTEGER, null, true),
                                        new SchemaColumn(OSSEC_RULEID, Types.INTEGER, null, true),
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

    // Property Access


    public Integer getLogInspectionRuleID() {
        return getPropertyAsInteger(LOGINSPECTIONRULEID);
    }

    public void setLogInspectionRuleID(Integer logInspectionRuleID) {
        setProperty(LOGINSPECTIONRULEID, logInspectionRuleID);
    }

    public Integer getOSSECRuleID() {
        return getPropertyAsInteger(OSSEC_RULEID);
    }

    public void setOSSECRuleID(Integer ossecRuleID) {
        setProperty(OSSEC_RULEID, ossecRuleID);
    }

    public Integer getOSSECLevel() {
        return getPropertyAsInteger(OSSEC_LEVEL);
    }

    public void setOSSECLevel(Integer ossecLevel) {
        setProperty(OSSEC_LEVEL, ossecLevel);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public String getTypeColumn() {
        return null;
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
