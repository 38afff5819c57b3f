/*
 * Maps one row of relaylistupdates to a persistent object with typed accessors for the target
 * group, a started flag and a creation time. The schema is built once into a shared static field
 * and rebuilt by reinitialize or when found null. RelayListID has no foreign key in this schema,
 * so no cascade removes a queued update when its group is deleted.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

import java.util.Date;

/**
 * A queued component update of the relays of a relay group (RelayListID null for the default
 * group): the component update job scheduler starts the relays' updates and deletes the row when
 * they are done.
 */
public class RelayListUpdate extends TNPersistentObject
{
    public static final String TABLE_NAME = "relaylistupdates";
    public static final String RELAYLISTUPDATEID = "RelayListUpdateID";
    public static final String RELAYLISTID = "RelayListID";
    public static final String STARTED = "Started";
    public static final String CREATED = "Created";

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
        // RelayListID is nullable with no foreign key, which lets null name the default group.
        // Started is non-null and defaults to false. Created is a nullable timestamp with no
        // default, so it stays null unless it is set.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(RELAYLISTUPDATEID),
            new SchemaColumn(RELAYLISTID, Types.INTEGER, null, true),
            new SchemaColumn(STARTED, Types.BOOLEAN, false, false),
            new SchemaColumn(CREATED, Types.TIMESTAMP, null, true) });
    }

    public RelayListUpdate()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.relayListUpdate";
    }

    public Integer getRelayListUpdateID()
    {
        return getPropertyAsInteger(RELAYLISTUPDATEID);
    }

    public void setRelayListUpdateID(Integer relayListUpdateID)
    {
        setProperty(RELAYLISTUPDATEID, relayListUpdateID);
    }

    public Integer getRelayListID()
    {
        return getPropertyAsInteger(RELAYLISTID);
    }

    public void setRelayListID(Integer relayListID)
    {
        setProperty(RELAYLISTID, relayListID);
    }

    /**
     * Returns whatever was set; the schema supplies no default for Created.
     */
    public Date getCreated()
    {
        return getPropertyAsDate(CREATED);
    }

    public void setCreated(Date created)
    {
        setProperty(CREATED, created);
    }

    public boolean getStarted()
    {
        Boolean value = getPropertyAsBoolean(STARTED);
        // A null property reads as false, matching the column default, so a row counts as not
        // started until setStarted(true) is called.
        return value != null && value.booleanValue();
    }

    public void setStarted(boolean started)
    {
        setProperty(STARTED, Boolean.valueOf(started));
    }
}
