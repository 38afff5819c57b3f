package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

import java.util.Date;

/**
 * The values of a computer that change with every contact with its agent (when the agent last
 * communicated, the IP address it used), kept apart from the hosts row so that each heartbeat does
 * not rewrite (and audit) the computer. The key is the computer's HostID, so Criteria.join
 * (HostVolatile.class) on hosts joins it; Host reads and writes these values through its own
 * getters.
 */
public class HostVolatile extends TNPersistentObject
{
    public static final String TABLE_NAME = "hostvolatiles";
    public static final String HOSTID = "HostID";
    public static final String LASTAGENTCOMMUNICATION = "LastAgentCommunication";
    public static final String LASTIPUSED = "LastIPUsed";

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
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn<Integer>(HOSTID, Types.INTEGER, null, false, 0, 0, 0, true, false, false).foreignKey(Host.TABLE_NAME, Host.HOSTID, SchemaColumn.CASCADE),
            new SchemaColumn(LASTAGENTCOMMUNICATION, Types.TIMESTAMP, null, true),
            new SchemaColumn(LASTIPUSED, Types.VARCHAR, "", false, 1000) });
    }

    public HostVolatile()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.hostVolatile";
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public Date getLastAgentCommunication()
    {
        return getPropertyAsDate(LASTAGENTCOMMUNICATION);
    }

    public void setLastAgentCommunication(Date lastAgentCommunication)
    {
        setProperty(LASTAGENTCOMMUNICATION, lastAgentCommunication);
    }

    public String getLastIPUsed()
    {
        return getPropertyAsString(LASTIPUSED);
    }

    public void setLastIPUsed(String lastIPUsed)
    {
        setProperty(LASTIPUSED, lastIPUsed);
    }
}
