/*
 * Maps one row of the scheduledtaskcontacts table, which joins a scheduled task to a contact by
 * their integer IDs. A single static SchemaTable describes the columns for all instances; class
 * loading builds it, getSchemaTableStatic rebuilds it if it is null, and reinitialize always
 * rebuilds it. Each accessor passes one of the column-name constants to the inherited property
 * methods, so property names and schema columns stay the same strings.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * A contact that a scheduled task (an alert summary or report) is sent to.
 */
public class ScheduledTaskContacts extends TNPersistentObject
{
    public static final String TABLE_NAME = "scheduledtaskcontacts";
    public static final String SCHEDULEDTASKCONTACTSID = "ScheduledTaskContactsID";
    public static final String SCHEDULEDTASKID = "ScheduledTaskID";
    public static final String CONTACTID = "ContactID";

    /**
     * Static, so a rebuild through reinitialize on one object affects every ScheduledTaskContacts.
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
        // Lazy fallback that builds the table on demand instead of returning null.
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
        // Both link columns reference their parent tables with SchemaColumn.CASCADE, while the row
        // ID column takes only its name.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(SCHEDULEDTASKCONTACTSID),
            new SchemaColumn(SCHEDULEDTASKID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("scheduledtasks", "ScheduledTaskID", SchemaColumn.CASCADE),
            new SchemaColumn(CONTACTID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("contacts", "ContactID", SchemaColumn.CASCADE) });
    }

    public ScheduledTaskContacts()
    {
        // A resource key for the object's friendly name rather than the text itself.
        this.friendlyNameResourceKey = "all.databaseObjectNames.scheduledTaskContacts";
    }

    public Integer getScheduledTaskContactsID()
    {
        return getPropertyAsInteger(SCHEDULEDTASKCONTACTSID);
    }

    public void setScheduledTaskContactsID(Integer scheduledTaskContactsID)
    {
        setProperty(SCHEDULEDTASKCONTACTSID, scheduledTaskContactsID);
    }

    public Integer getScheduledTaskID()
    {
        return getPropertyAsInteger(SCHEDULEDTASKID);
    }

    public void setScheduledTaskID(Integer scheduledTaskID)
    {
        setProperty(SCHEDULEDTASKID, scheduledTaskID);
    }

    public Integer getContactID()
    {
        return getPropertyAsInteger(CONTACTID);
    }

    public void setContactID(Integer contactID)
    {
        setProperty(CONTACTID, contactID);
    }
}
