/*
 * Exposes administrator settings to modules by delegating typed reads and writes to Security, and
 * bulk loading and inserting to AdministratorSetting.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.db.AdministratorSetting;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;
import java.util.Map;

/**
 * Methods for reading and writing administrator settings.
 */
public class AdministratorSettingManager extends AbstractManager {
    
    public AdministratorSettingManager(Platform platform) {
        super(platform);
    }
    
    /**
     * Left empty, so settings written through this manager remain after the module deregisters.
     */
    @Override
    public void deregisterAll() {
        
    }
    
    /**
     * Each getter returns the setting in its own type, passing defaultValue through to Security
     * unchanged.
     */
    public String getAsString(UserContext context, AdminSettingKey uniqueKey, String defaultValue) {
        return Security.getAdministratorSettingAsString(context, uniqueKey, defaultValue);
    }
    
    /**
     * The setValue overloads for String, int, long and boolean differ only in value type, so the
     * argument's static type picks the Security overload that is called.
     */
    public void setValue(UserContext context, AdminSettingKey uniqueKey, String value) {
        Security.setAdministratorSetting(context, uniqueKey, value);
    }
    
    public int getAsInt(UserContext context, AdminSettingKey uniqueKey, int defaultValue) {
        return Security.getAdministratorSettingAsInt(context, uniqueKey, defaultValue);
    }
    
    public void setValue(UserContext context, AdminSettingKey uniqueKey, int value) {
        Security.setAdministratorSetting(context, uniqueKey, value);
    }
    
    public long getAsLong(UserContext context, AdminSettingKey uniqueKey, long defaultValue) {
        return Security.getAdministratorSettingAsLong(context, uniqueKey, defaultValue);
    }
    
    public void setValue(UserContext context, AdminSettingKey uniqueKey, long value) {
        Security.setAdministratorSetting(context, uniqueKey, value);
    }
        
    public boolean getAsBoolean(UserContext context, AdminSettingKey uniqueKey, boolean defaultValue) {
        return Security.getAdministratorSettingAsBoolean(context, uniqueKey, defaultValue);        

    }

    public  void setValue(UserContext context, AdminSettingKey uniqueKey, boolean value) {
        Security.setAdministratorSetting(context, uniqueKey, value);
    }

    public Map<AdminSettingKey, AdministratorSetting> getSettings(TNSession connection) throws SQLException {
        return AdministratorSetting.getSettings(connection);
    }

    /**
     * The namespace comes from this manager's platform, not from the caller, and the settings map
     * from getSettings is handed through with a trailing false argument.
     */
    public void insertAdministratorSetting(TNSession connection, String key, String value, Map<AdminSettingKey, AdministratorSetting> settings) throws SQLException {
        AdministratorSetting.insertAdministratorSetting(connection, platform.getNamespace(), key, value, settings, false);
    }

    /**
     * Static and given an explicit namespace, so it can drop any namespace's settings without a
     * manager instance.
     */
    public static void dropAdministratorSettings(Namespace ns, Context context)
            throws Exception {
        Security.dropAdministratorSettings(ns, context);
    }
}
