/*
 * Converts the REST settings objects (system, policy, default policy and computer settings) to and
 * from stored settings, and validates client requests. validateAllSettings reflects over a
 * request's own SettingValue fields and checks each against the valid-setting map for its class,
 * gathering every problem before throwing once. The save methods go the other way: they walk the
 * settings of each ModuleMetadata visible to the transaction's context, find the public field of
 * the same name, turn the client text into stored form with fromClient and hand it to Settings.
 * The convert methods load stored settings and fill fields through fromDatabase. fromClient and
 * fromDatabase are inverses for reference-type settings: one adds the ID prefix and the other
 * strips it. The system and default policy saves also build an XML record of what was saved and
 * log it as a settings-saved system event.
 */
package com.pelsavio.ds.api.base.setting.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.ISystemSettingInfo;
import com.dranotix.manager.core.db.settings.Setting;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.T0SettingInfo;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.dranotix.manager.webclient.screens.objects.HostStatus;
import com.pelsavio.ds.antimalware.db.settings.AntiMalwareSettingEditable;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.base.setting.objects.ComputerSettings;
import com.pelsavio.ds.api.base.setting.objects.DefaultPolicySettings;
import com.pelsavio.ds.api.base.setting.objects.ISettings;
import com.pelsavio.ds.api.base.setting.objects.ModuleMetadata;
import com.pelsavio.ds.api.base.setting.objects.PolicySettings;
import com.pelsavio.ds.api.base.setting.objects.SettingValue;
import com.pelsavio.ds.api.base.setting.objects.SystemSettings;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.SettingsValidationException;
import com.pelsavio.ds.network.db.settings.NetworkSettingEditable;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds only static members and is abstract, so it is used as a set of helpers and never
 * instantiated directly.
 */
public abstract class SettingsImpl {

    private static final Log log = LogFactory.getLog(SettingsImpl.class);

    /**
     * Pairs a setting definition with metadata used when the API exposes it. The methods of this
     * class read only settingInfo.
     */
    public static class SettingWithMetadata {
        private ISettingInfo settingInfo;

        private boolean deprecated = false;

        /**
         * Stays null until setSwaggerDocTypes is called; the constructor does not set it.
         */
        private String[] swagggerDocTypes;

        /**
         * Stays null until setModuleMetadata is called; the constructor sets only the info and the
         * deprecated flag.
         */
        private ModuleMetadata moduleMetadata;

        public SettingWithMetadata(ISettingInfo settingInfo, boolean deprecated) {
            this.settingInfo = settingInfo;
            this.deprecated = deprecated;
        }

        public ISettingInfo getSettingInfo() {
            return settingInfo;
        }

        public String[] getSwaggerDocTypes() {
            return swagggerDocTypes;
        }

        public void setSwaggerDocTypes(String[] swagggerDocTypes) {
            this.swagggerDocTypes = swagggerDocTypes;
        }

        public boolean isDeprecated() {
            return deprecated;
        }

        public void setDeprecated(boolean deprecated) {
            this.deprecated = deprecated;
        }

        public ModuleMetadata getModuleMetadata() { return moduleMetadata; }

        public void setModuleMetadata(ModuleMetadata moduleMetadata) { this.moduleMetadata = moduleMetadata; }
    }


