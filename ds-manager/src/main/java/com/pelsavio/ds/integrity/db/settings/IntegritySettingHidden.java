/*
 * Declares the integrity plugin's settings as static constants, each built from a key under
 * IntegrityPluginConstants.NAMESPACE, a scope (HOST or SYSTEM), a host-update flag and a default
 * value. Every setting constructor is handed the shared settingsMap, and no code in this class
 * writes to that map directly. A second map, tesExcludedAttributes, is filled in a static block
 * and maps eleven rule type names to their excluded-attribute settings. The class works only
 * because Java runs static initializers in source order, so each map must be declared before the
 * fields or block that use it.
 */
package com.pelsavio.ds.integrity.db.settings;

import com.dranotix.manager.core.db.SystemSetting.REQUIRES_HOST_UPDATE;
import com.dranotix.manager.core.db.SystemSetting.SETTING_TYPE;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.ISystemSettingInfo;
import com.dranotix.manager.core.db.settings.IT0SystemSettingInfo;
import com.dranotix.manager.core.db.settings.ITNSystemSettingInfo;
import com.dranotix.manager.core.db.settings.SettingInfo.VRPair;
import com.dranotix.manager.core.db.settings.T0SettingInfo;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.dranotix.manager.core.db.settings.TNSettingInfo.TNSettingInfoBoolean;
import com.dranotix.manager.core.db.settings.TNSettingInfo.TNSettingInfoInteger;
import com.dranotix.manager.core.db.settings.TNSettingInfo.TNSettingInfoIntegerRange;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.platform.objects.HiddenSettingKey;
import com.pelsavio.ds.platform.objects.SettingKey;

import java.util.HashMap;
import java.util.Map;

import static com.pelsavio.ds.platform.objects.PlatformResources.NO;
import static com.pelsavio.ds.platform.objects.PlatformResources.SETTINGS_YES_JUSTAGGREGATE;
import static com.pelsavio.ds.platform.objects.PlatformResources.SETTINGS_YES_VIAHEATBEAT;

/**
 * Holds only static members, so each setting object is created once, when the class is first
 * initialized.
 */
