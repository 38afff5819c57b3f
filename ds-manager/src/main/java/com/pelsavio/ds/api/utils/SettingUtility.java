/*
 * Serves describe, modify and reset operations for settings at four scopes: system, default
 * policy, a single policy and a single computer. Each public method takes the UserContext from a
 * request attribute. Modify and reset call save and then return the matching describe result, so
 * the response shows the value as stored afterwards. save converts and validates the client value,
 * writes it or restores the default inside one connection, records the change as XML for auditing
 * and flags hosts when needed. getSettingInfo resolves a name to its metadata, applying rights and
 * scope checks and throwing NotFoundException for anything not visible.
 */
package com.pelsavio.ds.api.utils;

import com.microsoft.sqlserver.jdbc.StringUtils;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.ISystemSettingInfo;
import com.dranotix.manager.core.db.settings.Setting;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.api.base.setting.impl.SettingAPI;
import com.pelsavio.ds.api.base.setting.impl.SettingsImpl;
import com.pelsavio.ds.api.base.setting.objects.SettingValue;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;

public class SettingUtility {
    //System Settings

    public static SettingValue describeSystemSetting(HttpServletRequest request, String name) {
        // Expects earlier request handling to have stored the caller's UserContext under this
        // attribute.
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // false asks for read access, so a system setting here needs the view right rather than
        // the update right.
        ISettingInfo settingInfo = getSettingInfo(name, SettingAPI.ValidationType.SYSTEM_SETTINGS, false, userContext);

        // A system setting that is not exportable is reported as not found rather than having its
        // value shown.
        if (!settingInfo.isExportable()) {
            throw new NotFoundException();
        }

        return new SettingValue().withValue(SettingsImpl.fromDatabase(settingInfo,
                Settings.loadSystemSettingAsString((ISystemSettingInfo) settingInfo, (ILimitedContext) userContext)));
    }

    public static SettingValue modifySystemSetting(HttpServletRequest request, String name, SettingValue settingValue) throws Exception {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        save(name, settingValue, null, null, SettingAPI.ValidationType.SYSTEM_SETTINGS, userContext);

        ISettingInfo settingInfo = getSettingInfo(name, SettingAPI.ValidationType.SYSTEM_SETTINGS, false, userContext);

        // The write has already happened by this point; a non-exportable setting then returns an
        // empty SettingValue instead of its value.
        if (!settingInfo.isExportable()) {
            return new SettingValue();
        }

        return new SettingValue().withValue(SettingsImpl.fromDatabase(settingInfo,
               Settings.loadSystemSettingAsString((ISystemSettingInfo) settingInfo, (ILimitedContext) userContext)));
    }

    public static SettingValue resetSystemSetting(HttpServletRequest request, String name) throws Exception {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // A null value makes save restore the default. The re-read goes through
        // describeSystemSetting, which throws NotFoundException for a non-exportable setting,
        // unlike modify.
        save(name, null, null, null, SettingAPI.ValidationType.SYSTEM_SETTINGS, userContext);

        return describeSystemSetting(request, name);
    }

    //Computer Default Policy Settings

    public static SettingValue describeDefaultPolicySetting(HttpServletRequest request, String name) {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        ISettingInfo settingInfo = getSettingInfo(name, SettingAPI.ValidationType.DEFAULT_POLICY_SETTINGS, false, userContext);

        // Read at the global scope; no exportable check is made for this scope.
        return new SettingValue().withValue(SettingsImpl.fromDatabase(settingInfo,
                Settings.loadGlobalSettingAsString((IHostSettingInfo) settingInfo, userContext)));
    }

    public static SettingValue modifyDefaultPolicySetting(HttpServletRequest request, String name, SettingValue settingValue) throws Exception {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        save(name, settingValue, null, null, SettingAPI.ValidationType.DEFAULT_POLICY_SETTINGS, userContext);

        return describeDefaultPolicySetting(request, name);
    }