    /**
     * A null request passes without error. Problems are keyed by field name and reported together,
     * so a client sees every bad setting at once instead of one per request. A value that fails
     * conversion, or a validator error other than ValidationException or NumberFormatException,
     * ends the check early with BadRequestException.
     */
    public static void validateAllSettings(ISettings requestSettings, TNTransaction transaction) throws SettingsValidationException, IllegalArgumentException, IllegalAccessException {
        Map<String, Resource> validationIssueResources = new HashMap<>();
        if (requestSettings != null){
            Map<String, SettingWithMetadata> validSettingsCollection = new HashMap<>();

            //figure out which settings are available
            if (SystemSettings.class.isAssignableFrom(requestSettings.getClass())){
                // The first matching branch wins. A request of any other class leaves the map
                // empty, so each non-null SettingValue field it carries is reported as an invalid
                // setting name.
                validSettingsCollection = SettingCollections.getAllSystemSettings();
            }
            else if (PolicySettings.class.isAssignableFrom(requestSettings.getClass())){
                validSettingsCollection = SettingCollections.getAllPolicySettings();
            }
            else if (DefaultPolicySettings.class.isAssignableFrom(requestSettings.getClass())){
                validSettingsCollection = SettingCollections.getAllDefaultPolicySettings();
            }
            else if (ComputerSettings.class.isAssignableFrom(requestSettings.getClass())){
                validSettingsCollection = SettingCollections.getAllComputerSettings();
            }


            // getDeclaredFields returns only the fields declared on the runtime class itself, so
            // inherited SettingValue fields are not checked here. The save methods use getField,
            // which returns only public fields, inherited ones included.
            Field[] fields = requestSettings.getClass().getDeclaredFields();
            for (Field field : fields){
                if (SettingValue.class.isAssignableFrom(field.getType())){
                    // Accessibility is not changed here, so a field the caller cannot reach makes
                    // field.get throw IllegalAccessException, which this method declares.
                    SettingValue settingValue = (SettingValue) field.get(requestSettings);
                    if (settingValue != null){
                        SettingWithMetadata settingWithMetadata = validSettingsCollection.get(field.getName());
                        if (settingWithMetadata == null){
                            validationIssueResources.put(field.getName(), new Resource(APIPlugin.NAMESPACE, "error.setting.invalidSettingName"));
                        }
                        else{
                            ISettingInfo info = settingWithMetadata.getSettingInfo();
                            //make sure that the transaction can be used to set this setting
                            if (info.isT0() == true && transaction.isT0Context() == false){
                                validationIssueResources.put(field.getName(), new Resource(APIPlugin.NAMESPACE, "error.setting.cannotSetT0Setting"));
                            }
                            else{
                                // This conversion sits outside the try. A SettingValue whose value
                                // is null makes fromClient throw BadRequestException at once, and
                                // the issues gathered so far are not reported.
                                String value = SettingsImpl.fromClient(info, settingValue.getValue());
                                try{
                                    info.validate(value, false, transaction);
                                }
                                catch(ValidationException ex){
                                    validationIssueResources.put(field.getName(), ex.getResource());
                                }
                                catch(NumberFormatException ex){
                                    // The message carries the raw client value, not the converted
                                    // one. For example, an IP list value "abc" is converted to
                                    // "IPLISTID:abc", but "abc" is what appears in the error.
                                    validationIssueResources.put(field.getName(), new Resource(APIPlugin.NAMESPACE, "error.cantParstIntFromString", new Object[]{settingValue.getValue()}));
                                }catch(Exception ex){
                                    // Any other failure is logged at debug level and becomes a
                                    // plain BadRequestException, which drops the issues gathered
                                    // so far.
                                    log.debug("Could not validate setting named: " + field.getName(), ex);
                                    throw new BadRequestException();
                                }
                            }
                        }
                    }
                }
            }
        }

        // Thrown only after every field has been checked, carrying all issues keyed by field name.
        if (validationIssueResources.isEmpty() == false){
            throw new SettingsValidationException(validationIssueResources);
        }
    }



