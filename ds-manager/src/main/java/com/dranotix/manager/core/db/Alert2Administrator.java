/*
 * Maps a row of alert2administrators, which holds the state of one alert for one administrator,
 * onto a persistent object. The schema is a shared static, built at class load, lazily when null
 * and again on reinitialize. The link to the alert uses a column supplied by DatabaseManager
 * rather than one built here, while AdministratorID has its own cascading foreign key to
 * administrators. TimeRaised, TimeResolved and ResolvedBy have the same meaning as on Alert2, but
 * apply to a single administrator.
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
 * One target of an alert, an administrator: when the alert was raised for it and when and by whom it was
 * dismissed for it (TimeResolved, null while it is open).
 */
public class Alert2Administrator extends TNPersistentObject
{
    public static final String TABLE_NAME = "alert2administrators";
    public static final String ALERTADMINISTRATOR2ID = "AlertAdministrator2ID";
    public static final String ALERT2ID = "Alert2ID";
    public static final String ADMINISTRATORID = "AdministratorID";
    public static final String TIMERAISED = "TimeRaised";
    public static final String TIMERESOLVED = "TimeResolved";
    public static final String RESOLVEDBY = "ResolvedBy";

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
        // DatabaseManager.getAlert2ForeignKeyColumn supplies the Alert2ID column, and getAlert2ID
        // and setAlert2ID reach it by the name ALERT2ID, so the two names must stay equal. As in
        // Alert2, the TimeRaised default is the Date taken when the schema is built, and
        // TimeResolved is marked for null searches.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(ALERTADMINISTRATOR2ID),
            DatabaseManager.getAlert2ForeignKeyColumn(false),
            new SchemaColumn<Integer>(ADMINISTRATORID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("administrators", "AdministratorID", SchemaColumn.CASCADE),
            new SchemaColumn(TIMERAISED, Types.TIMESTAMP, new Date(), false),
            new SchemaColumn(TIMERESOLVED, Types.TIMESTAMP, null, true).optimizeForNullSearches(),
            new SchemaColumn(RESOLVEDBY, Types.INTEGER, null, true) });
    }

    public Alert2Administrator()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.alert2Administrator";
    }

    public Integer getAlertAdministrator2ID()
    {
        return getPropertyAsInteger(ALERTADMINISTRATOR2ID);
    }

    public void setAlertAdministrator2ID(Integer alertAdministrator2ID)
    {
        setProperty(ALERTADMINISTRATOR2ID, alertAdministrator2ID);
    }

    public Integer getAlert2ID()
    {
        return getPropertyAsInteger(ALERT2ID);
    }

    public void setAlert2ID(Integer alert2ID)
    {
        setProperty(ALERT2ID, alert2ID);
    }

    public Integer getAdministratorID()
    {
        return getPropertyAsInteger(ADMINISTRATORID);
    }

    public void setAdministratorID(Integer administratorID)
    {
        setProperty(ADMINISTRATORID, administratorID);
    }

    public Date getTimeRaised()
    {
        return getPropertyAsDate(TIMERAISED);
    }

    public void setTimeRaised(Date timeRaised)
    {
        setProperty(TIMERAISED, timeRaised);
    }

    public Date getTimeResolved()
    {
        return getPropertyAsDate(TIMERESOLVED);
    }

    /**
     * Dismisses the alert for this administrator only. Nothing in this class changes the parent
     * Alert2's TimeResolved, so the alert-wide row and this row can disagree.
     */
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
