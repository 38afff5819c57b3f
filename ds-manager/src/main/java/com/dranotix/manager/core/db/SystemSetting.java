package com.dranotix.manager.core.db;

import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.SettingInfo;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.SettingKey;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The stored value of a setting for the tenant: a system setting's value, or a host setting's
 * system-wide default (what policies and hosts inherit). Policy and host values are kept in
 * securityprofilesystemsettings and hostsystemsettings, which refer to this row. The row of a key
 * is made, with the setting's default, when the setting is first loaded or saved.
 */
public class SystemSetting extends TNPersistentObject
{
    /**
     * The level a setting is kept at: HOST settings have a system value that policies and hosts
     * can override; SYSTEM settings have one value.
     */
    public enum SETTING_TYPE
    {
        HOST,
        SYSTEM
    }

    /**
     * Whether changing the setting means the agents it applies to must be sent their new
     * configuration.
     */
    public enum REQUIRES_HOST_UPDATE
    {
        TRUE,
        FALSE
    }

    /** The CPU use limits (percent) of the recommendation scan's high, medium and low levels. */
    public static final int WORKLOAD_HIGH = 100;
    public static final int WORKLOAD_MED = 50;
    public static final int WORKLOAD_LOW = 25;

    public static final String TABLE_NAME = "systemsettings";
    public static final String SYSTEMSETTINGID = "SystemSettingID";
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
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(SYSTEMSETTINGID),
            new SchemaColumn(UNIQUEKEY, Types.VARCHAR, "", false, 254).uniqueKey().naming(),
            new SchemaColumn(VALUE, Types.LONGVARCHAR, "", true, SchemaColumn.MAX_SIZE) });
    }

    public SystemSetting()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.systemSetting";
    }

    public Integer getSystemSettingID()
    {
        return getPropertyAsInteger(SYSTEMSETTINGID);
    }

    public void setSystemSettingID(Integer systemSettingID)
    {
        setProperty(SYSTEMSETTINGID, systemSettingID);
    }

    /**
     * The setting's key as stored (see ISettingInfo.getKey).
     */
    public String getUniqueKey()
    {
        return getPropertyAsString(UNIQUEKEY);
    }

    public void setUniqueKey(String uniqueKey)
    {
        setProperty(UNIQUEKEY, uniqueKey);
    }

    /**
     * The value; never null.
     */
    public String getValue()
    {
        String value = getPropertyAsString(VALUE);
        return value == null ? "" : value;
    }

    public void setValue(String value)
    {
        setProperty(VALUE, value == null ? "" : value);
    }

    public String toString()
    {
        return getUniqueKey();
    }

    /**
     * Makes the rows of the settings of the maps that the tenant's database lacks, each with its
     * setting's default.
     */
    @SafeVarargs
    public static void initSystemSettings(TNSession session, Map<String, ISettingInfo>... maps) throws SQLException
    {
        Set<String> existing = new HashSet<String>();
        for (SystemSetting setting : SystemSettingPeer.doSelect(new Criteria(), session))
        {
            existing.add(setting.getUniqueKey());
        }
        for (Map<String, ISettingInfo> map : maps)
        {
            if (map == null)
            {
                continue;
            }
            for (ISettingInfo info : map.values())
            {
                if (existing.add(info.getKey()))
                {
                    SystemSetting setting = new SystemSetting();
                    setting.setUniqueKey(info.getKey());
                    setting.setValue(info.getDefaultString());
                    setting.save(session);
                }
            }
        }
    }

    /**
     * The host setting of that key, or null when no such host setting is known.
     */
    public static IHostSettingInfo getHostInfoForSettingKey(SettingKey settingKey)
    {
        ISettingInfo info = settingKey == null ? null : getInfoForUniqueKey(settingKey.encode());
        return info instanceof IHostSettingInfo && info.isHostSetting() ? (IHostSettingInfo)info : null;
    }

    /**
     * The setting of that stored key (the core's, or a plug-in's that is loaded), or null.
     */
    public static ISettingInfo getInfoForUniqueKey(String uniqueKey)
    {
        ISettingInfo info = SystemSettingEditable.settingsMap.get(uniqueKey);
        if (info == null)
        {
            info = SystemSettingHidden.settingsMap.get(uniqueKey);
        }
        if (info == null)
        {
            info = SettingInfo.getRegisteredSetting(uniqueKey);
        }
        return info;
    }

    /**
     * The CPU use limit (percent) of a recommendation scan CPU usage level: 1 is low, 2 medium
     * and any other level high.
     */
    public static int getCPUWorkLoadLimitByUsageLevel(int level)
    {
        switch (level)
        {
            case 1:
                return WORKLOAD_LOW;
            case 2:
                return WORKLOAD_MED;
            default:
                return WORKLOAD_HIGH;
        }
    }
}