    /**
     * Only settings of modules visible to the transaction's context are considered. A null
     * SettingValue or null value leaves the setting unchanged, and an empty string resets it to
     * its default. A setting with no matching field is logged and skipped; any other failure is
     * thrown.
     */
    public static void saveComputerSettings(Integer computerID, ComputerSettings computerSettings, TNTransaction transaction) {
        if (computerSettings == null) return;

        // The loop is driven by each visible module's valid setting names, not by the request's
        // fields. A field set on the request for a setting outside these maps is never read.
        for (ModuleMetadata moduleMetadata : ModuleMetadata.values()) {
            if (moduleMetadata.isVisible((UserContext) transaction.getContext()) ) {

                Map<String, SettingWithMetadata> validComputerSettingMap = moduleMetadata.getValidExtensionSettings().getComputerSettingMap();
                for (String name : validComputerSettingMap.keySet()) {
                    // This cast is outside the try. An entry whose info is not an IHostSettingInfo
                    // throws ClassCastException straight to the caller.
                    IHostSettingInfo info = (IHostSettingInfo) validComputerSettingMap.get(name).getSettingInfo();
                    try {
                        // getField finds only public fields. A valid setting name with no public
                        // field lands in the NoSuchFieldException branch below and is skipped.
                        Field field = ComputerSettings.class.getField(name);
                        SettingValue settingValue = (SettingValue) field.get(computerSettings);
                        if (settingValue == null || settingValue.getValue() == null) {
                            // null is ignored
                            continue;
                        } else if (settingValue.getValue().isEmpty()) {
                            // reset value
                            Settings.defaultHostSetting(info, computerID, null, transaction);
                        } else {
                            // save it
                            String value = SettingsImpl.fromClient(info, settingValue.getValue());
                            // The value is stored in its converted form. For an IP list setting, a
                            // client value " 12 " is trimmed and saved as "IPLISTID:12".
                            Settings.saveHostSetting(info, computerID, value, null, transaction);
                        }
                    } catch (NoSuchFieldException x) {
                        log.debug("Could not find field named: " + name);
                    } catch (Exception x) {
                        // RuntimeExceptions are rethrown as they are, and checked ones are wrapped
                        // with the setting name. Either way the loop stops, and settings saved
                        // earlier in it have already been passed to the transaction.
                        if (x instanceof RuntimeException) throw (RuntimeException) x;
                        throw new RuntimeException("Could not save setting named: " + name, x);
                    }
                }
            }
        }
    }

    /**
     * Unlike the computer and policy saves, an empty string is not treated as a reset: it goes
     * through fromClient and is saved as converted. A SettingValue with a null value makes
     * fromClient throw BadRequestException, which the first catch absorbs with the same "Could not
     * find field" debug message, so the setting is skipped. A null argument returns before any
     * event is recorded.
     */
    public static void saveDefaultPolicySettings(DefaultPolicySettings defaultPolicySettings, TNTransaction transaction) throws SQLException {
        if (defaultPolicySettings == null) return;


        // Each saveGlobalSetting call writes into this writer. The root element is named from
        // SystemSetting's simple name plus "s", which gives "SystemSettings".
        XMLWriter xmlWriter = new XMLWriter();
        xmlWriter.writeStartElement(SystemSetting.class.getSimpleName() + "s");

        for (ModuleMetadata moduleMetadata : ModuleMetadata.values()) {
            if (moduleMetadata.isVisible((UserContext) transaction.getContext()) ) {

                Map<String, SettingWithMetadata> validDefaultPolicySettingMap = moduleMetadata.getValidExtensionSettings().getDefaultPolicySettingMap();
                for (String name : validDefaultPolicySettingMap.keySet()) {
                    IHostSettingInfo info = (IHostSettingInfo) validDefaultPolicySettingMap.get(name).getSettingInfo();

                    try {
                        // Looked up on DefaultPolicySettings, so the valid-name map and that
                        // class's public fields must use the same names.
                        Field field = DefaultPolicySettings.class.getField(name);
                        SettingValue settingValue = (SettingValue) field.get(defaultPolicySettings);
                        if (settingValue == null) {
                            // null is ignored
                            continue;
                        } else {
                            // save it
                            String value = SettingsImpl.fromClient(info, settingValue.getValue());
                            Settings.saveGlobalSetting(info, value, xmlWriter, transaction);
                        }
                    } catch (NoSuchFieldException | BadRequestException x) {
                        log.debug("Could not find field named: " + name);
                    } catch (Exception x) {
                        if (x instanceof RuntimeException) throw (RuntimeException) x;
                        throw new RuntimeException("Could not save setting named: " + name, x);
                    }
                }
            }
        }
        // The element is closed and the event saved once, after all modules. If no setting was
        // saved, the event holds an empty root element. If an exception escapes the loop, no event
        // is saved.
        xmlWriter.writeEndElement();
        SystemEventPeer.saveEvent(SystemEvent.Type.SYSTEM_SETTINGS_SAVED, xmlWriter.toString(), transaction);
    }