    public static SettingValue  resetDefaultPolicySetting(HttpServletRequest request, String name) throws Exception {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        save(name, null, null, null, SettingAPI.ValidationType.DEFAULT_POLICY_SETTINGS, userContext);

        return describeDefaultPolicySetting(request, name);
    }

    // Computer Policy Settings

    public static SettingValue describePolicySetting(HttpServletRequest request, Integer policyID, String name, Boolean overrides) throws Exception {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        ISettingInfo settingInfo = getSettingInfo(name, SettingAPI.ValidationType.POLICY_SETTINGS, false, userContext);

        // A null overrides flag counts as false.
        boolean overridesOnly = overrides != null && overrides;

        Setting setting = Settings.loadSecurityProfileSetting((IHostSettingInfo) settingInfo, policyID, userContext);
        // With overrides requested, null is returned unless the resolved value belongs to this
        // policy itself. A scope other than SECURITYPROFILE, or an object ID of another policy,
        // yields null.
        if(overridesOnly && !(setting.getScope().equals(Setting.Scope.SECURITYPROFILE) && setting.getObjectID().equals(policyID))) {
            return null;
        }

        return new SettingValue().withValue(SettingsImpl.fromDatabase(settingInfo, setting.getValueAsString()));
    }

    public static SettingValue modifyPolicySetting(HttpServletRequest request, Integer policyID, String name, SettingValue settingValue, Boolean overrides) throws Exception {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        save(name, settingValue, policyID, null, SettingAPI.ValidationType.POLICY_SETTINGS, userContext);

        return describePolicySetting(request, policyID, name, overrides);
    }

    public static SettingValue resetPolicySetting(HttpServletRequest request, Integer policyID, String name, Boolean overrides) throws Exception {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        save(name, null, policyID, null, SettingAPI.ValidationType.POLICY_SETTINGS, userContext);

        return describePolicySetting(request, policyID, name, overrides);
    }


    // Computer Settings

    public static SettingValue describeComputerSetting(HttpServletRequest request, Integer computerID, String name, Boolean overrides) throws Exception {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        ISettingInfo settingInfo = getSettingInfo(name, SettingAPI.ValidationType.COMPUTER_SETTINGS, false, userContext);

        boolean overridesOnly = overrides != null && overrides;

        // The computer's policy ID is looked up only when the full value is wanted, and is then
        // passed to the load along with the computer ID. With overrides only it stays null, and
        // only a HOST-scoped result is returned.
        Integer securityProfileID = null;
        if(!overridesOnly) {
            // Opens a separate connection just for this lookup; it is closed before the setting is
            // loaded.
            try (TNConnection tnc = userContext.beginConnection()) {
                Host computer = HostPeer.retrieveByPKNoExtensions(computerID, tnc);
                securityProfileID = computer.getSecurityProfileID();
            }
        }

        Setting setting = Settings.loadHostSettingWithSecurityProfile((IHostSettingInfo) settingInfo, computerID, securityProfileID, userContext);
        // Any scope other than HOST, for example SECURITYPROFILE, yields null when overrides were
        // requested.
        if(overridesOnly && !(setting.getScope().equals(Setting.Scope.HOST))) {
            return null;
        }

        return new SettingValue().withValue(SettingsImpl.fromDatabase(settingInfo, setting.getValueAsString()));
    }

    public static SettingValue modifyComputerSetting(HttpServletRequest request, Integer computerID, String name, SettingValue settingValue, Boolean overrides) throws Exception {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // computerID is passed and policyID left null, which selects the computer branch of save
        // for a host setting.
        save(name, settingValue, null, computerID, SettingAPI.ValidationType.COMPUTER_SETTINGS, userContext);

        return describeComputerSetting(request, computerID, name, overrides);
    }

    public static SettingValue resetComputerSetting(HttpServletRequest request, Integer computerID, String name, Boolean overrides) throws Exception {
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        save(name, null, null, computerID, SettingAPI.ValidationType.COMPUTER_SETTINGS, userContext);

        return describeComputerSetting(request, computerID, name, overrides);
    }

