/*
 * Persistent record for one sample in the tenantdbusage table: a tenant ID, a timestamp and a
 * database size in bytes. The column schema is built into a shared static field that every
 * instance returns. Samples are read and written through TenantDatabaseUsagePeer.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;

import java.util.Date;

/**
 * The size (bytes) a tenant's database had at a time, as measured periodically.
 */
public class TenantDatabaseUsage extends T0PersistentObject
{
    public static final String TABLE_NAME = "tenantdbusage";
    public static final String TENANTDATABASEUSAGEID = "TenantDatabaseUsageID";
    public static final String TENANTID = "TenantID";
    public static final String TIME = "Time";
    public static final String DATABASESIZE = "DatabaseSize";

    /**
     * Shared by all instances: built when the class loads, rebuilt if found null, and replaced for
     * every instance by reinitialize.
     */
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
        // TenantID is a foreign key to tenants.TenantID with the cascade option and defaults to 0.
        // Time is the only nullable column and has no default. DatabaseSize is BIGINT with default
        // 0, since byte counts can pass the int range.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(TENANTDATABASEUSAGEID),
            new SchemaColumn(TENANTID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("tenants", "TenantID", SchemaColumn.CASCADE),
            new SchemaColumn(TIME, Types.TIMESTAMP, null, true),
            new SchemaColumn(DATABASESIZE, Types.BIGINT, 0L, false) });
    }

    public TenantDatabaseUsage()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.tenantDatabaseUsage";
    }

    public Integer getTenantDatabaseUsageID()
    {
        return getPropertyAsInteger(TENANTDATABASEUSAGEID);
    }

    public void setTenantDatabaseUsageID(Integer tenantDatabaseUsageID)
    {
        setProperty(TENANTDATABASEUSAGEID, tenantDatabaseUsageID);
    }

    public Integer getTenantID()
    {
        return getPropertyAsInteger(TENANTID);
    }

    public void setTenantID(Integer tenantID)
    {
        setProperty(TENANTID, tenantID);
    }

    public Date getTime()
    {
        // May return null, because the Time column allows null.
        return getPropertyAsDate(TIME);
    }

    public void setTime(Date time)
    {
        setProperty(TIME, time);
    }

    public Long getDatabaseSize()
    {
        return getPropertyAsLong(DATABASESIZE);
    }

    public void setDatabaseSize(Long databaseSize)
    {
        // The boxed overload accepts null, and a literal null argument resolves here because the
        // primitive overload cannot take it.
        setProperty(DATABASESIZE, databaseSize);
    }


    public void setDatabaseSize(long databaseSize)
    {
        // The primitive overload autoboxes into the same property, so both overloads write the
        // same column.
        setProperty(DATABASESIZE, databaseSize);
    }
}
