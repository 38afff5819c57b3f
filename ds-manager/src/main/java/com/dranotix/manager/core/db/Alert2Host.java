/*
 * A persistent row that links one alert to one computer. It records when the alert was raised for
 * that computer and, once the alert is dismissed there, when and by whom. The column layout is
 * built by a static initializer into one static SchemaTable that every instance returns, and
 * reinitialize rebuilds it. The getters and setters read and write properties keyed by the
 * column-name constants.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.objects.alerts.IAlert2Host;

import java.util.Date;

/**
 * One target of an alert, a computer: when the alert was raised for it and when and by whom it was
 * dismissed for it (TimeResolved, null while it is open).
 */
public class Alert2Host extends TNPersistentObject implements IAlert2Host
{
    public static final String TABLE_NAME = "alert2hosts";
    public static final String ALERTHOST2ID = "AlertHost2ID";
    public static final String ALERT2ID = "Alert2ID";
    public static final String HOSTID = "HostID";
    public static final String TIMERAISED = "TimeRaised";
    public static final String TIMERESOLVED = "TimeResolved";
    public static final String RESOLVEDBY = "ResolvedBy";

    /**
     * Shared by all instances; initSchemaTable replaces it with a new table on each call.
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
        // If the field is still null, the schema is built here first, so callers always get a
        // table back.
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Because the field is static, this rebuilds the schema of every instance, not only this one.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // Columns in order: the key, the foreign keys to the alert and the host from
        // DatabaseManager, and a non-null raise time. Its default is a Date fixed when this schema
        // is built. Then come the nullable resolve time and resolving user. TimeResolved is marked
        // for null searches because a row is open while it is null.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(ALERTHOST2ID),
            DatabaseManager.getAlert2ForeignKeyColumn(false),
            DatabaseManager.getHostForeignKeyColumn(),
            new SchemaColumn(TIMERAISED, Types.TIMESTAMP, new Date(), false),
            new SchemaColumn(TIMERESOLVED, Types.TIMESTAMP, null, true).optimizeForNullSearches(),
            new SchemaColumn(RESOLVEDBY, Types.INTEGER, null, true) });
    }

    public Alert2Host()
    {
        // The resource key under which this object's friendly name is looked up.
        this.friendlyNameResourceKey = "all.databaseObjectNames.alert2Host";
    }

    public Integer getAlertHost2ID()
    {
        return getPropertyAsInteger(ALERTHOST2ID);
    }

    public void setAlertHost2ID(Integer alertHost2ID)
    {
        setProperty(ALERTHOST2ID, alertHost2ID);
    }

    public Integer getAlert2ID()
    {
        return getPropertyAsInteger(ALERT2ID);
    }

    public void setAlert2ID(Integer alert2ID)
    {
        setProperty(ALERT2ID, alert2ID);
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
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
     * Null while the alert is still open for this host.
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
