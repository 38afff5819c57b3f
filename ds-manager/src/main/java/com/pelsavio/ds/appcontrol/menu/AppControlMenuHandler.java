/*
 * Adds a single App Control menu item, pointing at the AppControl screen, to the root menu when AC
 * is visible and the menu level is not LIMITED_HOST.
 */
package com.pelsavio.ds.appcontrol.menu;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractMenuHandler;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.sql.SQLException;

public class AppControlMenuHandler extends AbstractMenuHandler {
    private PluginContext pc;

    public AppControlMenuHandler(PluginContext pc) {
        this.pc = pc;
    }

    public void handle(MenuItem root, MenuLevel menuLevel, Object object, boolean hideUnlicensedModules, TNSession session) throws SQLException {
        // Both conditions must hold; otherwise the root menu is left unchanged.
        if (ManagerGlobals.isVisible(AppControlPluginConstants.AC, hideUnlicensedModules, session.getContext()) && menuLevel != MenuLevel.LIMITED_HOST) {
            // When the item is shown, it is flagged not licensed if isLicensed reports AC as
            // unlicensed for the session's context.
            boolean notLicensed = !ManagerGlobals.isLicensed(AppControlPluginConstants.AC, session.getContext());
            MenuItem appControlMenu = new MenuItem("appControl", null, pc.getResource("all.menu.appControl"),
                    pc.getAssetPath("images/icons/app_control.svg"), pc.getMutableScreenPath("AppControl", ""))
                    .setNotLicensed(notLicensed);
            root.addChild(appControlMenu);
        }
    }
}
