/*
 * Maps one row of the locks table onto the TNPersistentObject base, unlike the ManagerJob and
 * ManagerHistory mappings, which use T0PersistentObject. Like them, it keeps its layout in one
 * static SchemaTable, built by a static initializer and rebuilt lazily or by reinitialize. Only
 * the holder node and the acquisition time have typed getters; the other columns are reached
 * through their name constants.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

import java.util.Date;

/**
 * A lock held by a manager node (see Locks): the lock instance and object (LockKey
 * "instance/object", unique), the holder and since when.
 */
public class ManagerLock extends TNPersistentObject
{
    public static final String TABLE_NAME = "locks";
    public static final String LOCKID = "LockID";
    public static final String LOCKKEY = "LockKey";
    public static final String LOCKINSTANCEID = "LockInstanceID";
    public static final String OBJECTID = "ObjectID";
    public static final String MANAGERNODEID = "ManagerNodeID";
    public static final String ACQUIRED = "Acquired";

    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic()
    {
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // LockKey is unique, non-null text of up to 64 characters, so one row exists per key. The
        // instance and object IDs are non-null with PersistentObject.integer0 as default, and the
        // holder and acquisition time are nullable.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(LOCKID),
            new SchemaColumn(LOCKKEY, Types.VARCHAR, "", false, 64).uniqueKey(),
            new SchemaColumn(LOCKINSTANCEID, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(OBJECTID, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(MANAGERNODEID, Types.INTEGER, null, true),
            new SchemaColumn(ACQUIRED, Types.TIMESTAMP, null, true) });
    }

    public Integer getManagerNodeID()
    {
        return getPropertyAsInteger(MANAGERNODEID);
    }

    public Date getAcquired()
    {
        return getPropertyAsDate(ACQUIRED);
    }
}
