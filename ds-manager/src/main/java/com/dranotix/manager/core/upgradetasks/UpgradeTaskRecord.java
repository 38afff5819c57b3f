/*
 * Maps one row of the upgradetaskrecords table: the registry and task, the task's namespace and
 * version, the product version, whether the task really ran, and when it was recorded.
 * UpgradeTaskRunner.record fills every column except the ID and saves the row. The runner and
 * UpgradeTaskRegistries then look rows up by registry name and task name to decide which tasks to
 * skip or treat as done.
 */
package com.dranotix.manager.core.upgradetasks;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

import java.util.Date;

/**
 * That an upgrade task ran (or was skipped as not needed) in a tenant's database. Records of the
 * primary tenant's registries are kept in the primary tenant's database.
 */
public class UpgradeTaskRecord extends TNPersistentObject
{
    public static final String TABLE_NAME = "upgradetaskrecords";
    public static final String UPGRADETASKRECORDID = "UpgradeTaskRecordID";
    /**
     * Registry and TaskName together identify a task's record. isRecorded counts the rows that
     * match both, so a task of the same name in another registry has a separate record.
     */
    public static final String REGISTRY = "Registry";
    public static final String TASKNAME = "TaskName";
    public static final String NAMESPACE = "Namespace";
    public static final String TASKVERSION = "TaskVersion";
    public static final String PRODUCTVERSION = "ProductVersion";
    public static final String EXECUTED = "Executed";
    public static final String RECORDDATE = "RecordDate";

    /**
     * The static initializer builds this. getSchemaTableStatic builds it again if it is null, and
     * reinitialize replaces it.
     */
    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // The ID column is declared by name only. Executed is given Boolean.TRUE in the place
        // where the text columns are given an empty string and RecordDate is given null.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
                new SchemaColumn(UPGRADETASKRECORDID),
                new SchemaColumn(REGISTRY, Types.VARCHAR, "", false, 64),
                new SchemaColumn(TASKNAME, Types.VARCHAR, "", false, 254),
                new SchemaColumn(NAMESPACE, Types.VARCHAR, "", false, 254),
                new SchemaColumn(TASKVERSION, Types.VARCHAR, "", false, 32),
                new SchemaColumn(PRODUCTVERSION, Types.VARCHAR, "", false, 32),
                new SchemaColumn(EXECUTED, Types.BOOLEAN, Boolean.TRUE, false),
                new SchemaColumn(RECORDDATE, Types.TIMESTAMP, null, true) });
    }

    public static SchemaTable getSchemaTableStatic()
    {
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    @Override
    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }

    @Override
    public void reinitialize()
    {
        initSchemaTable();
    }

    public Integer getUpgradeTaskRecordID() { return getPropertyAsInteger(UPGRADETASKRECORDID); }

    public String getRegistry() { return getPropertyAsString(REGISTRY); }

    public void setRegistry(String registry) { setProperty(REGISTRY, registry); }

    public String getTaskName() { return getPropertyAsString(TASKNAME); }

    public void setTaskName(String taskName) { setProperty(TASKNAME, taskName); }

    public String getNamespace() { return getPropertyAsString(NAMESPACE); }

    public void setNamespace(String namespace) { setProperty(NAMESPACE, namespace); }

    public String getTaskVersion() { return getPropertyAsString(TASKVERSION); }

    public void setTaskVersion(String taskVersion) { setProperty(TASKVERSION, taskVersion); }

    public String getProductVersion() { return getPropertyAsString(PRODUCTVERSION); }

    public void setProductVersion(String productVersion) { setProperty(PRODUCTVERSION, productVersion); }

    /** False when the task was only recorded, not run (a new database needs no migration). */
    public boolean getExecuted() { return !Boolean.FALSE.equals(getPropertyAsBoolean(EXECUTED)); }

    /**
     * Stored as a Boolean. The runner passes false when a new database only records the task, and
     * getExecuted reads a missing value as true.
     */
    public void setExecuted(boolean executed) { setProperty(EXECUTED, Boolean.valueOf(executed)); }

    public Date getRecordDate() { return getPropertyAsDate(RECORDDATE); }

    public void setRecordDate(Date recordDate) { setProperty(RECORDDATE, recordDate); }
}
