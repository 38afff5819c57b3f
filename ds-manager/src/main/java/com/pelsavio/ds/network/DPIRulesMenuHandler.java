/*
 * Adds the deep packet inspection rules entry, pointing at the PayloadFilter2s screen, to a menu
 * root at any menu level whenever the DPI module is visible for the session's context.
 */
package com.pelsavio.ds.network;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractMenuHandler;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.sql.SQLException;

public class DPIRulesMenuHandler extends AbstractMenuHandler {

    /**
     * Supplies the label, icon and screen path for the entry.
     */
    private PluginContext pc;

    public DPIRulesMenuHandler(PluginContext pluginContext) {
        this.pc = pluginContext;
    }

    @Override
    public void handle(MenuItem root, MenuLevel menuLevel, Object hostOrGroup, boolean hideUnlicensedModules, TNSession session) throws SQLException {
        if (!ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModules, session.getContext())) { // DPI isn't visible
            return;
        }
        boolean dpiRuleNotLicensed = !ManagerGlobals.isLicensed(NetworkPluginConstants.DPI, session.getContext()); // Check DPI's licensed state
        // The entry is added even when the license check fails, and is only flagged through
        // setNotLicensed; no host bar is attached, unlike the DPI events entry.
        MenuItem dpiRules = new MenuItem(
            "deepPacketInspectionRules",
            null,
            pc.getResource("all.menu.deepPacketInspectionRules"),
            pc.getAssetPath("images/icons/dpi.svg"),
            pc.getMutableScreenPath("PayloadFilter2s", "")).setNotLicensed(dpiRuleNotLicensed);

        root.addChild(dpiRules);
    }

}
