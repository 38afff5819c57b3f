/*
 * Maps rows pairing a computer with a system setting and that computer's own value for it, under a
 * generated row key. The static schema takes the computer column from
 * DatabaseManager.getHostForeignKeyColumn. It ties the setting column to systemsettings with a
 * cascading foreign key. The constructor marks each object as a bridge from HostID to
 * SystemSettingID for the persistence layer.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.api.DatabaseManager;

/**
 * The value a computer has of its own for a setting (a host-scope setting overridden on the
 * computer); computers without a row use their policy's value. Settings reads and writes these rows
 * (db.settings.Settings).
 */
public class HostSystemSetting extends TNPersistentObject
{
    public static final String TABLE_NAME = "hostsystemsettings";
    public static final String HOSTSYSTEMSETTINGID = "HostSystemSettingID";
    public static final String HOSTID = "HostID";
    public static final String SYSTEMSETTINGID = "SystemSettingID";
    public static final String VALUE = "Value";

    /**
     * One schema shared by all instances; reinitialize and a null reference both rebuild it.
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
        // HostSystemSettingID is declared by name alone. Value is a nullable-flagged LONGVARCHAR
        // at SchemaColumn.MAX_SIZE, so long setting values fit.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(HOSTSYSTEMSETTINGID),
            DatabaseManager.getHostForeignKeyColumn(),
            new SchemaColumn(SYSTEMSETTINGID, Types.INTEGER, null, false).foreignKey("systemsettings", "SystemSettingID", SchemaColumn.CASCADE),
            new SchemaColumn(VALUE, Types.LONGVARCHAR, "", true, SchemaColumn.MAX_SIZE) });
    }

    public HostSystemSetting()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.hostSystemSetting";
        // Declares the bridge pair: the persistence layer treats HostID as the from side and
        // SystemSettingID as the to side.
        this.bridge = true;
        this.bridgeFrom = HOSTID;
        this.bridgeTo = SYSTEMSETTINGID;
    }

    public Integer getHostSystemSettingID()
    {
        return getPropertyAsInteger(HOSTSYSTEMSETTINGID);
    }

    public void setHostSystemSettingID(Integer hostSystemSettingID)
    {
        setProperty(HOSTSYSTEMSETTINGID, hostSystemSettingID);
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public Integer getSystemSettingID()
    {
        return getPropertyAsInteger(SYSTEMSETTINGID);
    }

    public void setSystemSettingID(Integer systemSettingID)
    {
        setProperty(SYSTEMSETTINGID, systemSettingID);
    }


    public String getValue()
    {
        // A missing value reads as an empty string, so callers never get null and can compare
        // directly.
        String value = getPropertyAsString(VALUE);
        return value == null ? "" : value;
    }

    public void setValue(String value)
    {
        // Stores null as given; only the getter maps it to an empty string.
        setProperty(VALUE, value);
    }
}