public class IntegritySettingHidden {
    /**
     * Must stay the first static field: static initializers run top to bottom, so every
     * constructor below receives this already-built map, and moving it lower would hand them null
     * instead.
     */
    public static final Map<String, ISettingInfo> settingsMap = new HashMap<String, ISettingInfo>();
    /**
     * One of three HOST-scoped settings in the class, with maxIntegrityEntitiesPerPass and
     * collectFullIntegrityEvents; every other setting is SYSTEM-scoped.
     */
    public static final IHostSettingInfo maxIntegrityEventsPerPass = new TNSettingInfo.TNSettingInfoInteger(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.maxIntegrityEventsPerPass"), 500, 0);
    /**
     * HiddenSettingKey takes a third, human-readable label besides the namespace and key, unlike
     * SettingKey. The same form is used for maxIntegrityEntitiesToPurgePerPass,
     * useCascadeDeleteToPruneAttribute2s and schemaVersion. Its default of 3000 sits under a
     * separate key from the 500 of maxIntegrityEventsPerPass.
     */
    public static final IT0SystemSettingInfo maxIntegrityEventsPerPassT0Override = new T0SettingInfo.T0SettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new HiddenSettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.maxIntegrityEventsPerPassT0Override", "Max Integrity Events batch size to retrieve from the agent (T0 Override)"), 3000, 0);

    /**
     * The only float-typed setting here, defaulting to 0.5f.
     */
    public static final ITNSystemSettingInfo failedIntegrityLocksThresholdMultiplier = new TNSettingInfo.TNSettingInfoFloat(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.failedIntegrityLocksThresholdMultiplier"), 0.5f, 0);
    public static final IHostSettingInfo maxIntegrityEntitiesPerPass = new TNSettingInfo.TNSettingInfoInteger(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.maxIntegrityEntitiesPerPass"), 500, 0);
    /**
     * The default of 100 is below the 5000 default of the next setting, but nothing in this class
     * enforces that ordering if either value is changed.
     */
    public static final ITNSystemSettingInfo minIntegrityEntitiesToPurge = new TNSettingInfo.TNSettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.minIntegrityEntitiesToPurge"), 100, 0);
    public static final ITNSystemSettingInfo maxIntegrityEntitiesToPurgePerPass = new TNSettingInfo.TNSettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new HiddenSettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.maxIntegrityEntitiesToPurgePerPass", "Maximum Integrity Entities Pruned Per Pass"), 5000, 0);

    @Deprecated
    public static final ITNSystemSettingInfo purgeUnusedBaselines = new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.purgeUnusedBaselines"), true);

    /**
     * The field name and the stored key differ: the key ends in gridTimeBetweenFailWarnings, so
     * anything looking it up by string must use that exact key.
     */
    public static final ITNSystemSettingInfo gridTimeBetweenFailedWarningsOverride = new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.gridTimeBetweenFailWarnings"), "", 0);

    /**
     * The key ends in memoryPerTESRule, without the Override suffix that the field name carries.
     */
    public static final ITNSystemSettingInfo memoryPerTESRuleOverride = new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.memoryPerTESRule"), "", 0);
    /**
     * Allowed values are given as value/resource pairs "1", "2" and "0". The default "1" is the
     * first pair, so a new install gets the SETTINGS_YES_VIAHEATBEAT choice.
     */
    public static final IHostSettingInfo collectFullIntegrityEvents = new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.collectFullIntegrityEvents"), new VRPair[]{new VRPair("1", SETTINGS_YES_VIAHEATBEAT), new VRPair("2", SETTINGS_YES_JUSTAGGREGATE), new VRPair("0", NO)}, "1", 0);

    @Deprecated
    public static final IT0SystemSettingInfo agentVersionSupportingAgentlessLinuxIM = new T0SettingInfo.T0SettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.agentVersionSupportForLinuxIM"), "10.10.0.0", 0);

    public static final ITNSystemSettingInfo enableAgentlessLinuxIM = new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.enableAgentlessLinuxIM"), false);


    /**
     * These eleven names become the keys of tesExcludedAttributes. HashMap lookups on String keys
     * are case-sensitive, so a lookup with "file" instead of "File" returns null.
     */
    private final static String DIRECTORY = "Directory";
    private final static String FILE = "File";
    private final static String REGISTRYKEY = "RegistryKey";
    private final static String REGISTRYVALUE = "RegistryValue";
    private final static String SERVICE = "Service";
    private final static String PROCESS = "Process";
    private final static String INSTALLEDSOFTWARE = "InstalledSoftware";
    private final static String PORT = "Port";
    private final static String GROUP = "Group";
    private final static String USER = "User";
    private final static String WQL = "Wql";


    /**
     * Six comma-separated attribute names, shared as the default by the directory, file, registry
     * key and registry value settings.
     */
    private static final String defaultExcludedList = "lastModified,created,lastAccessed,group,owner,permissions";

    public static final ITNSystemSettingInfo excludedAttributesForDirectory = new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.excludedAttributes.directory"), defaultExcludedList, 0);
    public static final ITNSystemSettingInfo excludedAttributesForFile = new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.excludedAttributes.file"), defaultExcludedList, 0);
    /**
     * The concatenation yields eight names: the six shared ones followed by securityDescriptorSize
     * and securityDescriptorControl, all still comma-separated.
     */
    public static final ITNSystemSettingInfo excludedAttributesForRegistryKey = new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.excludedAttributes.registryKey"), defaultExcludedList + ",securityDescriptorSize,securityDescriptorControl", 0);
    public static final ITNSystemSettingInfo excludedAttributesForRegistryValue = new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.excludedAttributes.registryValue"), defaultExcludedList, 0);
    /**
     * Service, process, installed software and port each get their own literal list instead of the
     * shared default. Service repeats permissions, owner and group in a different order and adds
     * logOnAs and processID.
     */
    public static final ITNSystemSettingInfo excludedAttributesForService = new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.excludedAttributes.service"), "permissions,owner,group,logOnAs,processID", 0);
    public static final ITNSystemSettingInfo excludedAttributesForProcess = new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.excludedAttributes.process"), "group,parent,threads,user", 0);
    public static final ITNSystemSettingInfo excludedAttributesForInstalledSoftware = new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.excludedAttributes.installedSoftware"), "installedDate", 0);
    public static final ITNSystemSettingInfo excludedAttributesForPort = new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.excludedAttributes.port"), "created,processID,user", 0);
    /**
     * Group, user and WQL default to empty strings, unlike the other eight rule types.
     */
    public static final ITNSystemSettingInfo excludedAttributesForGroup = new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.excludedAttributes.group"), "", 0);
    public static final ITNSystemSettingInfo excludedAttributesForUser = new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.excludedAttributes.user"), "", 0);
    public static final ITNSystemSettingInfo excludedAttributesForWql = new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.excludedAttributes.wql"), "", 0);

    /**
     * Written only by the static block below, which puts one entry per rule type constant, eleven
     * in all. Lookups with any other name return null.
     */
    public static final Map<String, ITNSystemSettingInfo> tesExcludedAttributes = new HashMap<String, ITNSystemSettingInfo>();

    // Static code block to initialize a map of TES rule type names to its matching TNSetting info.
    static {
        // This block must stay below the excludedAttributesFor fields. If it ran before them, each
        // put would store null, because those static fields would not yet be assigned.
        tesExcludedAttributes.put(DIRECTORY, excludedAttributesForDirectory);
        tesExcludedAttributes.put(FILE, excludedAttributesForFile);
        tesExcludedAttributes.put(REGISTRYKEY, excludedAttributesForRegistryKey);
        tesExcludedAttributes.put(REGISTRYVALUE, excludedAttributesForRegistryValue);
        tesExcludedAttributes.put(GROUP, excludedAttributesForGroup);
        tesExcludedAttributes.put(INSTALLEDSOFTWARE, excludedAttributesForInstalledSoftware);
        tesExcludedAttributes.put(PORT, excludedAttributesForPort);
        tesExcludedAttributes.put(PROCESS, excludedAttributesForProcess);
        tesExcludedAttributes.put(SERVICE, excludedAttributesForService);
        tesExcludedAttributes.put(USER, excludedAttributesForUser);
        tesExcludedAttributes.put(WQL, excludedAttributesForWql);
    }

    /**
     * The four entity lock overrides are string settings with empty defaults, so no numeric
     * parsing or range checking happens in this class.
     */
    public static final ITNSystemSettingInfo entityLockPoolOverrideMaxActivePerCPU = new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.entityLockPoolOverride.maxActivePerCPU"), "", 0);
    public static final ITNSystemSettingInfo entityLockPoolOverrideMaxWait = new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.entityLockPoolOverride.maxWait"), "", 0);
    public static final ITNSystemSettingInfo entityLockPoolOverrideWhenExhaustedAction = new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.entityLockPoolOverride.whenExhaustedAction"), "", 0);
    public static final ITNSystemSettingInfo entityLockPurgeTimeoutOverride = new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.entityLockPurgeTimeoutOverride"), "", 0);

    /**
     * The settings.operational.oneTime keys are all booleans defaulting to false, under a key
     * prefix distinct from the settings.configuration prefix used by the rest.
     */
    public static final ITNSystemSettingInfo initializeDashboardWidgets = new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.operational.oneTime.initializeDashboardWidgets"), false);
    public static final ITNSystemSettingInfo migrateCoreDataToPlugin = new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.operational.oneTime.migrateCoreDataToPlugin"), false);
    public static final ITNSystemSettingInfo migrateAlertData = new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.operational.oneTime.migrateAlertData"), false);
    public static final ITNSystemSettingInfo migrateCounterMatchData = new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.operational.oneTime.migrateCounterMatchData"), false);
    public static final ITNSystemSettingInfo migrateScheduledTaskData = new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.operational.oneTime.migrateScheduledTaskData"), false);
    public static final ITNSystemSettingInfo migrateRightsToPlugin = new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.operational.oneTime.migrateRightsToPlugin"), false);
    /**
     * TNSettingInfoBoolean here is the same nested class written elsewhere as
     * TNSettingInfo.TNSettingInfoBoolean; the import just shortens the reference.
     */
    public static final ITNSystemSettingInfo migrateDashboardSettingsToPlugin = new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.operational.oneTime.migrateDashboardSettingsToPlugin"), false);

    public static final ITNSystemSettingInfo basePolicyIMScanCacheAssignment = new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.operational.oneTime.basePolicyIMScanCacheAssignment"), false);

    /**
     * Declared as ISystemSettingInfo rather than ITNSystemSettingInfo, so callers see only the
     * methods of that interface.
     */
    public static final ISystemSettingInfo maxTrustedBaselineCacheEntries = new TNSettingInfoInteger(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.maxTrustedBaselineCacheEntries"), 10000, 0);
    /**
     * The only setting in the class with REQUIRES_HOST_UPDATE.TRUE. It is also the only
     * range-typed setting, taking four integer arguments (1, 100, 25, 20) whose roles are fixed by
     * the TNSettingInfoIntegerRange constructor.
     */
    public static final ISystemSettingInfo IMCpuUsageLowLimit = new TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.IMCpuUsageLowLimit"), 1, 100, 25, 20);

    /**
     * Both report limits are string overrides with empty defaults, so nothing here checks that a
     * stored value is a number.
     */
    public static final IT0SystemSettingInfo integrityDetailedChangeReportMaxEventsPerHostOverride = new T0SettingInfo.T0SettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.integrityDetailedChangeReportMaxEventsPerHostOverride"), "", 0);
    public static final IT0SystemSettingInfo integrityDetailedChangeReportMaxEventsOverride = new T0SettingInfo.T0SettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.integrityDetailedChangeReportMaxEventsOverride"), "", 0);

    /**
     * The field name and the key wording differ: the key is pruneAttribute2sUsingCascadeDelete,
     * and the hidden label describes it as applying to MSSQL.
     */
    public static final ITNSystemSettingInfo useCascadeDeleteToPruneAttribute2s = new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new HiddenSettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.pruneAttribute2sUsingCascadeDelete", "Use Cascade Delete to prune Attribute2s table in MSSQL"), false);

    /**
     * One of two boolean settings defaulting to true, the other being purgeUnusedBaselines.
     */
    public static final ITNSystemSettingInfo showUnresolvedRecommendationsInfoInPolicyPage = new TNSettingInfo.TNSettingInfoBoolean(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.showUnresolvedRecommendationsInfoInPolicyPage"), true);

    /**
     * The version is kept as a string defaulting to "0.0.0". Plain string comparison would rank
     * "0.10.0" below "0.9.0", so version comparisons need the dotted parts compared as numbers.
     */
    public static final ITNSystemSettingInfo schemaVersion = new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new HiddenSettingKey(IntegrityPluginConstants.NAMESPACE, "settings.configuration.integritySchemaVersion", "Integrity Monitoring Plugin Schema Version"), "0.0.0", 0);
}
