/*
 * Maps one row of the managerhistory2s table to a persistent object whose values are read and
 * written by column name through the inherited property helpers. The column layout lives in one
 * static SchemaTable, built by a static initializer when the class is initialized.
 * getSchemaTableStatic rebuilds it on demand if the field is null, and the instance getSchemaTable
 * and reinitialize both go through that same field, so all instances share one table.
 * ManagerHistoryPeer runs the queries and updates for these rows.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;

import java.util.Date;

/**
 * A manager node's activity for a tenant over a period: jobs run and system events recorded.
 */
public class ManagerHistory extends T0PersistentObject
{
    public static final String TABLE_NAME = "managerhistory2s";
    public static final String MANAGERHISTORYID = "ManagerHistoryID";
    public static final String MANAGERNODEID = "ManagerNodeID";
    public static final String TENANTID = "TenantID";
    public static final String STARTDATE = "StartDate";
    public static final String ENDDATE = "EndDate";
    public static final String OLDESTACTIVITYDATE = "OldestActivityDate";
    public static final String NEWESTACTIVITYDATE = "NewestActivityDate";
    public static final String TOTALJOBCOUNT = "TotalJobCount";
    public static final String TOTALSYSTEMEVENTCOUNT = "TotalSystemEventCount";

    /**
     * Shared by all instances; each initSchemaTable call replaces it with a freshly built table.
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
        // Builds the table on demand when the field is still null, so callers get a table without
        // relying on the static initializer having run first.
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Rebuilds the static table, so the new table takes effect for every instance of the class,
     * not only this one.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // Columns in table order. The ID column is built from its name alone and takes the
        // SchemaColumn defaults. Node, tenant and the four timestamps are nullable with a null
        // default. The two counters are non-null with default 0, so a new row starts with zero
        // jobs and zero events.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(MANAGERHISTORYID),
            new SchemaColumn(MANAGERNODEID, Types.INTEGER, null, true),
            new SchemaColumn(TENANTID, Types.INTEGER, null, true),
            new SchemaColumn(STARTDATE, Types.TIMESTAMP, null, true),
            new SchemaColumn(ENDDATE, Types.TIMESTAMP, null, true),
            new SchemaColumn(OLDESTACTIVITYDATE, Types.TIMESTAMP, null, true),
            new SchemaColumn(NEWESTACTIVITYDATE, Types.TIMESTAMP, null, true),
            new SchemaColumn(TOTALJOBCOUNT, Types.INTEGER, 0, false),
            new SchemaColumn(TOTALSYSTEMEVENTCOUNT, Types.INTEGER, 0, false) });
    }

    public ManagerHistory()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.managerHistory";
    }

    public Integer getManagerHistoryID()
    {
        // Values are looked up by column name and converted by the inherited getPropertyAsInteger
        // and getPropertyAsDate helpers; each setter stores its value under the same name.
        return getPropertyAsInteger(MANAGERHISTORYID);
    }

    public void setManagerHistoryID(Integer managerHistoryID)
    {
        setProperty(MANAGERHISTORYID, managerHistoryID);
    }

    public Integer getManagerNodeID()
    {
        return getPropertyAsInteger(MANAGERNODEID);
    }

    public void setManagerNodeID(Integer managerNodeID)
    {
        setProperty(MANAGERNODEID, managerNodeID);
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

    public Date getOldestActivityDate()
    {
        return getPropertyAsDate(OLDESTACTIVITYDATE);
    }

    public void setOldestActivityDate(Date oldestActivityDate)
    {
        setProperty(OLDESTACTIVITYDATE, oldestActivityDate);
    }

    public Date getNewestActivityDate()
    {
        return getPropertyAsDate(NEWESTACTIVITYDATE);
    }

    public void setNewestActivityDate(Date newestActivityDate)
    {
        setProperty(NEWESTACTIVITYDATE, newestActivityDate);
    }

    public Integer getTotalJobCount()
    {
        return getPropertyAsInteger(TOTALJOBCOUNT);
    }

    public void setTotalJobCount(Integer totalJobCount)
    {
        setProperty(TOTALJOBCOUNT, totalJobCount);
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
