/*
 * Maps one row of the countermatch2s table: a host and up to four optional rule references, one
 * column per kind of rule. The schema takes the host column from DatabaseManager's shared host
 * foreign key and declares the four rule ids as nullable integers. Only the row id and the host
 * have setters; the rule ids are read through the getters named for migration.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.api.DatabaseManager;

/**
 * A rule that matched on a computer and raises an alert, as an older version kept it for all
 * modules in one table. The modules now keep their own counter match tables; they move these rows
 * there once (the *ForMigration getters) and clear the links here.
 */
public class CounterMatch2 extends TNPersistentObject
{
    public static final String TABLE_NAME = "countermatch2s";
    public static final String COUNTERMATCH2ID = "CounterMatch2ID";
    public static final String HOSTID = "HostID";
    public static final String PACKETFILTERID = "PacketFilterID";
    public static final String PAYLOADFILTER2ID = "PayloadFilter2ID";
    public static final String INTEGRITYRULEID = "IntegrityRuleID";
    public static final String LOGINSPECTIONRULEID = "LogInspectionRuleID";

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
        // The host column comes from DatabaseManager rather than being declared here. getHostID
        // reads it under HOSTID, so that constant must match the shared column's name.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(COUNTERMATCH2ID),
            DatabaseManager.getHostForeignKeyColumn(),
            new SchemaColumn(PACKETFILTERID, Types.INTEGER, null, true),
            new SchemaColumn(PAYLOADFILTER2ID, Types.INTEGER, null, true),
            new SchemaColumn(INTEGRITYRULEID, Types.INTEGER, null, true),
            new SchemaColumn(LOGINSPECTIONRULEID, Types.INTEGER, null, true) });
    }

    public CounterMatch2()
    {
        // Resource key for this object's display name.
        this.friendlyNameResourceKey = "all.databaseObjectNames.counterMatch2";
    }

    public Integer getCounterMatch2ID()
    {
        return getPropertyAsInteger(COUNTERMATCH2ID);
    }

    public void setCounterMatch2ID(Integer counterMatch2ID)
    {
        setProperty(COUNTERMATCH2ID, counterMatch2ID);
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    /**
     * There are no setters for the rule ids. These four getters only read what is stored, and
     * return null where the row has no rule of that kind.
     */
    public Integer getPacketFilterIDForMigration()
    {
        return getPropertyAsInteger(PACKETFILTERID);
    }

    public Integer getPayloadFilter2IDForMigration()
    {
        return getPropertyAsInteger(PAYLOADFILTER2ID);
    }

    public Integer getIntegrityRuleIDForMigration()
    {
        return getPropertyAsInteger(INTEGRITYRULEID);
    }

    public Integer getLogInspectionRuleIDForMigration()
    {
        return getPropertyAsInteger(LOGINSPECTIONRULEID);
    }
}
