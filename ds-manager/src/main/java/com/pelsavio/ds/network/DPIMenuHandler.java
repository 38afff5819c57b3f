/*
 * Adds the deep packet inspection settings entry, pointing at the DeepPacketInspection screen, to
 * a menu root when the DPI module is visible and the menu level is not LIMITED_HOST.
 */
package com.pelsavio.ds.network;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractMenuHandler;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.sql.SQLException;

public class DPIMenuHandler extends AbstractMenuHandler {

    /**
     * Supplies the label, icon and screen path for the entry.
     */
    private PluginContext pc;

    public DPIMenuHandler(PluginContext pluginContext) {
        this.pc = pluginContext;
    }

    @Override
    public void handle(MenuItem root, MenuLevel menuLevel, Object hostOrGroup, boolean hideUnlicensedModules, TNSession session) throws SQLException {
        if (!ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModules, session.getContext()) || // DPI isn't visible
            menuLevel == MenuLevel.LIMITED_HOST) { // DPI should not show in LIMITED_HOST context
            return;
        }

        // A failed license check does not remove the entry; it only marks it through
        // setNotLicensed. No host bar is attached, unlike the DPI events entry.
        boolean dpiNotLicensed = !ManagerGlobals.isLicensed(NetworkPluginConstants.DPI, session.getContext()); // Check DPI's licensed state
        MenuItem dpi = new MenuItem(
            "deepPacketInspection",
            null,
            pc.getResource("all.menu.deepPacketInspection"),
            pc.getAssetPath("images/icons/dpi.svg"),
            pc.getMutableScreenPath("DeepPacketInspection", "")).setNotLicensed(dpiNotLicensed);

        root.addChild(dpi);
    }
}
