package com.pelsavio.ds.api.base.setting.impl;

import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.IT0SystemSettingInfo;
import com.dranotix.manager.core.db.settings.ITNSystemSettingInfo;
import com.dranotix.manager.core.db.settings.SwaggerDocumentType;
import com.pelsavio.ds.api.base.setting.impl.SettingsImpl.SettingWithMetadata;
import com.pelsavio.ds.api.base.setting.objects.ModuleMetadata;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds a view of all settings from a module that are exposed through the API.
 * <p/>
 * This does not attempt to read out any setting current values, it merely gathers information about which settings
 * are exposed to the API, and which of those are default policy, policy, or system settings. It should be recreated
 * every time a view of settings are desired that don't match its settings collections. Since it doesn't actually read
 * out setting values, the creation of new Settings Collections objects should be fairly pain-free and fast.
 */
public class SettingCollections {

    //Setting Constants
    protected static final Log log = LogFactory.getLog(SettingCollections.class);
    private static final String SETTING_NAME_CONSTANT_PREFIX = "Setting";
    
    
    /**
     * Per-instance views holding only the settings of the module given to the constructor.
     */
    private Map<String, SettingWithMetadata> policySettingMap = new HashMap<>();
    private Map<String, SettingWithMetadata> defaultPolicySettingMap = new HashMap<>();
    private Map<String, SettingWithMetadata> systemSettingMap = new HashMap<>();
    
    /**
     * These static maps are shared by every instance and are only ever added to. They gather
     * settings from all modules built so far, and a later entry with the same API key overwrites
     * the earlier one.
     */
    private static Map<String, SettingWithMetadata> allSettings = new HashMap<>();
    private static Map<String, SettingWithMetadata> allPolicySettings = new HashMap<>();
    private static Map<String, SettingWithMetadata> allDefaultPolicySettings = new HashMap<>();
    private static Map<String, SettingWithMetadata> allSystemSettings = new HashMap<>();

    /**
     * Sorts each exposed setting into the system, policy or default-policy maps, filling both the
     * per-instance and the static maps.
     */
    public SettingCollections(ModuleMetadata moduleMetadata) {
        Map<String, SettingWithMetadata> allModuleSettings = getAllModuleSettingsWithMetadata(moduleMetadata);
        for (Map<String, ISettingInfo> SourceSettingsMap : moduleMetadata.getSourceSettingMaps()) {
            for (String key : SourceSettingsMap.keySet()) {
                ISettingInfo info = SourceSettingsMap.get(key);
                // If a namespace filter given, use it; otherwise ignore it.
                if ((moduleMetadata.getNamespace() == null || info.getNamespace().equals(moduleMetadata.getNamespace()))
                        && shouldAPIIncludeSetting(allModuleSettings, info)) {

                    // Determine the API Friendly Name
                    String APIKey;
                    // Example: prefix "fw" and friendly name "Enabled" give "fwSettingEnabled".
                    // Two settings that produce the same key overwrite each other in every map.
                    APIKey = moduleMetadata.getSettingPrefix() + SETTING_NAME_CONSTANT_PREFIX + info.getApiFriendlyName();

                    //Default Policy Only Settings
                    if (moduleMetadata.getDefaultPolicyExclusiveSettingKeys() != null && moduleMetadata.getDefaultPolicyExclusiveSettingKeys().contains(info.getShortKey())) {
                        // The exclusive-key check comes first, so a host setting listed there goes
                        // only to the default-policy maps, not the policy maps.
                        defaultPolicySettingMap.put(APIKey, allModuleSettings.get(info.getShortKey()));
                        allDefaultPolicySettings.put(APIKey, allModuleSettings.get(info.getShortKey()));
                    }
                    // Host Settings
                    else if (info.isHostSetting()) {
                        // Host settings appear in both the policy and default-policy maps under
                        // the same key.
                        policySettingMap.put(APIKey, allModuleSettings.get(info.getShortKey()));
                        allPolicySettings.put(APIKey, allModuleSettings.get(info.getShortKey()));
                        defaultPolicySettingMap.put(APIKey, allModuleSettings.get(info.getShortKey()));
                        allDefaultPolicySettings.put(APIKey, allModuleSettings.get(info.getShortKey()));
                    }
                    // System Settings
                    else {
                        // Anything that is neither default-policy-exclusive nor a host setting is
                        // treated as a system setting.
                        systemSettingMap.put(APIKey, allModuleSettings.get(info.getShortKey()));
                        allSystemSettings.put(APIKey, allModuleSettings.get(info.getShortKey()));
                    }
                    allSettings.put(APIKey, allModuleSettings.get(info.getShortKey()));
                }
            }
        }
    }