    /**
     * Writes a setting value, or restores its default when settingValue is null. The scope is
     * chosen by the setting type and the IDs passed: system settings first, then computerID, then
     * policyID, and otherwise the default policy. The change is recorded as XML and audited on the
     * affected computer or policy, or else saved as a system event.
     */
    private static void save(String name, SettingValue settingValue, Integer policyID, Integer computerID, SettingAPI.ValidationType validationType, UserContext userContext) throws Exception {
        XMLWriter xmlWriter = new XMLWriter();
        // Opens the root element "SystemSettings". The same writer is passed to whichever Settings
        // save or default call runs below, and is closed after it.
        xmlWriter.writeStartElement(SystemSetting.class.getSimpleName() + "s");
        // true selects the update rights, rather than the view rights, for system and expert
        // settings.
        ISettingInfo settingInfo = getSettingInfo(name, validationType, true, userContext);

        String settingValueStr;
        try (TNConnection tnc = userContext.beginConnection()) {
            // A null value resets the setting to its default
            settingValueStr = settingValue == null ? null : SettingsImpl.fromClient(settingInfo, settingValue.getValue());
            // Validation runs on the trimmed value and before any write; a failure leaves
            // nothing saved. The save branches below trim the value.
            settingInfo.validate(settingValueStr == null ? null : settingValueStr.trim(), false, tnc);
            // Filled only in the computer and policy branches, and used afterwards to decide where
            // the change is audited.
            Host computer = null;
            SecurityProfile securityProfile = null;
            // The system-setting check comes first, so a system setting ignores any computerID or
            // policyID.
            if (settingInfo.isSystemSetting()) {
                // Even with update rights, a system setting that is not settable externally is
                // reported as not found. Validation has already run, but nothing has been written
                // yet.
                if (!settingInfo.isSettableExternally()) {
                    throw new NotFoundException();
                }
                if (settingValueStr == null) {
                    Settings.defaultSystemSetting((ISystemSettingInfo) settingInfo, xmlWriter, tnc);
                } else {
                    Settings.saveSystemSetting((ISystemSettingInfo) settingInfo, settingValueStr.trim(), xmlWriter, tnc);
                }
            } else if (computerID != null) {
                // Loaded only so the change can be audited on this computer.
                computer = HostPeer.retrieveByPKNoExtensions(computerID, tnc);
                if (settingValueStr == null) {
                    Settings.defaultHostSetting((IHostSettingInfo) settingInfo, computerID, xmlWriter, tnc);
                } else {
                    Settings.saveHostSetting((IHostSettingInfo) settingInfo, computerID, settingValueStr.trim(), xmlWriter, tnc);
                }
            } else if (policyID != null) {
                // Loaded only so the change can be audited on this policy.
                securityProfile = SecurityProfilePeer.retrieveByPKNoExtensions(policyID, tnc);
                if (settingValueStr == null) {
                    Settings.defaultSecurityProfileSetting((IHostSettingInfo) settingInfo, policyID, xmlWriter, tnc);
                } else {
                    Settings.saveSecurityProfileSetting((IHostSettingInfo) settingInfo, policyID, settingValueStr.trim(), xmlWriter, tnc);
                }
            } else {// Default Policy Settings
                if (settingValueStr == null) {
                    Settings.defaultGlobalSetting((IHostSettingInfo) settingInfo, xmlWriter, tnc);
                } else {
                    Settings.saveGlobalSetting((IHostSettingInfo) settingInfo, settingValueStr.trim(), xmlWriter, tnc);
                }
            }

            // Closes the root element before the XML is turned into a string for the audit record.
            xmlWriter.writeEndElement();

            // Default policy and system setting changes both end up as a SYSTEM_SETTINGS_SAVED
            // event, since neither fills the computer or the policy.
            if (computer != null) {
                computer.auditUpdated(tnc, xmlWriter.toString());
            } else if (securityProfile != null) {
                securityProfile.auditUpdated(tnc, xmlWriter.toString());
            } else {
                SystemEventPeer.saveEvent(SystemEvent.Type.SYSTEM_SETTINGS_SAVED, xmlWriter.toString(), tnc);
            }

            // Hosts using this setting are marked for update through the same connection, using a
            // one-element set.
            if (settingInfo.isRequiresHostUpdate()) {
                HashSet<ISettingInfo> settingsThatRequireHostUpdate = new HashSet<>();
                settingsThatRequireHostUpdate.add(settingInfo);
                HostPeer.requireUpdateOnHostsUsingSystemScopeSetting(settingsThatRequireHostUpdate, tnc);
            }

        }
    }

