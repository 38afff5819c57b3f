/*
 * Registers one advanced application-control system settings fieldset, tied to a JSP view, holding
 * the single editable setting serveRulesetsFromRelays.
 */
package com.pelsavio.ds.appcontrol.models;

import com.dranotix.manager.core.db.SettingsFieldset;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingEditable;

public class AppControlAdvancedSystemSettings extends SettingsFieldset {

    public AppControlAdvancedSystemSettings() {
        super(AppControlPluginConstants.AC, "appControlAdvancedSystemSettings", "/com/pelsavio/ds/appcontrol/views/settings_advanced_appcontrol.jsp", new ISettingInfo[] {
                AppControlSettingEditable.serveRulesetsFromRelays,
        });
    }
}
