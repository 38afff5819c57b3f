/*
 * Adds the mACLists entry, which opens the MACLists screen with the platform's list icon, to the
 * root menu item when at least one of the two network modules is visible.
 */
package com.pelsavio.ds.network;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractMenuHandler;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.sql.SQLException;

public class NetworkListsMenuHandler extends AbstractMenuHandler {
    private PluginContext pc;

    public NetworkListsMenuHandler(PluginContext pluginContext) {
        this.pc = pluginContext;
    }

    @Override
    public void handle(MenuItem root, MenuLevel menuLevel, Object object, boolean hideUnlicensedModules, TNSession session) throws SQLException {
        // Returns only when both NetworkPluginConstants.FW and NetworkPluginConstants.DPI are
        // hidden; for example, FW hidden and DPI visible still adds the entry.
        if (!ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModules, session.getContext()) && !ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModules, session.getContext())) {
            return;
        }
        // Unlike the firewall menu handlers, this handler sets no licence flag on its item.
        MenuItem mACLists = new MenuItem("mACLists", null, pc.getResource("all.menu.mACLists"),PlatformAssetPaths.ICON_LIST, pc.getMutableScreenPath("MACLists", ""));
        root.addChild(mACLists);
    }
}
