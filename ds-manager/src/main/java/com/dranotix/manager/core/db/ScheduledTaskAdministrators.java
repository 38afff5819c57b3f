/*
 * Maps one row of the scheduledtaskadministrators table, which links a scheduled task to an
 * administrator through two integer IDs. The column layout lives in one static SchemaTable that
 * every instance shares: it is built when the class loads, rebuilt lazily if found null, and
 * rebuilt again by reinitialize. The getters and setters read and write properties keyed by the
 * same name constants the schema uses, so renaming a constant changes both the property and the
 * column together.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * An administrator that a scheduled task (an alert summary or report) is sent to.
 */
public class ScheduledTaskAdministrators extends TNPersistentObject
{
    public static final String TABLE_NAME = "scheduledtaskadministrators";
    public static final String SCHEDULEDTASKADMINISTRATORSID = "ScheduledTaskAdministratorsID";
    public static final String SCHEDULEDTASKID = "ScheduledTaskID";
    public static final String ADMINISTRATORID = "AdministratorID";

    /**
     * Shared by all instances, so calling reinitialize on any one instance replaces the layout for
     * all of them.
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
        // Rebuilds the table here if it is still null, so callers never get a null layout back.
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
        // The ID column is given by name alone, while each link column is an integer with
        // PersistentObject.integer0 as its value argument and a foreign key to its parent table
        // marked SchemaColumn.CASCADE.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(SCHEDULEDTASKADMINISTRATORSID),
            new SchemaColumn(SCHEDULEDTASKID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("scheduledtasks", "ScheduledTaskID", SchemaColumn.CASCADE),
            new SchemaColumn(ADMINISTRATORID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("administrators", "AdministratorID", SchemaColumn.CASCADE) });
    }

    public ScheduledTaskAdministrators()
    {
        // Holds a resource key, not display text.
        this.friendlyNameResourceKey = "all.databaseObjectNames.scheduledTaskAdministrators";
    }

    public Integer getScheduledTaskAdministratorsID()
    {
        return getPropertyAsInteger(SCHEDULEDTASKADMINISTRATORSID);
    }

    public void setScheduledTaskAdministratorsID(Integer scheduledTaskAdministratorsID)
    {
        setProperty(SCHEDULEDTASKADMINISTRATORSID, scheduledTaskAdministratorsID);
    }

    public Integer getScheduledTaskID()
    {
        return getPropertyAsInteger(SCHEDULEDTASKID);
    }

    public void setScheduledTaskID(Integer scheduledTaskID)
    {
        setProperty(SCHEDULEDTASKID, scheduledTaskID);
    }

    public Integer getAdministratorID()
    {
        return getPropertyAsInteger(ADMINISTRATORID);
    }

    public void setAdministratorID(Integer administratorID)
    {
        setProperty(ADMINISTRATORID, administratorID);
    }
}