    /**
     * Determines whether the REST API should expose this setting - based on not being hidden, not being Deprecated,
     * and being settable externally.
     *
     * @param allModuleSettings the module's settings with metadata, keyed by short key
     * @param info the setting to check
     * @return true if the setting is exposed through the API
     */
    public static boolean shouldAPIIncludeSetting(Map<String, SettingWithMetadata> allModuleSettings,  ISettingInfo info) {
        // The settable check runs first, so a setting that is not settable externally need not
        // have its short key in allModuleSettings. Any other setting must have it there, because
        // the lookup result is dereferenced.
        if (!info.isSettableExternally()) return false;
        if (allModuleSettings.get(info.getShortKey()).isDeprecated()) return false;
        if (info.isHiddenFromAPI()) return false;
        return true;
    }

    /*
     * Gathers all setting info from a module's stated Source Setting Info Classes. A setting found in an array field
     * is skipped if it was already gathered; a setting found in a single field replaces any earlier one.
     */
    public static Map<String, SettingWithMetadata> getAllModuleSettingsWithMetadata(ModuleMetadata moduleMetadata) {
        Map<String, SettingWithMetadata> allModuleSettings = new HashMap<>();
        List<Class<?>> sourceSettingsImplClasses = moduleMetadata.getSourceSettingImplClasses();
        for (Class<?> sourceSettingsImplClass : sourceSettingsImplClasses) {
            // getDeclaredFields returns fields in no guaranteed order. When two fields share a
            // short key, which one ends up stored can vary.
            Field[] fields = sourceSettingsImplClass.getDeclaredFields();
            for (Field field : fields) {
                // Case 1: field is an array of ISettingInfos.
                if (ISettingInfo[].class.isAssignableFrom(field.getType())) {
                    try {
                        // The field is read with a null target, so only static fields accessible
                        // from here yield settings. A field that throws IllegalArgumentException
                        // or IllegalAccessException is skipped silently. Deprecated or
                        // SwaggerDocumentType on the array field applies to every element.
                        ISettingInfo[] settingsArray = (ISettingInfo[]) field.get(null);
                        boolean deprecated = field.getAnnotation(Deprecated.class) != null;
                        SwaggerDocumentType SwaggerDocumentTypeAnnotation = field
                                .getAnnotation(SwaggerDocumentType.class);
                        for (ISettingInfo settingInfo : settingsArray) {
                            if (!allModuleSettings.containsKey(settingInfo.getShortKey())) {
                                addSetting(moduleMetadata, allModuleSettings, settingInfo, deprecated, SwaggerDocumentTypeAnnotation);
                            }
                        }
                    } catch (IllegalArgumentException | IllegalAccessException e) {}
                } else if (ISettingInfo.class.isAssignableFrom(field.getType())) {
                    // Case 2: field is a single ISettingInfo.
                    try {
                        ISettingInfo settingInfo = (ISettingInfo) field.get(null);
                        boolean deprecated = field.getAnnotation(Deprecated.class) != null;
                        SwaggerDocumentType SwaggerDocumentTypeAnnotation = field
                                .getAnnotation(SwaggerDocumentType.class);
                        addSetting(moduleMetadata, allModuleSettings, settingInfo, deprecated, SwaggerDocumentTypeAnnotation);
                    } catch (IllegalArgumentException | IllegalAccessException e) {}
                }
            }
        }
        return allModuleSettings;
    }

