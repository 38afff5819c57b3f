package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.ITNSystemSettingInfo;
import com.dranotix.manager.core.db.settings.SettingFilter;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.manager.core.featureflags.DsmFeatureFlags;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the plug-ins add to the settings pages: tabs of their own, syslog, purge, scan and rank
 * settings, fieldsets, setting filters, audit plug-ins and SNS event types. Every entry is kept
 * with the namespace that registered it, so deregisterAll removes exactly one plug-in's entries.
 */
public class AdvancedSettingPlugin
{
    /**
     * The filter that takes in every advanced setting: it names no module and includes every key.
     */
    public static final SettingFilter FILTER_ALL_ADVANCED_SETTINGS = new SettingFilter(null)
    {
        @Override
        public String[] getInclude()
        {
            return null;
        }
    };

    /**
     * One registered entry and the namespace that registered it.
     */
    private static final class Entry<T>
    {
        final Namespace namespace;
        final ModuleCode moduleCode;
        final T item;

        Entry(Namespace namespace, ModuleCode moduleCode, T item)
        {
            this.namespace = namespace;
            this.moduleCode = moduleCode;
            this.item = item;
        }
    }

    private static final List<Entry<AdvancedSetting>> rankSettings = new ArrayList<Entry<AdvancedSetting>>();
    private static final Map<AdvancedSetting, Resource> rankGroups = new LinkedHashMap<AdvancedSetting, Resource>();
    private static final List<Entry<SyslogSetting>> syslogSettings = new ArrayList<Entry<SyslogSetting>>();
    private static final Map<String, Entry<DsmFeatureFlags>> syslogFeatureFlags = new LinkedHashMap<String, Entry<DsmFeatureFlags>>();
    private static final Map<String, Entry<Resource>> syslogNotes = new LinkedHashMap<String, Entry<Resource>>();
    private static final List<Entry<AdvancedSetting>> purgeSettings = new ArrayList<Entry<AdvancedSetting>>();
    private static final List<Entry<AdvancedSetting>> scanSettings = new ArrayList<Entry<AdvancedSetting>>();
    private static final List<Entry<TabSetting>> globalTabSettings = new ArrayList<Entry<TabSetting>>();
    private static final List<Entry<TabSetting>> advancedTabSettings = new ArrayList<Entry<TabSetting>>();
    private static final List<Entry<SettingsFieldset>> settingsFieldsets = new ArrayList<Entry<SettingsFieldset>>();
    private static final List<Entry<SettingFilter>> settingFilters = new ArrayList<Entry<SettingFilter>>();
    private static final List<Entry<SettingAuditPlugin>> settingAuditPlugins = new ArrayList<Entry<SettingAuditPlugin>>();
    private static final List<Entry<AbstractVisibilityTester>> scanCachePolicyVisibility = new ArrayList<Entry<AbstractVisibilityTester>>();
    private static final List<Entry<SnsEventType>> snsEventTypes = new ArrayList<Entry<SnsEventType>>();

    private AdvancedSettingPlugin()
    {
    }

    private static <T> List<T> items(List<Entry<T>> entries)
    {
        synchronized (entries)
        {
            List<T> list = new ArrayList<T>(entries.size());
            for (Entry<T> entry : entries)
            {
                list.add(entry.item);
            }
            return list;
        }
    }

    private static <T> void add(List<Entry<T>> entries, Namespace namespace, ModuleCode moduleCode, T item)
    {
        synchronized (entries)
        {
            entries.add(new Entry<T>(namespace, moduleCode, item));
        }
    }

    private static <T> void removeNamespace(List<Entry<T>> entries, Namespace namespace)
    {
        synchronized (entries)
        {
            entries.removeIf(entry -> entry.namespace.equals(namespace));
        }
    }

    private static ModuleCode moduleCodeOf(List<Entry<AdvancedSetting>> entries, AdvancedSetting setting)
    {
        synchronized (entries)
        {
            for (Entry<AdvancedSetting> entry : entries)
            {
                if (entry.item == setting)
                {
                    return entry.moduleCode;
                }
            }
        }
        return null;
    }

    /* ---- rank settings ---- */

