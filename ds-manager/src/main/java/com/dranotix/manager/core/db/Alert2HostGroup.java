/*
 * A persistent row that links one alert to one host group. It records when the alert was raised
 * for the group and when and by whom it was dismissed. Like Alert2Host, it keeps one static
 * SchemaTable that is built at class load and rebuilt by reinitialize, and its accessors map to
 * named column properties. Unlike Alert2Host, it defines its host group foreign key inline and
 * implements no alert interface.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.api.DatabaseManager;

import java.util.Date;

/**
 * One target of an alert, a host group: when the alert was raised for it and when and by whom it was
 * dismissed for it (TimeResolved, null while it is open).
 */
public class Alert2HostGroup extends TNPersistentObject
{
    public static final String TABLE_NAME = "alert2hostgroups";
    public static final String ALERT2HOSTGROUPID = "Alert2HostGroupID";
    public static final String ALERT2ID = "Alert2ID";
    public static final String HOSTGROUPID = "HostGroupID";
    public static final String TIMERAISED = "TimeRaised";
    public static final String TIMERESOLVED = "TimeResolved";
    public static final String RESOLVEDBY = "ResolvedBy";

    /**
     * Shared by all instances and replaced on each call to initSchemaTable.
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
        // Builds the schema on demand if the field is null, so a table is always returned.
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Rebuilds the static schema, so the change applies to all instances.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // The HostGroupID column is non-null with the integer0 default and references
        // hostgroups.HostGroupID with CASCADE. The raise time defaults to a Date taken when this
        // schema is built. TimeResolved and ResolvedBy are nullable, and TimeResolved is tuned for
        // null searches, which is how open rows are found.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(ALERT2HOSTGROUPID),
            DatabaseManager.getAlert2ForeignKeyColumn(false),
            new SchemaColumn<Integer>(HOSTGROUPID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("hostgroups", "HostGroupID", SchemaColumn.CASCADE),
            new SchemaColumn(TIMERAISED, Types.TIMESTAMP, new Date(), false),
            new SchemaColumn(TIMERESOLVED, Types.TIMESTAMP, null, true).optimizeForNullSearches(),
            new SchemaColumn(RESOLVEDBY, Types.INTEGER, null, true) });
    }

    public Alert2HostGroup()
    {
        // The resource key of this object's friendly name.
        this.friendlyNameResourceKey = "all.databaseObjectNames.alert2HostGroup";
    }

    public Integer getAlert2HostGroupID()
    {
        return getPropertyAsInteger(ALERT2HOSTGROUPID);
    }

    public void setAlert2HostGroupID(Integer alert2HostGroupID)
    {
        setProperty(ALERT2HOSTGROUPID, alert2HostGroupID);
    }

    public Integer getAlert2ID()
    {
        return getPropertyAsInteger(ALERT2ID);
    }

    public void setAlert2ID(Integer alert2ID)
    {
        setProperty(ALERT2ID, alert2ID);
    }

    public Integer getHostGroupID()
    {
        return getPropertyAsInteger(HOSTGROUPID);
    }

    public void setHostGroupID(Integer hostGroupID)
    {
        setProperty(HOSTGROUPID, hostGroupID);
    }

    public Date getTimeRaised()
    {
        return getPropertyAsDate(TIMERAISED);
    }

    public void setTimeRaised(Date timeRaised)
    {
        setProperty(TIMERAISED, timeRaised);
    }

    /**
     * Null while the alert is still open for this group.
     */
    public Date getTimeResolved()
    {
        return getPropertyAsDate(TIMERESOLVED);
    }

    public void setTimeResolved(Date timeResolved)
    {
        setProperty(TIMERESOLVED, timeResolved);
    }

    public Integer getResolvedBy()
    {
        return getPropertyAsInteger(RESOLVEDBY);
    }

    public void setResolvedBy(Integer resolvedBy)
    {
        setProperty(RESOLVEDBY, resolvedBy);
    }
}
