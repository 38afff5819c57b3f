/*
 * Drives the network tab of the advanced settings editor, which groups packet log, packet log
 * cache, config size alert, packet and payload driver, anti-evasion and fail-open settings. The
 * constructor fills the three settings arrays. onLoad aligns the payload driver flag with the
 * packet driver flag, and onSave resets settings the user left inherited or that the posture does
 * not select. doValidate applies the same conditions, checking the anti-evasion and driver arrays
 * only when their posture or enabled flag selects them. The tab also shows when only the second
 * module is visible, and two static helpers give the view the options and default for anti-evasion
 * settings.
 */
package com.pelsavio.ds.network.db.settings;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.AdvancedSetting;
import com.dranotix.manager.core.db.AdvancedSettingPlugin;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.ISystemSettingInfo;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NetworkTabEngineAdvanced extends AdvancedSettingPlugin.TabSetting {
    protected AdvancedSetting networkDriverMode = new AdvancedSetting(NetworkSettingEditable.networkDriverMode, settingsList);
    //Packet Log
    protected AdvancedSetting packetlogMaxSize = new AdvancedSetting(FirewallSettingEditable.packetlogMaxSize, settingsList);
    protected AdvancedSetting packetlogKeep = new AdvancedSetting(FirewallSettingEditable.packetlogKeep, settingsList);
    protected AdvancedSetting packetlogIgnore = new AdvancedSetting(FirewallSettingEditable.packetlogIgnore, settingsList);
    //Packet Log Cache
    protected AdvancedSetting packetlogCacheSize = new AdvancedSetting(FirewallSettingEditable.packetlogCacheSize, settingsList);
    protected AdvancedSetting packetlogCacheLifetime = new AdvancedSetting(FirewallSettingEditable.packetlogCacheLifetime,
        settingsList);
    protected AdvancedSetting packetlogCacheStaletime = new AdvancedSetting(FirewallSettingEditable.packetlogCacheStaletime,
        settingsList);

    //Config File size
    protected AdvancedSetting configSizeAlertEnabled = new AdvancedSetting(NetworkSettingEditable.configSizeAlertEnabled,
        settingsList);

    //Network Driver
    protected AdvancedSetting packetDriverEnabled = new AdvancedSetting(FirewallSettingEditable.packetDriverEnabled, settingsList);
    /**
     * Slots stay null until the constructor loop fills them, and the for-each loops in onSave and
     * doValidate rely on every slot being set.
     */
    protected AdvancedSetting[] packetDriverSettings = new AdvancedSetting[FirewallSettingEditable.PACKET_DRIVER_LIMIT];

    //Payload Driver
    protected AdvancedSetting payloadDriverEnabled = new AdvancedSetting(DeepPacketInspectionSettingEditable.payloadDriverEnabled,
        null);
    /**
     * Filled in the constructor like packetDriverSettings, each entry against the inherited
     * settingsList.
     */
    protected AdvancedSetting[] payloadDriverSettings = new AdvancedSetting[DeepPacketInspectionSettingEditable.PAYLOAD_DRIVER_LIMIT];

    //Anti Evasion
    protected AdvancedSetting antiEvasionPosture = new AdvancedSetting(FirewallSettingEditable.antiEvasionSecurityPosture,
        settingsList);
    /**
     * Only acted on when antiEvasionPosture holds the string "3". Otherwise onSave resets every
     * entry and doValidate skips them.
     */
    protected AdvancedSetting[] antiEvasionSettings = new AdvancedSetting[FirewallSettingEditable.ANTI_EVASION_LIMIT];

    //Fail Open
    protected AdvancedSetting checkFailOpenSystemFailure = new AdvancedSetting(NetworkSettingEditable.checkFailOpenSystemFailure,
        settingsList);
    protected AdvancedSetting checkFailOpenSanityFailure = new AdvancedSetting(NetworkSettingEditable.checkFailOpenSanityFailure,
        settingsList);

    /**
     * Module checked by isTabVisible when the base check hides the tab. It is set to
     * NetworkPluginConstants.DPI in the constructor.
     */
    protected ModuleCode secondMc = null;

    public NetworkTabEngineAdvanced() {
        super(NetworkPluginConstants.FW, "network", new Resource(NetworkPluginConstants.NAMESPACE, "advancedSettings.tab.network"),
            "/com/pelsavio/ds/network/views/advancedsettings_network.jsp", "HelpLinks.EDITOR_SETTINGS");
        secondMc = NetworkPluginConstants.DPI;
        // Each loop reads index i of the matching static array, so those arrays need at least the
        // LIMIT count of entries, or an ArrayIndexOutOfBoundsException ends construction.
        for (int i = 0; i < FirewallSettingEditable.ANTI_EVASION_LIMIT; i++) {
            antiEvasionSettings[i] = new AdvancedSetting(FirewallSettingEditable.antiEvasion[i], settingsList);
        }
        for (int i = 0; i < FirewallSettingEditable.PACKET_DRIVER_LIMIT; i++) {
            packetDriverSettings[i] = new AdvancedSetting(FirewallSettingEditable.packetDriver[i], settingsList);
        }
        for (int i = 0; i < DeepPacketInspectionSettingEditable.PAYLOAD_DRIVER_LIMIT; i++) {
            payloadDriverSettings[i] = new AdvancedSetting(DeepPacketInspectionSettingEditable.payloadDriver[i], settingsList);
        }
    }

    /**
     * The payload driver setting follows the packet driver setting.
     */
    @Override
    public void onLoad() {
        // The packet flag decides the payload flag, so a tab opened with packet drivers enabled
        // shows payload drivers enabled too, overriding what was stored for the payload flag.
        payloadDriverEnabled.setValue(packetDriverEnabled.getBoolean());
    }

    /**
     * Does nothing on postback, and the driver inheritance choice is applied only in onSave.
     */
    @Override
    public void onPostback(AdvancedHttpServletRequest request, boolean globalScope) {
    }

    @Override
    public void onSave(AdvancedHttpServletRequest request, boolean globalScope) {
        // Any posture other than the string "3" resets all anti-evasion settings, so values edited
        // under that posture are not kept.
        if (!antiEvasionPosture.getValue().equals("3")) {
            for (AdvancedSetting setting : antiEvasionSettings) {
                setting.reset();
            }
        }

        // The stored state counts as inherited when packetDriverEnabled is false, so the UI flag
        // is compared with that to detect a change.
        boolean networkDriverSettingsInherited_fromUI = request.getParameterAsBoolean("networkDriverSettingsInherited");
        boolean networkDriverSettingsInherited_fromDB = !packetDriverEnabled.getBoolean();
        // The flags change only when the UI and stored state differ. Example: stored
        // packetDriverEnabled true (not inherited) with the UI saying inherited resets both
        // enabled flags. Stored false with the UI saying not inherited sets both to true, since
        // !false is true.
        if (networkDriverSettingsInherited_fromUI != networkDriverSettingsInherited_fromDB) {
            // the value has been updated
            if (networkDriverSettingsInherited_fromUI) {
                packetDriverEnabled.reset();
                payloadDriverEnabled.reset();
            } else {
                packetDriverEnabled.setValue(!networkDriverSettingsInherited_fromUI);
                payloadDriverEnabled.setValue(!networkDriverSettingsInherited_fromUI);
            }
        }
        // Runs whether or not the flag changed. While inherited, every packet and payload driver
        // setting is reset, so per-driver edits made in the form are dropped.
        if (networkDriverSettingsInherited_fromUI) {
            for (AdvancedSetting setting : packetDriverSettings) {
                setting.reset();
            }
            for (AdvancedSetting setting : payloadDriverSettings) {
                setting.reset();
            }
        }
    }

    @Override
    public void doValidate(ResourceManager rm, TNSession session) throws ValidationException {
        rm = ResourceManager.getInstance(rm.getLocale(), NetworkPluginConstants.NAMESPACE);

        packetlogMaxSize.validate(false, session);
        packetlogKeep.validate(false, session);
        packetlogIgnore.validate(false, session);

        packetlogCacheSize.validate(false, session);
        packetlogCacheLifetime.validate(false, session);
        // Each packet log and cache setting is validated on its own before the cross-field check
        // below.
        packetlogCacheStaletime.validate(false, session);
        
        // packetlogCacheStaletime must not exceed packetlogCacheLifetime
        if (packetlogCacheStaletime.getEffectiveValue() > packetlogCacheLifetime.getEffectiveValue()) {
            // Compares getEffectiveValue results. Example: staletime 600 with lifetime 300 throws,
            // and 300 with 300 passes.
            throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "settings.warning.invalidPacketlogCacheStaletime"));
        }

        configSizeAlertEnabled.validate(false, session);
        
        antiEvasionPosture.validate(false, session);
        // Anti-evasion entries are checked only when the posture is the string "3", matching
        // onSave, which resets them otherwise.
        if (antiEvasionPosture.getValue().equals("3")) {
            for (AdvancedSetting setting : antiEvasionSettings) {
                setting.validate(false, session);
                // custom setting validation
                ISystemSettingInfo antiEvasionSetting = setting.getSystemSettingInfo();
                if (antiEvasionSetting instanceof TNSettingInfo.TNSettingInfoRestrictedCustomSet) {
                    // Restricted custom sets get the extra validateRestricted check only for
                    // entries whose value changed, so an unchanged stored value is not rechecked.
                    if (setting.isChanged()) {
                        ((TNSettingInfo.TNSettingInfoRestrictedCustomSet)antiEvasionSetting).validateRestricted(setting.getValue(), session);
                    }
                }
            }
        }
        
        packetDriverEnabled.validate(false, session);
        // Each driver array is validated only when its enabled flag is true, and onLoad and onSave
        // set payloadDriverEnabled from the packet flag state.
        if (packetDriverEnabled.getBoolean()) {
            for (AdvancedSetting setting : packetDriverSettings) {
                setting.validate(false, session);
            }
        }
        
        payloadDriverEnabled.validate(false, session);
        if (payloadDriverEnabled.getBoolean()) {
            for (AdvancedSetting setting : payloadDriverSettings) {
                setting.validate(false, session);
            }
        }

        checkFailOpenSystemFailure.validate(false, session);
        checkFailOpenSanityFailure.validate(false, session);
    }

    @Override
    public boolean isTabVisible(boolean userChooseToHideUnlicensedModules) {

        // The base check decides first. Only when it hides the tab is secondMc checked with the
        // inherited context, so either module being visible shows the tab.
        boolean visibleFlag = super.isTabVisible(userChooseToHideUnlicensedModules);

        if (!visibleFlag) {
            // also show the tab when the second module is visible
            visibleFlag = ManagerGlobals.isVisible(secondMc, userChooseToHideUnlicensedModules, context);
        }

        return visibleFlag;
    }

    /**
     * Restricted custom sets supply their own options from currentValue, restrictLogging and
     * locale. Any other setting gets a map built from its indexed option list, and currentValue
     * and restrictLogging play no part.
     */
    public static Map<String, String> getAntiEvasionCustomOptions(ISettingInfo antiEvasionSetting, String currentValue, boolean restrictLogging, Locale locale) {
        if (antiEvasionSetting instanceof TNSettingInfo.TNSettingInfoRestrictedCustomSet) {
            return ((TNSettingInfo.TNSettingInfoRestrictedCustomSet)antiEvasionSetting).getCustomOptions(currentValue, restrictLogging, locale);
        }
        Map<String, String> options = new HashMap<String, String>();
        // Maps each option's localized text to its value. A HashMap keeps no option order, two
        // options with the same text leave only the later index, and zero options give an empty
        // map.
        for (int x = 0; x < antiEvasionSetting.getOptionCount(); x++) {
            options.put(antiEvasionSetting.getOptionText(locale, x), antiEvasionSetting.getOptionValue(locale, x));
        }
        return options;
    }
    /**
     * Same split as getAntiEvasionCustomOptions. Restricted custom sets compute a default from
     * currentValue, restrictLogging and locale, while others return getDefaultString and ignore
     * all three arguments.
     */
    public static String fetchCustomDefaultOptionValueByKey(ISettingInfo antiEvasionSetting, String currentValue, boolean restrictLogging, Locale locale) {
        if (antiEvasionSetting instanceof TNSettingInfo.TNSettingInfoRestrictedCustomSet) {
            return ((TNSettingInfo.TNSettingInfoRestrictedCustomSet)antiEvasionSetting).getCustomOptionsDefault(currentValue, restrictLogging, locale);
        }
        return antiEvasionSetting.getDefaultString();
    }
    
}
