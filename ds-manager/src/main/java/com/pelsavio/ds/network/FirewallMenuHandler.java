/*
 * Adds the firewall settings entry, pointing at the Firewall screen, to a menu root when the
 * firewall module is visible and the menu level is not LIMITED_HOST.
 */
package com.pelsavio.ds.network;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractMenuHandler;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.sql.SQLException;

public class FirewallMenuHandler extends AbstractMenuHandler {

    /**
     * Supplies the label, icon and screen path for the entry.
     */
    private PluginContext pc;

    public FirewallMenuHandler(PluginContext pluginContext) {
        this.pc = pluginContext;
    }

    @Override
    public void handle(MenuItem root, MenuLevel menuLevel, Object hostOrGroup, boolean hideUnlicensedModules, TNSession session) throws SQLException {
        if (!ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModules, session.getContext()) || // FW isn't visible
            menuLevel == MenuLevel.LIMITED_HOST) { // FW should not show in LIMITED_HOST context
            return;
        }
        // A failed license check does not remove the entry; it only marks it through
        // setNotLicensed. No host bar is attached, unlike the firewall events entry.
        boolean fwNotLicensed = !ManagerGlobals.isLicensed(NetworkPluginConstants.FW, session.getContext()); // Check FW's licensed state
        MenuItem fw = new MenuItem(
            "firewall",
            null,
            pc.getResource("all.menu.firewall"),
            pc.getAssetPath("images/icons/firewall.svg"),
            pc.getMutableScreenPath("Firewall", "")).setNotLicensed(fwNotLicensed);

        root.addChild(fw);
    }

}