    /**
     * Follows the same rules as saveComputerSettings, but writes to the security profile with ID
     * policyID. A null SettingValue or null value is skipped, an empty string resets the setting
     * to its default, and anything else is converted and saved.
     */
    public static void savePolicySettings(Integer policyID, PolicySettings policySettings, TNTransaction transaction)
    {
        if (policySettings == null) return;

        for (ModuleMetadata moduleMetadata : ModuleMetadata.values()) {
            if (moduleMetadata.isVisible((UserContext) transaction.getContext()) ) {

                Map<String, SettingWithMetadata> validPolicySettingMap = moduleMetadata.getValidExtensionSettings().getPolicySettingMap();
                for (String name : validPolicySettingMap.keySet()) {
                    IHostSettingInfo info = (IHostSettingInfo) validPolicySettingMap.get(name).getSettingInfo();
                    try {
                        Field field = PolicySettings.class.getField(name);
                        SettingValue settingValue = (SettingValue) field.get(policySettings);
                        if (settingValue == null || settingValue.getValue() == null) {
                            // null is ignored
                            continue;
                        } else if (settingValue.getValue().isEmpty()) {
                            // reset value
                            Settings.defaultSecurityProfileSetting(info, policyID, null, transaction);
                        } else {
                            // save it
                            String value = SettingsImpl.fromClient(info, settingValue.getValue());
                            // The value is stored in converted form. For example, a port list
                            // value "4" is saved as "PORTLISTID:4".
                            Settings.saveSecurityProfileSetting(info, policyID, value, null, transaction);
                        }
                    } catch (NoSuchFieldException x) {
                        log.debug("Could not find field named: " + name);
                    } catch (Exception x) {
                        if (x instanceof RuntimeException) throw (RuntimeException) x;
                        throw new RuntimeException("Could not save setting named: " + name, x);
                    }
                }
            }
        }
    }

    /**
     * Follows the same rules as saveDefaultPolicySettings. Module visibility is the only filter,
     * an empty string is saved rather than reset, and a null value is skipped through the
     * BadRequestException catch. Every setting saved is recorded in one settings-saved event.
     */
    public static void saveSystemSettings(SystemSettings systemSettings, TNTransaction transaction) throws SQLException {
        if (systemSettings == null) return;

        XMLWriter xmlWriter = new XMLWriter();
        xmlWriter.writeStartElement(SystemSetting.class.getSimpleName() + "s");

        for (ModuleMetadata moduleMetadata : ModuleMetadata.values()) {
            if (moduleMetadata.isVisible((UserContext) transaction.getContext()) ) {

                Map<String, SettingWithMetadata> validSystemSettingMap = moduleMetadata.getValidExtensionSettings().getSystemSettingMap();
                for (String name : validSystemSettingMap.keySet()) {
                    // This cast is outside the try, so a map entry holding another info type
                    // throws ClassCastException to the caller.
                    ISystemSettingInfo info = (ISystemSettingInfo) validSystemSettingMap.get(name).getSettingInfo();
                    try {
                        Field field = SystemSettings.class.getField(name);
                        SettingValue settingValue = (SettingValue) field.get(systemSettings);
                        if (settingValue == null) {
                            // null is ignored
                            continue;
                        } else {
                            // save it
                            String value = SettingsImpl.fromClient(info, settingValue.getValue());
                            Settings.saveSystemSetting(info, value, xmlWriter, transaction);
                        }
                    } catch (NoSuchFieldException | BadRequestException x) {
                        log.debug("Could not find field named: " + name);
                    } catch (Exception x) {
                        if (x instanceof RuntimeException) throw (RuntimeException) x;
                        throw new RuntimeException("Could not save setting named: " + name, x);
                    }
                }
            }
        }
        xmlWriter.writeEndElement();
        SystemEventPeer.saveEvent(SystemEvent.Type.SYSTEM_SETTINGS_SAVED, xmlWriter.toString(), transaction);
    }