    public static void registerRankSetting(Namespace namespace, ModuleCode moduleCode, Resource group, ITNSystemSettingInfo settingInfo)
    {
        AdvancedSetting setting = new AdvancedSetting(settingInfo);
        synchronized (rankSettings)
        {
            rankSettings.add(new Entry<AdvancedSetting>(namespace, moduleCode, setting));
            rankGroups.put(setting, group);
        }
    }

    /**
     * The rank settings by fieldset, in the order they were registered.
     */
    public static Map<Resource, List<AdvancedSetting>> getRankSettingMap()
    {
        Map<Resource, List<AdvancedSetting>> map = new LinkedHashMap<Resource, List<AdvancedSetting>>();
        synchronized (rankSettings)
        {
            for (Entry<AdvancedSetting> entry : rankSettings)
            {
                map.computeIfAbsent(rankGroups.get(entry.item), group -> new ArrayList<AdvancedSetting>()).add(entry.item);
            }
        }
        return map;
    }

    /**
     * A fieldset shows when one of the modules of its settings is visible.
     */
    public static boolean isRankSettingGroupVisible(Resource group, boolean userChooseToHideUnlicensedModules, ILimitedContext context)
    {
        synchronized (rankSettings)
        {
            for (Entry<AdvancedSetting> entry : rankSettings)
            {
                if (group.equals(rankGroups.get(entry.item)) && ManagerGlobals.isVisible(entry.moduleCode, userChooseToHideUnlicensedModules, context))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /* ---- syslog settings ---- */

    public static void registerSyslogSetting(Namespace namespace, SyslogSetting syslogSetting)
    {
        add(syslogSettings, namespace, null, syslogSetting);
    }

    public static void registerFeatureFlagForSyslogSettingVisible(Namespace namespace, String syslogCode, DsmFeatureFlags featureFlag)
    {
        synchronized (syslogFeatureFlags)
        {
            syslogFeatureFlags.put(syslogCode, new Entry<DsmFeatureFlags>(namespace, null, featureFlag));
        }
    }

    public static void registerNoteMessageKeyForSyslogSetting(Namespace namespace, String syslogCode, Resource noteMessage)
    {
        synchronized (syslogNotes)
        {
            syslogNotes.put(syslogCode, new Entry<Resource>(namespace, null, noteMessage));
        }
    }

    /**
     * The note shown under a syslog setting, or null.
     */
    public static Resource getNoteMessageKeyForSyslogSetting(String syslogCode)
    {
        synchronized (syslogNotes)
        {
            Entry<Resource> entry = syslogNotes.get(syslogCode);
            return entry == null ? null : entry.item;
        }
    }

    /**
     * The syslog settings by code. Left out: a setting whose feature flag is off for the tenant,
     * and, when the user hides unlicensed modules, one of which no module is visible.
     */
    public static Map<String, SyslogSetting> getSyslogSettingMap(boolean userChooseToHideUnlicensedModules, ILimitedContext context)
    {
        Map<String, SyslogSetting> map = new LinkedHashMap<String, SyslogSetting>();
        for (SyslogSetting setting : items(syslogSettings))
        {
            Entry<DsmFeatureFlags> flag;
            synchronized (syslogFeatureFlags)
            {
                flag = syslogFeatureFlags.get(setting.getSyslogCode());
            }
            if (flag != null && !FeatureFlagClient.instance().boolVariation(flag.item.getKey(), context.getTenantInfo().getID(), false))
            {
                continue;
            }
            boolean visible = !userChooseToHideUnlicensedModules;
            for (ModuleCode moduleCode : setting.getModuleCodes())
            {
                visible = visible || ManagerGlobals.isVisible(moduleCode, userChooseToHideUnlicensedModules, context);
            }
            if (visible)
            {
                map.put(setting.getSyslogCode(), setting);
            }
        }
        return map;
    }

    /* ---- purge and scan settings ---- */

    public static void registerPurgeSetting(Namespace namespace, ModuleCode moduleCode, ITNSystemSettingInfo settingInfo)
    {
        add(purgeSettings, namespace, moduleCode, new AdvancedSetting(settingInfo));
    }

    public static List<AdvancedSetting> getPurgeSettings()
    {
        return items(purgeSettings);
    }

    public static boolean isPurgeSettingVisible(AdvancedSetting setting, boolean userChooseToHideUnlicensedModules, UserContext context)
    {
        ModuleCode moduleCode = moduleCodeOf(purgeSettings, setting);
        return moduleCode == null || ManagerGlobals.isVisible(moduleCode, userChooseToHideUnlicensedModules, context);
    }

    public static void registerScanSetting(Namespace namespace, ModuleCode moduleCode, IHostSettingInfo settingInfo)
    {
        add(scanSettings, namespace, moduleCode, new AdvancedSetting(settingInfo));
    }

    public static List<AdvancedSetting> getScanSettings()
    {
        return items(scanSettings);
    }

    public static boolean isScanSettingVisible(AdvancedSetting setting, boolean userChooseToHideUnlicensedModules, UserContext context)
    {
        ModuleCode moduleCode = moduleCodeOf(scanSettings, setting);
        return moduleCode == null || ManagerGlobals.isVisible(moduleCode, userChooseToHideUnlicensedModules, context);
    }

    /* ---- tabs, fieldsets, filters ---- */

    public static void registerGlobalTabSetting(Namespace namespace, TabSetting tabSetting)
    {
        add(globalTabSettings, namespace, tabSetting.getModuleCode(), tabSetting);
    }

    public static List<TabSetting> getGlobalTabSettingList()
    {
        return items(globalTabSettings);
    }

    public static void registerAdvancedTabSetting(Namespace namespace, TabSetting tabSetting)
    {
        add(advancedTabSettings, namespace, tabSetting.getModuleCode(), tabSetting);
    }

    public static List<TabSetting> getAdvancedTabSettingList()
    {
        return items(advancedTabSettings);
    }

    public static void registerSettingsFieldset(Namespace namespace, SettingsFieldset settingsFieldset)
    {
        add(settingsFieldsets, namespace, null, settingsFieldset);
    }

    public static void deregisterSettingsFieldset(Namespace namespace, SettingsFieldset settingsFieldset)
    {
        synchronized (settingsFieldsets)
        {
            settingsFieldsets.removeIf(entry -> entry.namespace.equals(namespace) && entry.item == settingsFieldset);
        }
    }

    public static void deregisterSettingsFieldsets(Namespace namespace)
    {
        removeNamespace(settingsFieldsets, namespace);
    }

    public static List<SettingsFieldset> getSettingsFieldsets()
    {
        return items(settingsFieldsets);
    }

    public static void registerSettingFilter(Namespace namespace, SettingFilter settingFilter)
    {
        add(settingFilters, namespace, settingFilter.getModuleCode(), settingFilter);
    }

    /**
     * The setting filters by the module they are for.
     */
    public static Map<ModuleCode, SettingFilter> getSettingFilterMap()
    {
        Map<ModuleCode, SettingFilter> map = new LinkedHashMap<ModuleCode, SettingFilter>();
        synchronized (settingFilters)
        {
            for (Entry<SettingFilter> entry : settingFilters)
            {
                map.put(entry.moduleCode, entry.item);
            }
        }
        return map;
    }

    public static SettingFilter getSettingFilter(ModuleCode moduleCode)
    {
        return getSettingFilterMap().get(moduleCode);
    }

    /* ---- audit, scan cache policy, SNS ---- */

    public static void registerSettingAuditPlugin(Namespace namespace, SettingAuditPlugin plugin)
    {
        add(settingAuditPlugins, namespace, null, plugin);
    }

    /**
     * Whether a changed setting is shown in an audit description: the plug-in that recognizes the
     * setting's key decides; a key no plug-in recognizes is shown.
     */
    public static boolean isSettingAuditVisible(String uniqueKey, boolean hideUnlicensedModulesAuditDesc, ILimitedContext context)
    {
        for (SettingAuditPlugin plugin : items(settingAuditPlugins))
        {
            if (plugin.isRecognized(uniqueKey))
            {
                return plugin.isVisible(uniqueKey, hideUnlicensedModulesAuditDesc, context);
            }
        }
        return true;
    }

    public static void registerScanCachePolicyVisibility(Namespace namespace, AbstractVisibilityTester visibilityTester)
    {
        add(scanCachePolicyVisibility, namespace, null, visibilityTester);
    }

    /**
     * Visible when every registered tester allows it.
     */
    public static boolean isScanCachePolicyVisible(boolean userChooseToHideUnlicensedModules, UserContext context)
    {
        for (AbstractVisibilityTester tester : items(scanCachePolicyVisibility))
        {
            if (!tester.isVisible(userChooseToHideUnlicensedModules, context))
            {
                return false;
            }
        }
        return true;
    }

    public static void registerSnsEventType(Namespace namespace, SnsEventType snsEventType)
    {
        synchronized (snsEventTypes)
        {
            for (Entry<SnsEventType> entry : snsEventTypes)
            {
                if (entry.item.getEventID().equals(snsEventType.getEventID()))
                {
                    return;
                }
            }
            snsEventTypes.add(new Entry<SnsEventType>(namespace, null, snsEventType));
        }
    }

    public static List<SnsEventType> getSnsEventTypes()
    {
        return items(snsEventTypes);
    }

    /**
     * Removes everything the namespace registered.
     */
    public static void deregisterAll(Namespace namespace)
    {
        synchronized (rankSettings)
        {
            for (Entry<AdvancedSetting> entry : rankSettings)
            {
                if (entry.namespace.equals(namespace))
                {
                    rankGroups.remove(entry.item);
                }
            }
            rankSettings.removeIf(entry -> entry.namespace.equals(namespace));
        }
        removeNamespace(syslogSettings, namespace);
        synchronized (syslogFeatureFlags)
        {
            syslogFeatureFlags.values().removeIf(entry -> entry.namespace.equals(namespace));
        }
        synchronized (syslogNotes)
        {
            syslogNotes.values().removeIf(entry -> entry.namespace.equals(namespace));
        }
        removeNamespace(purgeSettings, namespace);
        removeNamespace(scanSettings, namespace);
        removeNamespace(globalTabSettings, namespace);
        removeNamespace(advancedTabSettings, namespace);
        removeNamespace(settingsFieldsets, namespace);
        removeNamespace(settingFilters, namespace);
        removeNamespace(settingAuditPlugins, namespace);
        removeNamespace(scanCachePolicyVisibility, namespace);
        removeNamespace(snsEventTypes, namespace);
    }

    /**
     * A tab of a plug-in's own on the system settings page (global) or on the settings of a
     * computer or policy (advanced). Its settings are the ones built with its settingsList, and it
     * shows its own JSP. The hooks are called by the page in turn: init, onLoad, onPostback,
     * doValidate, onSave and saveCachedObjects.
     */
    public static abstract class TabSetting
    {
        protected final List<AdvancedSetting> settingsList = new ArrayList<AdvancedSetting>();
        protected UserContext context;
        protected String cacheGUID;
        private final ModuleCode moduleCode;
        private final String id;
        private final Resource title;
        private final String jspPath;
        private final String helpLink;

        protected TabSetting(ModuleCode moduleCode, String id, Resource title, String jspPath, String helpLink)
        {
            this.moduleCode = moduleCode;
            this.id = id;
            this.title = title;
            this.jspPath = jspPath;
            this.helpLink = helpLink;
        }

        public ModuleCode getModuleCode()
        {
            return moduleCode;
        }

        public String getID()
        {
            return id;
        }

        public Resource getTitle()
        {
            return title;
        }

        public String getJspPath()
        {
            return jspPath;
        }

        public String getHelpLink()
        {
            return helpLink;
        }

        public List<AdvancedSetting> getSettingsList()
        {
            return Collections.unmodifiableList(settingsList);
        }

        /**
         * A global tab that only the primary tenant's administrators see.
         */
        public boolean isT0()
        {
            return false;
        }

        /**
         * Called on every request before the data is loaded.
         */
        public void init(String cacheGUID, UserContext context)
        {
            this.cacheGUID = cacheGUID;
            this.context = context;
        }

        /**
         * Called after the tab's settings are loaded.
         */
        public void onLoad()
        {
        }

        public void onPostback(AdvancedHttpServletRequest request, boolean globalScope)
        {
        }

        public void onSave(AdvancedHttpServletRequest request, boolean globalScope)
        {
        }

        public void doValidate(ResourceManager rm, TNSession session)
            throws ValidationException
        {
        }

        /**
         * The tab shows when its module is visible to the user.
         */
        public boolean isTabVisible(boolean userChooseToHideUnlicensedModules)
        {
            return moduleCode == null || ManagerGlobals.isVisible(moduleCode, userChooseToHideUnlicensedModules, context);
        }

        /**
         * True when the tab keeps data of its own on a computer or policy extension, loaded with
         * doLoadExtension.
         */
        public boolean needLoadExtension()
        {
            return false;
        }

        public void doLoadExtension(Host host, List<SecurityProfile> securityProfileChain, ResourceManager rm, boolean showCombinedModeFieldset, TNSession session)
            throws SQLException
        {
        }

        /**
         * True when saving the tab changes a computer or policy extension, with doChangeExtension.
         */
        public boolean needChangeExtension()
        {
            return false;
        }

        /**
         * Changes the extension of the host (when one is edited) or the policy; true when it
         * changed, so that the host or policy is saved and sent to its agents.
         */
        public boolean doChangeExtension(Host host, SecurityProfile securityProfile, boolean globalScope)
        {
            return false;
        }

        /**
         * Saves what the tab keeps between requests under its cache GUID.
         */
        public void saveCachedObjects()
        {
        }
    }

    /**
     * Tells which changed settings a plug-in owns in an audit description, and whether they are
     * shown.
     */
    public static abstract class SettingAuditPlugin
    {
        public abstract boolean isRecognized(String uniqueKey);

        public abstract boolean isVisible(String uniqueKey, boolean hideUnlicensedModulesAuditDesc, ILimitedContext context);
    }

    /**
     * A kind of event that can be sent to SNS, with the label that says which module it is used
     * with.
     */
    public static class SnsEventType
    {
        private final String eventID;
        private final Resource usedWith;

        public SnsEventType(String eventID, Resource usedWith)
        {
            this.eventID = eventID;
            this.usedWith = usedWith;
        }

        public String getEventID()
        {
            return eventID;
        }

        public Resource getUsedWith()
        {
            return usedWith;
        }
    }

    /**
     * The syslog forwarding of a module's events: the syslog configuration chosen for a computer
     * or policy, the event formats the module can send, and the limit of events per minute.
     */
    public static class SyslogSetting
    {
        private final ModuleCode[] moduleCodes;
        private final int[] supportedEventFormats;
        private final String syslogCode;
        private final String name;
        private final DynamicListAdvancedSetting syslogConfiguration;
        private final AdvancedSetting generatedEventsPerMinute;

        public SyslogSetting(ModuleCode[] moduleCodes, int[] supportedEventFormats, String syslogCode, String name, ISettingInfo syslogConfigurationID, ISettingInfo generatedEventsPerMinute)
        {
            this.moduleCodes = moduleCodes;
            this.supportedEventFormats = supportedEventFormats;
            this.syslogCode = syslogCode;
            this.name = name;
            this.syslogConfiguration = new DynamicListAdvancedSetting(syslogConfigurationID);
            this.generatedEventsPerMinute = new AdvancedSetting(generatedEventsPerMinute);
        }

        public ModuleCode[] getModuleCodes()
        {
            return moduleCodes;
        }

        public String getSyslogCode()
        {
            return syslogCode;
        }

        public String getName()
        {
            return name;
        }

        public DynamicListAdvancedSetting getSyslogConfiguration()
        {
            return syslogConfiguration;
        }

        public AdvancedSetting getGeneratedEventsPerMinute()
        {
            return generatedEventsPerMinute;
        }

        public boolean canSupportEventFormat(int eventFormat)
        {
            for (int format : supportedEventFormats)
            {
                if (format == eventFormat)
                {
                    return true;
                }
            }
            return false;
        }
    }
}
