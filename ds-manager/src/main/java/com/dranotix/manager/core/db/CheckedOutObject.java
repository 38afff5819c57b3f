/*
 * Maps one row of checkedoutobjects to an object whose values are properties keyed by the column
 * constants. A row identifies an object by its class name and TBUID and records when it was
 * checked out. One schema table, built in a static block, serves all instances in the tenant
 * database.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

import java.util.Date;

/**
 * A rule or other versioned object that is checked out of the rule lab's source control, by its
 * class name and TBUID: while it is checked out, synchronization leaves the local copy alone.
 */
public class CheckedOutObject extends TNPersistentObject
{
    public static final String TABLE_NAME = "checkedoutobjects";
    public static final String CHECKEDOUTOBJECTID = "CheckedOutObjectID";
    public static final String CLASSNAME = "ClassName";
    public static final String OBJECTTBUID = "ObjectTBUID";
    /**
     * The column names are also the property keys used by the accessors, so renaming a constant
     * changes both.
     */
    public static final String CHECKEDOUT = "CheckedOut";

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
        // ClassName and ObjectTBUID are non-null strings of up to 254 characters with no unique
        // key, so preventing duplicates is left to the peer. The default for CheckedOut is the
        // Date created when this method runs.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(CHECKEDOUTOBJECTID),
            new SchemaColumn(CLASSNAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(OBJECTTBUID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(CHECKEDOUT, Types.TIMESTAMP, new Date(), false) });
    }

    public CheckedOutObject()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.checkedOutObject";
    }

    public Integer getCheckedOutObjectID()
    {
        return getPropertyAsInteger(CHECKEDOUTOBJECTID);
    }

    public void setCheckedOutObjectID(Integer checkedOutObjectID)
    {
        setProperty(CHECKEDOUTOBJECTID, checkedOutObjectID);
    }

    public String getClassName()
    {
        return getPropertyAsString(CLASSNAME);
    }

    public void setClassName(String className)
    {
        setProperty(CLASSNAME, className);
    }

    /**
     * These accessors use the ObjectTBUID column, so the property key differs from the method
     * name.
     */
    public String getTBUID()
    {
        return getPropertyAsString(OBJECTTBUID);
    }

    public void setTBUID(String objectTBUID)
    {
        setProperty(OBJECTTBUID, objectTBUID);
    }

    public Date getCheckedOut()
    {
        return getPropertyAsDate(CHECKEDOUT);
    }

    public void setCheckedOut(Date checkedOut)
    {
        setProperty(CHECKEDOUT, checkedOut);
    }
}