    /**
     * Loads each visible computer setting using both the host ID and the host's security profile
     * ID. With overridesOnly, only values whose scope is HOST are kept. Returns null when no field
     * was filled.
     */
    public static ComputerSettings convertComputerSettings(HostStatus hostStatus, boolean overridesOnly, UserContext context) throws SQLException {
        ComputerSettings computerSettings = new ComputerSettings();
        Integer computerID = hostStatus.getHost().getHostID();
        Integer policyID = hostStatus.getHost().getSecurityProfileID();
        boolean hasSettings = false;

        for (ModuleMetadata moduleMetadata : ModuleMetadata.values()) {
            if (moduleMetadata.isVisible(context) ) {

                Map<String, SettingWithMetadata> validComputerSettingMap = moduleMetadata.getValidExtensionSettings().getComputerSettingMap();
                for (String name : validComputerSettingMap.keySet()) {
                    IHostSettingInfo info = (IHostSettingInfo) validComputerSettingMap.get(name).getSettingInfo();
                    // The load is outside the try, so an SQLException from it reaches the caller.
                    // Failures in filtering, conversion or field lookup are only logged, and that
                    // setting is left unset.
                    Setting dbSetting = Settings.loadHostSettingWithSecurityProfile(info, computerID, policyID, context);
                    try {
                        if (includeComputerSetting(dbSetting, overridesOnly) == false) {
                            // not including
                        } else {
                            // Values go through fromDatabase, so the client gets reference IDs
                            // without their prefix and non-empty passwords masked.
                            SettingValue settingValue = new SettingValue().withValue(fromDatabase(info, dbSetting.getValueAsString()));
                            Field field = ComputerSettings.class.getField(name);
                            field.set(computerSettings, settingValue);
                            hasSettings = true;
                        }
                    } catch (Exception x) {
                        log.debug("Could not find field named: " + name);
                    }
                }
            }
        }
        // Returning null rather than an empty object lets callers tell that no setting matched,
        // for example when overridesOnly is set and the host overrides nothing.
        return hasSettings ? computerSettings : null;
    }

    /**
     * Collects setting definitions by name across visible modules. If two modules define the same
     * name, HashMap.put keeps the one from the module visited later in ModuleMetadata.values().
     */
    public static Map<String, ISettingInfo> getComputerSettingInfoMap(UserContext context) {
        Map<String, ISettingInfo> computerSettingMap = new HashMap<>();

        for (ModuleMetadata moduleMetadata : ModuleMetadata.values()) {
            if (moduleMetadata.isVisible(context) ) {

                Map<String, SettingWithMetadata> validComputerSettingMap = moduleMetadata.getValidExtensionSettings().getComputerSettingMap();
                for (String name : validComputerSettingMap.keySet()) {
                    computerSettingMap.put(name, validComputerSettingMap.get(name).getSettingInfo());
                }
            }
        }
        return computerSettingMap;
    }

    /**
     * Fills every visible default policy setting from the global store, with no overrides filter.
     * It never returns null; a setting whose conversion or field lookup fails is logged and left
     * null.
     */
    public static DefaultPolicySettings convertDefaultPolicySettings(UserContext context) throws SQLException {
        DefaultPolicySettings defaultPolicySettings = new DefaultPolicySettings();

        for (ModuleMetadata moduleMetadata : ModuleMetadata.values()) {
            if (moduleMetadata.isVisible(context) ) {

                Map<String, SettingWithMetadata> validDefaultPolicySettingMap = moduleMetadata.getValidExtensionSettings().getDefaultPolicySettingMap();
                for (String name : validDefaultPolicySettingMap.keySet()) {
                    IHostSettingInfo info = (IHostSettingInfo) validDefaultPolicySettingMap.get(name).getSettingInfo();
                    Setting dbSetting = Settings.loadGlobalSetting(info, context);

                    try {
                        SettingValue settingValue = new SettingValue().withValue(fromDatabase(info, dbSetting.getValueAsString()));
                        Field field = DefaultPolicySettings.class.getField(name);
                        field.set(defaultPolicySettings, settingValue);
                    } catch (Exception x) {
                        log.debug("Could not find field named: " + name);
                    }
                }
            }
        }
        return defaultPolicySettings;
    }

