/*
 * Describes each settings module of the API by a setting prefix, optional documentation types,
 * setting keys exclusive to the default policy, and a namespace, all fixed per constant. The
 * static init method then fills in each constant's setting implementation classes, setting maps
 * and module code, and builds its SettingCollections. Each module loads in its own try block, so
 * one failing module leaves the others loaded. isVisible decides per user context whether a module
 * is shown, and returns false for any module whose init block did not finish. Getters for the
 * values that init sets return null until init has run.
 */
package com.pelsavio.ds.api.base.setting.objects;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.antimalware.AntiMalwarePluginConstants;
import com.pelsavio.ds.antimalware.db.settings.ActivityMonitoringSettingEditable;
import com.pelsavio.ds.antimalware.db.settings.AntiMalwareSettingEditable;
import com.pelsavio.ds.antimalware.db.settings.WebReputationSettingEditable;
import com.pelsavio.ds.api.base.setting.impl.SettingCollections;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingEditable;
import com.pelsavio.ds.hostedservice.db.settings.HostedServiceSettingEditable;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingEditable;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.settings.LogInspectionSettingEditable;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.settings.DeepPacketInspectionSettingEditable;
import com.pelsavio.ds.network.db.settings.FirewallSettingEditable;
import com.pelsavio.ds.network.db.settings.NetworkSettingEditable;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.sap.SAPPluginConstants;
import com.pelsavio.ds.sap.db.settings.SAPSettingEditable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public enum ModuleMetadata {
    /**
     * Each constant passes, in order, swagger doc types, setting prefix, a set of keys exclusive
     * to the default policy, and a namespace. Most constants give a single-key exclusive set and
     * null for the other two.
     */
    AM(null, "antiMalware",
            new HashSet<>(Arrays.asList("settings.configuration.antiMalwareState")), null),
    AC(null, "applicationControl",
            new HashSet<>(Arrays.asList("settings.configuration.appControlState")), null),
    FW(null, "firewall",
            new HashSet<>(Arrays.asList("settings.configuration.networkControlState")), null),
    /**
     * HS is the only constant with documentation types. Like PL, it has no exclusive keys, so
     * getDefaultPolicyExclusiveSettingKeys returns null for both.
     */
    HS(new String[]{"DSM_SWAGGER_DOC_TYPE:DSAAS"}, "hostedServices", null, null),
    IM(null, "integrityMonitoring",
            new HashSet<>(Arrays.asList("settings.configuration.systemIntegrityState")), null),
    IPS(null, "intrusionPrevention",
            new HashSet<>(Arrays.asList("settings.configuration.vulnerabilityShieldState")), null),
    LI(null, "logInspection",
            new HashSet<>(Arrays.asList("settings.configuration.logInspectionState")), null),
    /**
     * PL is the only constant with a namespace, CoreNamespace.CNS.
     */
    PL(null, "platform", null, CoreNamespace.CNS),
    SAP(null, "sap",
            new HashSet<>(Arrays.asList("settings.configuration.sapState")), null),
    WRS(null, "webReputation",
            new HashSet<>(Arrays.asList("settings.configuration.webReputationEnabled")), null),
    SENSING(null, "activityMonitoring",
            new HashSet<>(Arrays.asList("settings.configuration.sensingModeEnabled")), null);

    // Loads the setting sources of each module; a module whose classes fail to load stays invisible
    public static void init() {
        // Every block assigns the class list, the map list and the module code before constructing
        // SettingCollections with the constant, so those fields are already set when the
        // collection is built. It sets settingsLoaded last. A Throwable, such as a linkage error
        // when a plugin class cannot be loaded, skips that flag but leaves any fields already
        // assigned in place.
        try {
            AM._sourceSettingImplClasses = new ArrayList<>(
                    Arrays.asList(AntiMalwareSettingEditable.class));
            AM._sourceSettingMaps = new ArrayList<>(Arrays.asList(AntiMalwareSettingEditable.settingsMap));
            AM._sourceModuleCode = AntiMalwarePluginConstants.AM;

            AM._validExtensionSettings = new SettingCollections(AM);

            AM.settingsLoaded = true;
        } catch (Throwable t) {
            //silently catch, result is that the AM module is not visible nor authorized
        }

        try {
            AC._sourceSettingImplClasses = new ArrayList<>(
                    Arrays.asList(AppControlSettingEditable.class));
            AC._sourceSettingMaps = new ArrayList<>(Arrays.asList(AppControlSettingEditable.settingsMap));
            AC._sourceModuleCode = AppControlPluginConstants.AC;

            AC._validExtensionSettings = new SettingCollections(AC);

            AC.settingsLoaded = true;
        } catch (Throwable t) {
            //silently catch, result is that the AC module is not visible nor authorized
        }

        try {
            // FW draws on two sources, and its classes and their maps are listed in the same
            // order, firewall then network.
            FW._sourceSettingImplClasses = new ArrayList<>(
                    Arrays.asList(FirewallSettingEditable.class, NetworkSettingEditable.class));
            FW._sourceSettingMaps = new ArrayList<>(
                    Arrays.asList(FirewallSettingEditable.settingsMap, NetworkSettingEditable.settingsMap));
            FW._sourceModuleCode = NetworkPluginConstants.FW;

            FW._validExtensionSettings = new SettingCollections(FW);

            FW.settingsLoaded = true;
        } catch (Throwable t) {
            //silently catch, result is that the FW module is not visible nor authorized
        }

        try {
            HS._sourceSettingImplClasses = new ArrayList<>(Arrays.asList(HostedServiceSettingEditable.class));
            HS._sourceSettingMaps = new ArrayList<>(Arrays.asList(HostedServiceSettingEditable.settingsMap));

            HS._validExtensionSettings = new SettingCollections(HS);
            // HS and PL get no module code. shouldAlwaysBeVisible makes isVisible return true for
            // them without consulting the module code or licensing.
            HS.shouldAlwaysBeVisible = true;

            HS.settingsLoaded = true;
        } catch (Throwable t) {
            //silently catch, result is that the HS module is not visible nor authorized
        }

        try {
            IM._sourceSettingImplClasses = new ArrayList<>(Arrays.asList(IntegritySettingEditable.class));
            IM._sourceSettingMaps = new ArrayList<>(Arrays.asList(IntegritySettingEditable.settingsMap));
            IM._sourceModuleCode = IntegrityPluginConstants.IM;

            IM._validExtensionSettings = new SettingCollections(IM);

            IM.settingsLoaded = true;
        } catch (Throwable t) {
            //silently catch, result is that the IM module is not visible nor authorized
        }

        try {
            IPS._sourceSettingImplClasses = new ArrayList<>(
                    Arrays.asList(DeepPacketInspectionSettingEditable.class));
            IPS._sourceSettingMaps = new ArrayList<>(Arrays.asList(DeepPacketInspectionSettingEditable.settingsMap));
            // IPS takes its module code from the network plugin's DPI constant.
            IPS._sourceModuleCode = NetworkPluginConstants.DPI;

            IPS._validExtensionSettings = new SettingCollections(IPS);

            IPS.settingsLoaded = true;
        } catch (Throwable t) {
            //silently catch, result is that the IPS module is not visible nor authorized
        }

        try {
            LI._sourceSettingImplClasses = new ArrayList<>(Arrays.asList(LogInspectionSettingEditable.class));
            LI._sourceSettingMaps = new ArrayList<>(Arrays.asList(LogInspectionSettingEditable.settingsMap));
            LI._sourceModuleCode = LogInspectionPluginConstants.LI;

            LI._validExtensionSettings = new SettingCollections(LI);

            LI.settingsLoaded = true;
        } catch (Throwable t) {
            //silently catch, result is that the LI module is not visible nor authorized
        }

        try {
            PL._sourceSettingImplClasses = new ArrayList<>(Arrays.asList(SystemSettingEditable.class));
            PL._sourceSettingMaps = new ArrayList<>(Arrays.asList(SystemSettingEditable.settingsMap));

            PL._validExtensionSettings = new SettingCollections(PL);
            PL.shouldAlwaysBeVisible = true;

            PL.settingsLoaded = true;
        } catch (Throwable t) {
            //silently catch, result is that the PL module is not visible nor authorized
        }

        try {
            SAP._sourceSettingImplClasses = new ArrayList<>(Arrays.asList(SAPSettingEditable.class));
            SAP._sourceSettingMaps = new ArrayList<>(Arrays.asList(SAPSettingEditable.settingsMap));
            SAP._sourceModuleCode = SAPPluginConstants.SAP;

            SAP._validExtensionSettings = new SettingCollections(SAP);

            SAP.settingsLoaded = true;
        } catch (Throwable t) {
            //silently catch, result is that the SAP module is not visible nor authorized
        }

        try {
            WRS._sourceSettingImplClasses = new ArrayList<>(Arrays.asList(WebReputationSettingEditable.class));
            WRS._sourceSettingMaps = new ArrayList<>(Arrays.asList(WebReputationSettingEditable.settingsMap));
            // WRS and SENSING both take their module codes from the anti-malware plugin constants.
            WRS._sourceModuleCode = AntiMalwarePluginConstants.WRS;

            WRS._validExtensionSettings = new SettingCollections(WRS);

            WRS.settingsLoaded = true;
        } catch (Throwable t) {
            //silently catch, result is that the WRS module is not visible nor authorized
        }
        try {
            SENSING._sourceSettingImplClasses = new ArrayList<>(Arrays.asList(ActivityMonitoringSettingEditable.class));
            SENSING._sourceSettingMaps = new ArrayList<>(Arrays.asList(ActivityMonitoringSettingEditable.settingsMap));
            SENSING._sourceModuleCode = AntiMalwarePluginConstants.SENSOR;

            SENSING._validExtensionSettings = new SettingCollections(SENSING);

            SENSING.settingsLoaded = true;
        } catch (Throwable t) {
            //silently catch, result is that the SENSING module is not visible nor authorized
        }
    }

    /**
     * Kept parallel to _sourceSettingMaps: init fills both lists in the same order, with one entry
     * per source.
     */
    private List<Class<?>> _sourceSettingImplClasses;
    /**
     * Null for every constant except HS; getSwaggerDocTypes returns this array itself, not a copy.
     */
    private String[] _swaggerDocTypes;
    private List<Map<String, ISettingInfo>> _sourceSettingMaps;
    private Set<String> _defaultPolicyExclusiveSettingKeys;
    private Namespace _namespace;

    /**
     * Built by init from the constant itself, and stays null if the module's init block failed
     * before reaching it.
     */
    private SettingCollections _validExtensionSettings;

    /**
     * True only for HS and PL, and only after their init blocks succeed.
     */
    private boolean shouldAlwaysBeVisible = false;

    /**
     * Set as the final step of the module's init block, so true means every assignment before it
     * completed; isVisible checks it first.
     */
    private boolean settingsLoaded = false;

    /**
     * Stays null for HS and PL, which init gives no module code.
     */
    private ModuleCode _sourceModuleCode;

    /**
     * Only these four values are fixed when the enum loads; everything else waits for init.
     */
    ModuleMetadata(String[] swaggerDocTypes, String settingPrefix,
                   Set<String> defaultPolicyExclusiveSettingKeys, Namespace namespace) {
        this._swaggerDocTypes = swaggerDocTypes;
        this.settingPrefix = settingPrefix;
        this._defaultPolicyExclusiveSettingKeys = defaultPolicyExclusiveSettingKeys;
        this._namespace = namespace;
    }

    /**
     * The module name given as the second constructor argument, for example firewall for FW.
     */
    private String settingPrefix;

    public String getSettingPrefix() {
        return settingPrefix;
    }

    /**
     * Returns null before init, or when the module's block failed before this assignment. The
     * stored list itself is returned, so changes made by callers affect the constant.
     */
    public List<Class<?>> getSourceSettingImplClasses() {
        return _sourceSettingImplClasses;
    }

    public String[] getSwaggerDocTypes() {
        return _swaggerDocTypes;
    }

    public List<Map<String, ISettingInfo>> getSourceSettingMaps() {
        return _sourceSettingMaps;
    }

    public Set<String> getDefaultPolicyExclusiveSettingKeys() {
        return _defaultPolicyExclusiveSettingKeys;
    }

    public Namespace getNamespace() {
        return _namespace;
    }

    public SettingCollections getValidExtensionSettings() {
        return _validExtensionSettings;
    }

    /**
     * Checks in order: a pending or failed init gives false, always-visible modules give true, and
     * a module code not in ModuleCode.getAll() gives false. Otherwise it reads the administrator's
     * hide-unlicensed-modules setting, with false as the default argument, and lets ManagerGlobals
     * decide. For example, FW after a successful init with its code present defers to
     * ManagerGlobals. Any Throwable from either call yields false instead of propagating.
     */
    public boolean isVisible(UserContext userContext) {
        if (!settingsLoaded) return false;
        if (shouldAlwaysBeVisible) return true;
        if (ModuleCode.getAll().contains(_sourceModuleCode)) {
            try {
                boolean hideUnlicensedModules =
                        Security.getAdministratorSettingAsBoolean(userContext,
                                PlatformSettingsKeys.HIDE_UNLICENSED_MODULES, false);
                return ManagerGlobals.isVisible(_sourceModuleCode, hideUnlicensedModules,
                        userContext);
            } catch (Throwable t) {
                return false;
            }
        } else {
            return false;
        }
    }

}
