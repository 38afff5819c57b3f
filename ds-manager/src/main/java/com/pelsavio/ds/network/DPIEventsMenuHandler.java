/*
 * Adds a deep packet inspection events entry, with a host bar, to a menu root, pointing at the
 * PayloadLogs screen; nothing is added when the DPI module is not visible for the session's
 * context.
 */
package com.pelsavio.ds.network;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractMenuHandler;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.sql.SQLException;

public class DPIEventsMenuHandler extends AbstractMenuHandler {

    /**
     * Source of the label resource, icon asset path and screen path for the menu item.
     */
    private PluginContext pc;

    public DPIEventsMenuHandler(PluginContext pluginContext) {
        this.pc = pluginContext;
    }

    @Override
    public void handle(MenuItem root, MenuLevel menuLevel, Object hostOrGroup, boolean hideUnlicensedModules, TNSession session) throws SQLException {
        if (!ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModules, session.getContext())) { // DPI isn't visible
            return;
        }
        boolean dpiNotLicensed = !ManagerGlobals.isLicensed(NetworkPluginConstants.DPI, session.getContext()); // Check DPI's licensed state
        // The entry is still added when the license check fails, and is only flagged through
        // setNotLicensed; unlike the DPI settings menu, no menu level is excluded.
        MenuItem networkEvents = new MenuItem(
            "deepPacketInspectionEvents",
            null,
            pc.getResource("all.menu.deepPacketInspectionEvents"),
            pc.getAssetPath("images/icons/dpi.svg"),
            pc.getMutableScreenPath("PayloadLogs", "")).setNotLicensed(dpiNotLicensed).withHostBar();

        root.addChild(networkEvents);
    }

}