    /**
     * Reads the default policy maps, so the global settings here are the same set that
     * convertDefaultPolicySettings and saveDefaultPolicySettings use.
     */
    public static Map<String, ISettingInfo> getGlobalSettingInfoMap(UserContext context) {
        Map<String, ISettingInfo> globalSettingMap = new HashMap<>();

        for (ModuleMetadata moduleMetadata : ModuleMetadata.values()) {
            if (moduleMetadata.isVisible(context) ) {

                Map<String, SettingWithMetadata> validGlobalSettingMap = moduleMetadata.getValidExtensionSettings().getDefaultPolicySettingMap();
                for (String name : validGlobalSettingMap.keySet()) {
                    globalSettingMap.put(name, validGlobalSettingMap.get(name).getSettingInfo());
                }
            }

        }
        return globalSettingMap;
    }

    /**
     * With overridesOnly, a setting is kept only if it is stored on this exact policy. A loaded
     * value whose scope is another security profile, or any other scope, is left out. Returns null
     * when nothing was kept.
     */
    public static PolicySettings convertPolicySettings(Integer policyID, boolean overridesOnly, UserContext context) throws SQLException {
        PolicySettings policySettings = new PolicySettings();
        boolean hasSettings = false;


        for (ModuleMetadata moduleMetadata : ModuleMetadata.values()) {
            if (moduleMetadata.isVisible(context) ) {

                Map<String, SettingWithMetadata> validPolicySettingMap = moduleMetadata.getValidExtensionSettings().getPolicySettingMap();
                for (String name : validPolicySettingMap.keySet()) {
                    IHostSettingInfo info = (IHostSettingInfo) validPolicySettingMap.get(name).getSettingInfo();
                    Setting dbSetting = Settings.loadSecurityProfileSetting(info, policyID, context);
                    try {
                        // Filter and conversion errors share one catch, so any of them is logged
                        // as a missing field and the setting is skipped.
                        if (includePolicySetting(dbSetting, policyID, overridesOnly) == false) {
                            // not including
                        } else {
                            SettingValue settingValue = new SettingValue().withValue(fromDatabase(info, dbSetting.getValueAsString()));
                            Field field = PolicySettings.class.getField(name);
                            field.set(policySettings, settingValue);
                            hasSettings = true;
                        }
                    } catch (Exception x) {
                        log.debug("Could not find field named: " + name);
                    }
                }
            }
        }
        return hasSettings ? policySettings : null;
    }


    /**
     * Same name-collision rule as getComputerSettingInfoMap: a later module's definition replaces
     * an earlier one with the same name.
     */
    public static Map<String, ISettingInfo> getPolicySettingInfoMap(UserContext context) {
        Map<String, ISettingInfo> policySettingMap = new HashMap<>();

        for (ModuleMetadata moduleMetadata : ModuleMetadata.values()) {
            if (moduleMetadata.isVisible(context) ) {

                Map<String, SettingWithMetadata> validPolicySettingMap = moduleMetadata.getValidExtensionSettings().getPolicySettingMap();
                for (String name : validPolicySettingMap.keySet()) {
                    policySettingMap.put(name, validPolicySettingMap.get(name).getSettingInfo());
                }
            }
        }
        return policySettingMap;

    }

