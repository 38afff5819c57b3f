/*
 * Maps one row of the tenantstats table: a tenant's job, sign-in, security event and system event
 * counts for the period between StartDate and EndDate. The schema description is built once into a
 * static SchemaTable that all instances share and that getSchemaTable returns. Getters and setters
 * read and write named properties of the persistent object. TenantPeer.populateTotals selects
 * these rows by tenant and period and adds up the four counts.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;

import java.util.Date;

/**
 * A tenant's activity over a period: jobs run, sign-ins, security and system events.
 */
public class TenantStats extends T0PersistentObject
{
    public static final String TABLE_NAME = "tenantstats";
    public static final String TENANTSTATSID = "TenantStatsID";
    public static final String TENANTID = "TenantID";
    public static final String STARTDATE = "StartDate";
    public static final String ENDDATE = "EndDate";
    public static final String TOTALJOBCOUNT = "TotalJobCount";
    public static final String TOTALLOGINCOUNT = "TotalLoginCount";
    public static final String TOTALSECURITYEVENTCOUNT = "TotalSecurityEventCount";
    public static final String TOTALSYSTEMEVENTCOUNT = "TotalSystemEventCount";

    /**
     * Shared by every instance; built by the static initializer, and rebuilt by reinitialize or
     * when it is found null.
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

    /**
     * Rebuilds the shared static schema, so calling it on one instance affects all of them.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // TenantID is a non-null foreign key to tenants.TenantID declared with cascade; the two
        // dates are the only nullable columns, and the four counts are non-null with a default of
        // 0.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(TENANTSTATSID),
            new SchemaColumn(TENANTID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("tenants", "TenantID", SchemaColumn.CASCADE),
            new SchemaColumn(STARTDATE, Types.TIMESTAMP, null, true),
            new SchemaColumn(ENDDATE, Types.TIMESTAMP, null, true),
            new SchemaColumn(TOTALJOBCOUNT, Types.INTEGER, 0, false),
            new SchemaColumn(TOTALLOGINCOUNT, Types.INTEGER, 0, false),
            new SchemaColumn(TOTALSECURITYEVENTCOUNT, Types.INTEGER, 0, false),
            new SchemaColumn(TOTALSYSTEMEVENTCOUNT, Types.INTEGER, 0, false) });
    }

    public TenantStats()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.tenantStats";
    }

    public Integer getTenantStatsID()
    {
        return getPropertyAsInteger(TENANTSTATSID);
    }

    public void setTenantStatsID(Integer tenantStatsID)
    {
        setProperty(TENANTSTATSID, tenantStatsID);
    }

    public Integer getTenantID()
    {
        return getPropertyAsInteger(TENANTID);
    }

    public void setTenantID(Integer tenantID)
    {
        setProperty(TENANTID, tenantID);
    }

    public Date getStartDate()
    {
        return getPropertyAsDate(STARTDATE);
    }

    public void setStartDate(Date startDate)
    {
        setProperty(STARTDATE, startDate);
    }

    public Date getEndDate()
    {
        return getPropertyAsDate(ENDDATE);
    }

    public void setEndDate(Date endDate)
    {
        setProperty(ENDDATE, endDate);
    }

    /**
     * Returns an Integer that can be null for an unset property; populateTotals counts a null as
     * 0. The other three count getters behave the same way.
     */
    public Integer getTotalJobCount()
    {
        return getPropertyAsInteger(TOTALJOBCOUNT);
    }

    public void setTotalJobCount(Integer totalJobCount)
    {
        setProperty(TOTALJOBCOUNT, totalJobCount);
    }

    public Integer getTotalLoginCount()
    {
        return getPropertyAsInteger(TOTALLOGINCOUNT);
    }

    public void setTotalLoginCount(Integer totalLoginCount)
    {
        setProperty(TOTALLOGINCOUNT, totalLoginCount);
    }

    public Integer getTotalSecurityEventCount()
    {
        return getPropertyAsInteger(TOTALSECURITYEVENTCOUNT);
    }

    public void setTotalSecurityEventCount(Integer totalSecurityEventCount)
    {
        setProperty(TOTALSECURITYEVENTCOUNT, totalSecurityEventCount);
    }

    public Integer getTotalSystemEventCount()
    {
        return getPropertyAsInteger(TOTALSYSTEMEVENTCOUNT);
    }

    public void setTotalSystemEventCount(Integer totalSystemEventCount)
    {
        setProperty(TOTALSYSTEMEVENTCOUNT, totalSystemEventCount);
    }
}
