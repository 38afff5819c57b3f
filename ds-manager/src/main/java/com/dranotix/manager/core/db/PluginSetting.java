/*
 * Maps a row of pluginsettings, a key-value store scoped by plug-in ID, onto a primary-tenant
 * persistent object whose properties are read and written by column name. The shared table layout
 * is built in a static block. PluginSettingPeer finds, writes and clears the rows by the pair of
 * plug-in ID and key.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;

/**
 * A setting of an installed plug-in (by plug-in ID and key), kept in the primary tenant's database
 * for all manager nodes (whether the plug-in starts automatically, for example).
 */
public class PluginSetting extends T0PersistentObject
{
    public static final String TABLE_NAME = "pluginsettings";
    /**
     * The column names also serve as property keys for getPropertyAsString and setProperty.
     */
    public static final String PLUGINSETTINGID = "PluginSettingID";
    public static final String PLUGINID = "PluginID";
    public static final String SETTINGKEY = "SettingKey";
    public static final String VALUE = "Value";

    /**
     * Shared by all instances; reinitialize replaces it for every one of them.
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
        // The plug-in ID and the key are declared with size 254, the value uses the largest text
        // size, and all three default to empty.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(PLUGINSETTINGID),
            new SchemaColumn(PLUGINID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(SETTINGKEY, Types.VARCHAR, "", false, 254),
            new SchemaColumn(VALUE, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE) });
    }

    public PluginSetting()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.pluginSetting";
    }

    public Integer getPluginSettingID()
    {
        return getPropertyAsInteger(PLUGINSETTINGID);
    }

    public void setPluginSettingID(Integer pluginSettingID)
    {
        setProperty(PLUGINSETTINGID, pluginSettingID);
    }

    public String getPluginID()
    {
        return getPropertyAsString(PLUGINID);
    }

    public void setPluginID(String pluginID)
    {
        setProperty(PLUGINID, pluginID);
    }

    public String getSettingKey()
    {
        return getPropertyAsString(SETTINGKEY);
    }

    public void setSettingKey(String settingKey)
    {
        setProperty(SETTINGKEY, settingKey);
    }

    public String getValue()
    {
        // Returns the stored text as is; PluginSettingPeer stores a null value as an empty string.
        return getPropertyAsString(VALUE);
    }

    public void setValue(String value)
    {
        setProperty(VALUE, value);
    }
}
