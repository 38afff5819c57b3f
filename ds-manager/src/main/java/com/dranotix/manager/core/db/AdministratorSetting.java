package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A setting that each administrator can set for himself (a screen's sorting, a refresh rate), with
 * its default value. The values that administrators set are in administratorsettingvalues. The key
 * is an AdminSettingKey in its encoded form, so a plug-in's keys carry its namespace.
 */
public class AdministratorSetting extends TNPersistentObject
{
    public static final String TABLE_NAME = "administratorsettings";
    public static final String ADMINISTRATORSETTINGID = "AdministratorSettingID";
    public static final String UNIQUEKEY = "UniqueKey";
    public static final String VALUE = "Value";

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
            new SchemaColumn(ADMINISTRATORSETTINGID),
            new SchemaColumn(UNIQUEKEY, Types.VARCHAR, "", false, 254).uniqueKey().naming(),
            new SchemaColumn(VALUE, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE) });
    }

    public AdministratorSetting()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.administratorSetting";
    }

    public Integer getAdministratorSettingID()
    {
        return getPropertyAsInteger(ADMINISTRATORSETTINGID);
    }

    public void setAdministratorSettingID(Integer administratorSettingID)
    {
        setProperty(ADMINISTRATORSETTINGID, administratorSettingID);
    }

    public String getUniqueKey()
    {
        return getPropertyAsString(UNIQUEKEY);
    }

    public void setUniqueKey(String uniqueKey)
    {
        setProperty(UNIQUEKEY, uniqueKey);
    }

    public String getValue()
    {
        return getPropertyAsString(VALUE);
    }

    public void setValue(String value)
    {
        setProperty(VALUE, value);
    }


    public AdminSettingKey getAdminSettingKey()
    {
        return AdminSettingKey.decode(getUniqueKey());
    }

    /**
     * Every setting, by key.
     */
    public static Map<AdminSettingKey, AdministratorSetting> getSettings(TNSession session)
        throws SQLException
    {
        Map<AdminSettingKey, AdministratorSetting> settings = new HashMap<AdminSettingKey, AdministratorSetting>();
        for (AdministratorSetting setting : AdministratorSettingPeer.doSelect(new Criteria(), session))
        {
            settings.put(setting.getAdminSettingKey(), setting);
        }
        return settings;
    }

    /**
     * Adds the setting with this default when the map of existing settings (from getSettings)
     * lacks it; an existing setting gets the new default only when overwrite is set. The map is
     * kept up to date.
     */
    public static AdministratorSetting insertAdministratorSetting(TNSession session, Namespace namespace, String key, String value, Map<AdminSettingKey, AdministratorSetting> settings, boolean overwrite)
        throws SQLException
    {
        AdminSettingKey settingKey = new AdminSettingKey(namespace, key);
        AdministratorSetting setting = settings.get(settingKey);
        if (setting == null)
        {
            setting = new AdministratorSetting();
            setting.setUniqueKey(settingKey.encode());
            setting.setValue(value);
            setting.save(session);
            settings.put(settingKey, setting);
        }
        else if (overwrite && (value == null ? setting.getValue() != null : !value.equals(setting.getValue())))
        {
            setting.setValue(value);
            setting.save(session);
        }
        return setting;
    }

    /**
     * Adds the manager's own defaults (AdministratorSettingDefaults.properties beside this class:
     * the columns the lists show until an administrator chooses others) that the tenant lacks, as
     * the plug-ins add theirs when they are installed.
     */
    public static void insertCoreDefaults(TNSession session)
        throws SQLException, IOException
    {
        Properties defaults = new Properties();
        try (InputStream in = AdministratorSetting.class.getResourceAsStream("AdministratorSettingDefaults.properties"))
        {
            defaults.load(in);
        }
        Map<AdminSettingKey, AdministratorSetting> settings = getSettings(session);
        for (String key : defaults.stringPropertyNames())
        {
            insertAdministratorSetting(session, CoreNamespace.CNS, key, defaults.getProperty(key), settings, false);
        }
    }
}
