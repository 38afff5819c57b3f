/*
 * Gives one platform a namespaced front end to the shared setting registries. Each register and
 * deregister method forwards to a static method on AdvancedSettingPlugin or SettingChangeHandler
 * and passes platform.getNamespace(), which ties the entry to this platform. The getters pass no
 * namespace and return what those classes hold. deregisterAll hands the same namespace to the
 * deregisterAll of both classes.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.db.AdvancedSetting;
import com.dranotix.manager.core.db.AdvancedSettingPlugin;
import com.dranotix.manager.core.db.SettingsFieldset;
import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.ISystemSettingInfo;
import com.dranotix.manager.core.db.settings.ITNSystemSettingInfo;
import com.dranotix.manager.core.db.settings.SettingFilter;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.manager.core.featureflags.DsmFeatureFlags;
import com.pelsavio.manager.core.messaging.SettingChangeHandler;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An accessor for the SystemSettingManager interface.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class SystemSettingManager extends AbstractManager {
    public static final Log log = LogFactory.getLog(SystemSettingManager.class);


    // This method is static, so it needs no manager instance and carries no namespace. The session
    // and the maps go straight to SystemSetting.initSystemSettings, and any SQLException from it
    // reaches the caller. @SafeVarargs is allowed here because the method is static.
    @SafeVarargs
    public static void initSystemSettings(TNSession session, Map<String, ISettingInfo>... maps) throws SQLException {
        SystemSetting.initSystemSettings(session, maps);
    }

    // The setting is filed under both the module code and the resource group. getRankSettingMap
    // returns the rank settings keyed by Resource.
    public void registerRankSetting(ModuleCode mc, Resource group, ITNSystemSettingInfo settingInfo) {
        AdvancedSettingPlugin.registerRankSetting(platform.getNamespace(), mc, group, settingInfo);
    }

    // No namespace is passed, so this lookup is not narrowed to what this platform registered.
    public Map<Resource, List<AdvancedSetting>> getRankSettingMap() {
        return AdvancedSettingPlugin.getRankSettingMap();
    }

    // The callback is keyed by the setting and by this platform's namespace. deregisterAll passes
    // the same namespace to SettingChangeHandler.
    public void registerOnSystemSettingChangeCallback(ISystemSettingInfo settingName,
                                                      IVoidCallback<SettingChangeHandler.SettingChangeCallbackData, Exception> cb) {
        SettingChangeHandler.registerOnSystemSettingChangeCallback(platform.getNamespace(), settingName, cb);
    }

    // This is the plain registration, with no feature flag and no note. Both overloads below make
    // this same call first.
    public void registerSyslogSetting(AdvancedSettingPlugin.SyslogSetting syslogSetting) {
        AdvancedSettingPlugin.registerSyslogSetting(platform.getNamespace(), syslogSetting);
    }

    /**
     * Register syslog setting with specific feature flag.
     * The syslog setting will be hide when FF turned off
     */
    public void registerSyslogSetting(AdvancedSettingPlugin.SyslogSetting syslogSetting, String syslogCode, DsmFeatureFlags featureFlag) {
        // The setting is registered first, and then syslogCode is tied to featureFlag under the
        // same namespace. The code is passed apart from syslogSetting, so the caller supplies the
        // key that the flag, and in the next overload the note, are filed under.
        AdvancedSettingPlugin.registerSyslogSetting(platform.getNamespace(), syslogSetting);
        AdvancedSettingPlugin.registerFeatureFlagForSyslogSettingVisible(platform.getNamespace(), syslogCode, featureFlag);
    }

    /**
     * Register syslog setting with specific feature flag and note message.
     * The syslog setting will be hide when FF turned off.
     */
    public void registerSyslogSetting(AdvancedSettingPlugin.SyslogSetting syslogSetting, String syslogCode,
                                      DsmFeatureFlags featureFlag, Resource noteMessageResource) {
        AdvancedSettingPlugin.registerSyslogSetting(platform.getNamespace(), syslogSetting);
        AdvancedSettingPlugin.registerFeatureFlagForSyslogSettingVisible(platform.getNamespace(), syslogCode, featureFlag);
        // The third step adds the note resource under the same syslogCode.
        AdvancedSettingPlugin.registerNoteMessageKeyForSyslogSetting(platform.getNamespace(), syslogCode, noteMessageResource);
    }

    // Both arguments pass straight through. Which entries are left out for unlicensed modules, or
    // for the context, is decided inside AdvancedSettingPlugin.
    public Map<String, AdvancedSettingPlugin.SyslogSetting> getSyslogSettingMap(boolean userChooseToHideUnlicensedModules,
                                                                                ILimitedContext context) {
        return AdvancedSettingPlugin.getSyslogSettingMap(userChooseToHideUnlicensedModules, context);
    }

    // Purge settings take a system-level ITNSystemSettingInfo, while registerScanSetting below
    // takes an IHostSettingInfo. Both are filed under the module code.
    public void registerPurgeSetting(ModuleCode mc, ITNSystemSettingInfo settingInfo) {
        AdvancedSettingPlugin.registerPurgeSetting(platform.getNamespace(), mc, settingInfo);
    }

    public void registerScanSetting(ModuleCode mc, IHostSettingInfo settingInfo) {
        AdvancedSettingPlugin.registerScanSetting(platform.getNamespace(), mc, settingInfo);
    }

    // Global and advanced tabs go to separate registries. Only the advanced list has a getter in
    // this class.
    public void registerGlobalTabSetting(AdvancedSettingPlugin.TabSetting tabSetting) {
        AdvancedSettingPlugin.registerGlobalTabSetting(platform.getNamespace(), tabSetting);
    }

    public void registerAdvancedTabSetting(AdvancedSettingPlugin.TabSetting tabSetting) {
        AdvancedSettingPlugin.registerAdvancedTabSetting(platform.getNamespace(), tabSetting);
    }

    public List<AdvancedSettingPlugin.TabSetting> getAdvancedTabSettingList() {
        return AdvancedSettingPlugin.getAdvancedTabSettingList();
    }

    public Collection<SettingsFieldset> getSettingsFieldsets() {
        return AdvancedSettingPlugin.getSettingsFieldsets();
    }

    public void registerSettingsFieldset(SettingsFieldset settingsFieldset) {
        AdvancedSettingPlugin.registerSettingsFieldset(platform.getNamespace(), settingsFieldset);
    }

    // This takes one fieldset. deregisterSettingsFieldsets below takes only the namespace.
    public void deregisterSettingsFieldset(SettingsFieldset settingsFieldset) {
        AdvancedSettingPlugin.deregisterSettingsFieldset(platform.getNamespace(), settingsFieldset);
    }

    public void deregisterSettingsFieldsets() {
        AdvancedSettingPlugin.deregisterSettingsFieldsets(platform.getNamespace());
    }

    public void registerSettingFilter(SettingFilter settingFilter) {
        AdvancedSettingPlugin.registerSettingFilter(platform.getNamespace(), settingFilter);
    }

    public Map<ModuleCode, SettingFilter> getSettingFilterMap() {
        return AdvancedSettingPlugin.getSettingFilterMap();
    }

    // The lookup is by ModuleCode alone, with no namespace.
    public SettingFilter getSettingFilter(ModuleCode moduleCode) {
        return AdvancedSettingPlugin.getSettingFilter(moduleCode);
    }

    public void registerSettingAuditPlugin(AdvancedSettingPlugin.SettingAuditPlugin plugin) {
        AdvancedSettingPlugin.registerSettingAuditPlugin(platform.getNamespace(), plugin);
    }

    public void registerScanCachePolicyVisibility(AbstractVisibilityTester visibilityTester) {
        AdvancedSettingPlugin.registerScanCachePolicyVisibility(platform.getNamespace(), visibilityTester);
    }

    protected SystemSettingManager(Platform platform) {
        super(platform);
    }

    // AdvancedSettingPlugin is cleared for this namespace before SettingChangeHandler.
    // initSystemSettings works through SystemSetting with no namespace, so nothing from it is
    // passed here.
    @Override
    public void deregisterAll() {
        AdvancedSettingPlugin.deregisterAll(platform.getNamespace());
        SettingChangeHandler.deregisterAll(platform.getNamespace());
    }
}
