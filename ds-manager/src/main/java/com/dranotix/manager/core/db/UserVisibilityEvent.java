/*
 * Maps a row of uservisibilityevents: a host, a time, and the user name and GUID seen there. Its
 * key is the 64-bit GlobalUserVisibilityEventID, read and written as a Long. The schema is built
 * once into a static SchemaTable shared by all instances.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

import java.util.Date;

/**
 * A user an agent saw signed in on its computer (the last one tells who uses the computer).
 */
public class UserVisibilityEvent extends TNPersistentObject
{
    public static final String TABLE_NAME = "uservisibilityevents";
    public static final String GLOBALUSERVISIBILITYEVENTID = "GlobalUserVisibilityEventID";
    public static final String HOSTID = "HostID";
    public static final String TIME = "Time";
    public static final String USERNAME = "Username";
    public static final String USERGUID = "UserGUID";

    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }

    /**
     * Builds the shared schema when it is null, so callers always get a built table.
     */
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
        // The key column uses the full SchemaColumn constructor with a BIGINT type and a long
        // default; HostID is a non-null foreign key to hosts.HostID declared with cascade; Time is
        // the only nullable column, and both text columns hold up to 254 characters.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(GLOBALUSERVISIBILITYEVENTID, Types.BIGINT, PersistentObject.long0, false, 0, 0, 0, true, true, false),
            new SchemaColumn(HOSTID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("hosts", "HostID", SchemaColumn.CASCADE),
            new SchemaColumn(TIME, Types.TIMESTAMP, null, true),
            new SchemaColumn(USERNAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(USERGUID, Types.VARCHAR, "", false, 254) });
    }

    public UserVisibilityEvent()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.userVisibilityEvent";
    }

    /**
     * Returns a Long, not an Integer, matching the BIGINT key column.
     */
    public Long getGlobalUserVisibilityEventID()
    {
        return getPropertyAsLong(GLOBALUSERVISIBILITYEVENTID);
    }

    public void setGlobalUserVisibilityEventID(Long globalUserVisibilityEventID)
    {
        setProperty(GLOBALUSERVISIBILITYEVENTID, globalUserVisibilityEventID);
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public Date getTime()
    {
        return getPropertyAsDate(TIME);
    }

    public void setTime(Date time)
    {
        setProperty(TIME, time);
    }

    public String getUsername()
    {
        return getPropertyAsString(USERNAME);
    }

    public void setUsername(String username)
    {
        setProperty(USERNAME, username);
    }

    public String getUserGUID()
    {
        return getPropertyAsString(USERGUID);
    }

    public void setUserGUID(String userGUID)
    {
        setProperty(USERGUID, userGUID);
    }
}
