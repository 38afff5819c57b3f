/*
 * Adds the firewall events entry, with a host bar, to a menu root, pointing at the PacketLogs
 * screen, whenever the firewall module is visible for the session's context.
 */
package com.pelsavio.ds.network;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractMenuHandler;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.sql.SQLException;

public class FirewallEventsMenuHandler extends AbstractMenuHandler {

    /**
     * Supplies the label, icon and screen path for the entry.
     */
    private PluginContext pc;

    public FirewallEventsMenuHandler(PluginContext pluginContext) {
        this.pc = pluginContext;
    }

    @Override
    public void handle(MenuItem root, MenuLevel menuLevel, Object hostOrGroup, boolean hideUnlicensedModules, TNSession session) throws SQLException {
        if (!ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModules, session.getContext())) { // FW isn't visible
            return;
        }

        final boolean fwNotLicensed = !ManagerGlobals.isLicensed(NetworkPluginConstants.FW, session.getContext()); // Check FW's licensed state
        // Added even when the license check fails, and only flagged through setNotLicensed; the
        // menu level is not checked, so the entry also appears under LIMITED_HOST.
        MenuItem networkEvents = new MenuItem(
            "firewallEvents",
            null,
            pc.getResource("all.menu.firewallEvents"),
            pc.getAssetPath("images/icons/firewall.svg"),
            pc.getMutableScreenPath("PacketLogs", "")).setNotLicensed(fwNotLicensed).withHostBar();

        root.addChild(networkEvents);
    }

}