    private static void addSetting(ModuleMetadata moduleMetadata, Map<String, SettingWithMetadata> allModuleSettings,
            ISettingInfo settingInfo, boolean deprecated, SwaggerDocumentType SwaggerDocumentTypeAnnotation) {
        SettingWithMetadata settingWithMetadata = new SettingWithMetadata(settingInfo, deprecated);
        
        //Set the appropriate SwaggerDocumentType for the new Setting
        Set<String> SettingSwaggerDocumentTypes = new HashSet<String>();
        
        // T0 is checked before TN, so an info implementing both interfaces is tagged T0 only. One
        // implementing neither gets no tier tag but can still get the tags added below.
        if (IT0SystemSettingInfo.class.isAssignableFrom(settingWithMetadata.getSettingInfo().getClass())) {
            SettingSwaggerDocumentTypes.add("DSM_SWAGGER_DOC_TYPE:T0");
        }
        else if (ITNSystemSettingInfo.class.isAssignableFrom(settingWithMetadata.getSettingInfo().getClass())) {
            if (settingWithMetadata.getSettingInfo().isT0SettableOnly()) {
            	//This setting is only settable on T0 and is hidden from the documentation
                SettingSwaggerDocumentTypes.add("DSM_SWAGGER_DOC_TYPE:T0");
                SettingSwaggerDocumentTypes.add("DSM_SWAGGER_DOC_TYPE:DO_NOT_SHOW");
            }
            else {
            	SettingSwaggerDocumentTypes.add("DSM_SWAGGER_DOC_TYPE:TN");
            }
        }
        else {
            log.debug("Setting: " + settingWithMetadata.getSettingInfo().getKey() + " is not T0 nor TN");
        }
        
        //Add if this setting introduced by the HS module, it is a DSM setting to include in DSMaaS
        if (moduleMetadata == ModuleMetadata.HS) {
            SettingSwaggerDocumentTypes.add("DSM_SWAGGER_DOC_TYPE:DSAAS");
        }
        
        //Add any settings specifically notated by the SwaggerDocumentType annotation
        if (SwaggerDocumentTypeAnnotation != null) {
            for (String swaggerDocumentType : SwaggerDocumentTypeAnnotation.value()) {
                SettingSwaggerDocumentTypes.add(swaggerDocumentType);
            }
        }
        
        //Store The Setting with its metadata
        settingWithMetadata.setSwaggerDocTypes(SettingSwaggerDocumentTypes.toArray(new String[SettingSwaggerDocumentTypes.size()]));
        settingWithMetadata.setModuleMetadata(moduleMetadata);
        allModuleSettings.put(settingWithMetadata.getSettingInfo().getShortKey(), settingWithMetadata);
    }

    public Map<String, SettingWithMetadata> getPolicySettingMap() {
        return policySettingMap;
    }

    /**
     * Computer and policy settings are the same map, returned as one object; the static pair below
     * works the same way. All getters return the live maps, so changes made by callers alter these
     * collections.
     */
    public Map<String, SettingWithMetadata> getComputerSettingMap() {
        return policySettingMap;
    }

    public Map<String, SettingWithMetadata> getDefaultPolicySettingMap() {
        return defaultPolicySettingMap;
    }

    public Map<String, SettingWithMetadata> getSystemSettingMap() {
        return systemSettingMap;
    }

    public static Map<String, SettingWithMetadata> getAllSettings() {
        return allSettings;
    }

    public static Map<String, SettingWithMetadata> getAllComputerSettings() {
        return allPolicySettings;
    }

    public static Map<String, SettingWithMetadata> getAllPolicySettings() {
        return allPolicySettings;
    }

    public static Map<String, SettingWithMetadata> getAllDefaultPolicySettings() {
        return allDefaultPolicySettings;
    }

    public static Map<String, SettingWithMetadata> getAllSystemSettings() {
        return allSystemSettings;
    }
}
