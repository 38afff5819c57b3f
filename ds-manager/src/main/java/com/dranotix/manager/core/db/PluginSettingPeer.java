/*
 * Reads, writes and clears plug-in settings on a primary-tenant session. A setting is found by the
 * pair of plug-in ID and key through a select, then saved or deleted through PersistentPeer.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.T0Session;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the plug-in settings.
 */
public class PluginSettingPeer extends PersistentPeer
{
    public static List<PluginSetting> doSelect(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doSelect(PluginSetting.class, criteria, session);
    }

    public static void doDelete(Where where, T0Session session)
        throws SQLException
    {
        PersistentPeer.doDelete(PluginSetting.TABLE_NAME, where, session);
    }

    private static Where whereOf(String pluginID, String key)
    {
        // Both columns must match, so the same key under another plug-in is a separate setting.
        return new Where(PluginSetting.PLUGINID, pluginID).and(new Where(PluginSetting.SETTINGKEY, key));
    }

    /**
     * The value of the plug-in's setting, or null when it has none.
     */
    public static String getPluginSetting(String pluginID, String key, T0Session session)
        throws SQLException
    {
        List<PluginSetting> found = doSelect(new Criteria().where(whereOf(pluginID, key)), session);
        // If several rows match, the first one returned is used.
        return found.isEmpty() ? null : found.get(0).getValue();
    }

    /**
     * Stores the value of the plug-in's setting (replacing the one it had).
     */
    public static void setPluginSetting(String pluginID, String key, String value, T0Session session)
        throws SQLException
    {
        List<PluginSetting> found = doSelect(new Criteria().where(whereOf(pluginID, key)), session);
        // Updates the first matching row when there is one and otherwise creates a row, so a
        // second call with the same pair overwrites instead of adding.
        PluginSetting setting = found.isEmpty() ? new PluginSetting() : found.get(0);
        setting.setPluginID(pluginID);
        setting.setSettingKey(key);
        // A null value is stored as "", so getPluginSetting then returns "" rather than null.
        setting.setValue(value == null ? "" : value);
        setting.save(session);
    }

    /**
     * Forgets every setting of the plug-in (when it is removed).
     */
    public static void clearPluginSettings(String pluginID, T0Session session)
        throws SQLException
    {
        // A single delete by plug-in ID removes every key of that plug-in.
        doDelete(new Where(PluginSetting.PLUGINID, pluginID), session);
    }
}