    /**
     * Always returns an object, never null. T0 settings are skipped for contexts that are not T0,
     * so those fields stay null, and the stored T0 value is never loaded for such a context.
     */
    public static SystemSettings convertSystemSettings(UserContext context) throws SQLException {
        SystemSettings systemSettings = new SystemSettings();


        for (ModuleMetadata moduleMetadata : ModuleMetadata.values()) {
            if (moduleMetadata.isVisible(context) ) {

                Map<String, SettingWithMetadata> validSystemSettingMap = moduleMetadata.getValidExtensionSettings().getSystemSettingMap();
                for (String name : validSystemSettingMap.keySet()) {
                    ISystemSettingInfo info = (ISystemSettingInfo) validSystemSettingMap.get(name).getSettingInfo();

                    // if the info is T0, then only T0 contexts have access to it.
                    if (info.isT0()) {
                        if (context.isT0() == false) {
                            continue;
                        }
                    }

                    // The context is cast to ILimitedContext for this load. A UserContext that is
                    // not an ILimitedContext throws ClassCastException, which the try below does
                    // not catch.
                    Setting dbSetting = Settings.loadSystemSetting(info, (ILimitedContext) context);

                    try {
                        SettingValue settingValue = new SettingValue().withValue(fromDatabase(info, dbSetting.getValueAsString()));
                        Field field = SystemSettings.class.getField(name);
                        field.set(systemSettings, settingValue);
                    } catch (Exception x) {
                        log.debug("Could not find field named: " + name);
                    }
                }
            }

        }
        return systemSettings;
    }

    /**
     * Unlike convertSystemSettings, this applies no T0 filter. It returns every visible module's
     * system setting definitions, whatever the context.
     */
    public static Map<String, ISettingInfo> getSystemSettingInfoMap(UserContext context) {
        Map<String, ISettingInfo> systemSettingMap = new HashMap<>();

        for (ModuleMetadata moduleMetadata : ModuleMetadata.values()) {
            if (moduleMetadata.isVisible(context) ) {

                Map<String, SettingWithMetadata> validSystemSettingMap = moduleMetadata.getValidExtensionSettings().getSystemSettingMap();
                for (String name : validSystemSettingMap.keySet()) {
                    systemSettingMap.put(name, validSystemSettingMap.get(name).getSettingInfo());
                }
            }
        }
        return systemSettingMap;
    }

    /**
     * The ID-prefix branches return at once, so password masking and option-text conversion never
     * apply to those types. Example: an IP list value "IPLISTID:12" becomes "12". Without a colon,
     * a value goes on to the password check and then to fromValueToOptionText. A null value throws
     * NullPointerException at contains.
     */
    public static String fromDatabase(ISettingInfo info, String value) {
        final String MASKED_VALUE = "******";

        if (value.contains(":")) {
            // remove IDs for certain setting types
            if (info instanceof TNSettingInfo.TNSettingInfoIPList) {
                // String.replace removes every occurrence of the prefix, not only a leading one.
                return value.replace("IPLISTID:", "");
            } else if (info instanceof TNSettingInfo.TNSettingInfoSyslogConfiguration) {
                return value.replace("SYSLOGCONFIGURATIONID:", "");
            } else if (info instanceof TNSettingInfo.TNSettingInfoSecurityProfile) {
                return value.replace("SECURITYPROFILEID:", "");
            } else if (info instanceof TNSettingInfo.TNSettingInfoPortList) {
                return value.replace("PORTLISTID:", "");
            } else if (info instanceof NetworkSettingEditable.TNSettingInfoGlobalStatefulConfigAssignment) {
                return value.replace("STATEFULCONFIGID:", "");
            } else if (info instanceof AntiMalwareSettingEditable.TNSettingInfoGlobalAntiMalwareConfigAssignment) {
                return value.replace("ANTIMALWARECONFIGID:", "");
            } else if (info instanceof AntiMalwareSettingEditable.TNSettingInfoGlobalAntiMalwareConfigScheduleAssignment) {
                return value.replace("SCHEDULEID:", "");
            } else if (info instanceof T0SettingInfo.T0SettingInfoGlobalProxyAssignment ||
                    info instanceof TNSettingInfo.TNSettingInfoGlobalProxyAssignment) {
                return value.replace("PROXYID:", "");
            } else if (info instanceof TNSettingInfo.TNSettingInfoScanCacheObject) {
                return value.replace("SCANCACHEOBJECTID:", "");
            }
        }

        // Uses an exact class match, so only these two password info classes are masked, not their
        // subclasses. An empty password stays empty, so the client can still see that none is set;
        // any non-empty one becomes six asterisks.
        if (value.isEmpty() == false &&
                (info.getClass() == TNSettingInfo.TNSettingInfoPassword.class || info.getClass() == T0SettingInfo.T0SettingInfoPassword.class)) {
            return MASKED_VALUE;
        }

        return info.fromValueToOptionText(value);
    }