    /**
     * Looks the name up in the map for the requested scope, falls back to the hidden and then the
     * editable expert settings, and then filters the result. Every failure throws
     * NotFoundException, so callers cannot tell a missing setting from a forbidden one. That
     * covers an unknown name, missing rights, a T0-only setting seen from a non-T0 context, a
     * setting hidden from the API, and a scope mismatch.
     */
    private static ISettingInfo getSettingInfo(String name, SettingAPI.ValidationType validationType, boolean writePermission, UserContext userContext) {
        // An empty name is rejected before any lookup.
        if (StringUtils.isEmpty(name)) {
            throw new NotFoundException();
        }

        ISettingInfo settingInfo = null;
        // The computer, policy and default policy maps are read without a rights check here. Only
        // system settings require SETTINGS_UPDATE to write or SETTINGS_VIEW to read, and without
        // that right settingInfo stays null.
        switch (validationType) {
            case COMPUTER_SETTINGS:
                settingInfo = SettingsImpl.getComputerSettingInfoMap(userContext).get(name);
                break;
            case POLICY_SETTINGS:
                settingInfo = SettingsImpl.getPolicySettingInfoMap(userContext).get(name);
                break;
            case DEFAULT_POLICY_SETTINGS:
                settingInfo = SettingsImpl.getGlobalSettingInfoMap(userContext).get(name);
                break;
            case SYSTEM_SETTINGS:
                if (writePermission) {
                    if (Security.can(userContext, Rights.Right.SETTINGS_UPDATE)) {
                        settingInfo = SettingsImpl.getSystemSettingInfoMap(userContext).get(name);
                    }
                } else if (Security.can(userContext, Rights.Right.SETTINGS_VIEW)) {
                    settingInfo = SettingsImpl.getSystemSettingInfoMap(userContext).get(name);
                }
                break;
        }

        // Fall back to expert settings
        if (settingInfo == null) {
            // The expert fallback applies to every scope and needs the expert update or view
            // right. The hidden map is checked first, so a name present in both maps resolves to
            // the hidden entry.
            if (writePermission) {
                if (Security.can(userContext, Rights.Right.EXPERT_SETTINGS_UPDATE)) {
                    settingInfo = SystemSettingHidden.settingsMap.get(name);
                    if (settingInfo == null) {
                        settingInfo = SystemSettingEditable.settingsMap.get(name);
                    }
                }
            } else {
                if (Security.can(userContext, Rights.Right.EXPERT_SETTINGS_VIEW)) {
                    settingInfo = SystemSettingHidden.settingsMap.get(name);
                    if (settingInfo == null) {
                        settingInfo = SystemSettingEditable.settingsMap.get(name);
                    }
                }
            }
        }

        // T0-only settings are visible only to T0 contexts
        if(settingInfo == null || (!userContext.isT0() && settingInfo.isT0()) || settingInfo.isHiddenFromAPI()) {
            throw new NotFoundException();
        }
        // A setting found through the expert fallback must still fit the scope: SYSTEM_SETTINGS
        // needs a system setting, and the other types need a host setting. For example, a
        // host-only setting requested as a system setting throws.
        if (validationType.equals(SettingAPI.ValidationType.SYSTEM_SETTINGS) && !settingInfo.isSystemSetting()) {
            throw new NotFoundException();
        } else if (!validationType.equals(SettingAPI.ValidationType.SYSTEM_SETTINGS) && !settingInfo.isHostSetting()) {
            throw new NotFoundException();
        }

        return settingInfo;
    }

}