    /**
     * The inverse of fromDatabase. Null is rejected with BadRequestException, and the value is
     * trimmed before any check. For reference types a missing prefix is added, so " 7 " becomes
     * "IPLISTID:7" and "" becomes "IPLISTID:". A value that already has its prefix falls through
     * the chain to fromOptionTextToValue.
     */
    public static String fromClient(ISettingInfo info, String value) {
        if (value == null) throw new BadRequestException();

        value = value.trim();
        if (info instanceof TNSettingInfo.TNSettingInfoIPList && value.startsWith("IPLISTID:") == false) {
            return "IPLISTID:" + value;
        } else if (info instanceof TNSettingInfo.TNSettingInfoSyslogConfiguration && value.startsWith("SYSLOGCONFIGURATIONID:") == false) {
            return "SYSLOGCONFIGURATIONID:" + value;
        } else if (info instanceof TNSettingInfo.TNSettingInfoSecurityProfile && value.startsWith("SECURITYPROFILEID:") == false) {
            return "SECURITYPROFILEID:" + value;
        } else if (info instanceof TNSettingInfo.TNSettingInfoPortList && value.startsWith("PORTLISTID:") == false) {
            return "PORTLISTID:" + value;
        } else if (info instanceof NetworkSettingEditable.TNSettingInfoGlobalStatefulConfigAssignment && value.startsWith("STATEFULCONFIGID:") == false) {
            return "STATEFULCONFIGID:" + value;
        } else if (info instanceof AntiMalwareSettingEditable.TNSettingInfoGlobalAntiMalwareConfigAssignment && value.startsWith("ANTIMALWARECONFIGID:") == false) {
            return "ANTIMALWARECONFIGID:" + value;
        } else if (info instanceof AntiMalwareSettingEditable.TNSettingInfoGlobalAntiMalwareConfigScheduleAssignment && value.startsWith("SCHEDULEID:") == false) {
            return "SCHEDULEID:" + value;
        } else if ((info instanceof T0SettingInfo.T0SettingInfoGlobalProxyAssignment ||
                info instanceof TNSettingInfo.TNSettingInfoGlobalProxyAssignment) && value.startsWith("PROXYID:") == false) {
            return "PROXYID:" + value;
        } else if (info instanceof TNSettingInfo.TNSettingInfoScanCacheObject && value.startsWith("SCANCACHEOBJECTID:") == false) {
            return "SCANCACHEOBJECTID:" + value;
        }

        return info.fromOptionTextToValue(value);
    }

    /**
     * Without overridesOnly, every loaded setting is kept. With it, only settings stored at HOST
     * scope are kept, which leaves out values that come from the security profile.
     */
    private static boolean includeComputerSetting(Setting dbSetting, boolean overridesOnly) {
        if (overridesOnly) {
            return dbSetting.getScope() == Setting.Scope.HOST;
        } else {
            return true;
        }
    }

    /**
     * Example: with policyID 3 and overridesOnly set, a value stored at SECURITYPROFILE scope for
     * object 3 is kept. One stored for object 1 at the same scope is dropped.
     */
    private static boolean includePolicySetting(Setting dbSetting, Integer policyID, boolean overridesOnly) {
        if (overridesOnly) {
            return dbSetting.getScope() == Setting.Scope.SECURITYPROFILE && dbSetting.getObjectID().equals(policyID);
        } else {
            return true;
        }
    }

}
