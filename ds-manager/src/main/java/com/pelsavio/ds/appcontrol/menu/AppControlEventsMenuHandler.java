/*
 * Adds an App Control events entry to the root menu, with a security events screen nested beneath
 * it, when the AC module is visible for the session. Both items share the same not-licensed flag
 * and both show the host bar.
 */
package com.pelsavio.ds.appcontrol.menu;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.util.AppControlEventsGlobalMenuHandler;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractMenuHandler;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.sql.SQLException;

public class AppControlEventsMenuHandler extends AbstractMenuHandler {
    private PluginContext pc;

    public AppControlEventsMenuHandler(PluginContext pc) {
        this.pc = pc;
    }

    public void handle(MenuItem root, MenuLevel menuLevel, Object object, boolean hideUnlicensedModules, TNSession session) throws SQLException {
        // Returns before adding anything when AC is not visible, which depends on
        // hideUnlicensedModules and the session's context.
        if (!ManagerGlobals.isVisible(AppControlPluginConstants.AC, hideUnlicensedModules, session.getContext())) {
            return;
        }

        // Computed once and applied to both the parent and the child item, so both are always
        // flagged the same way.
        boolean notLicensed = !ManagerGlobals.isLicensed(AppControlPluginConstants.AC, session.getContext());
        MenuItem appControlEvents = new AppControlEventsGlobalMenuHandler("appControlEvents", null,
                pc.getResource("all.menu.appControlEvents"), "images/icons/app_control.svg", null)
                .setNotLicensed(notLicensed)
                .withHostBar();
        root.addChild(appControlEvents);

        MenuItem appControlSecurityEvents = new MenuItem("appControlSecurityEvents", null,
                pc.getResource("all.menu.appControlSecurityEvents"), pc.getAssetPath("images/icons/appcontrol_securityevent.svg"),
                pc.getMutableScreenPath("AppControlEvents", "")).setNotLicensed(notLicensed)
                .withHostBar();  // events menu
        // The security events item is added as a child of the events item, not of root.
        appControlEvents.addChild(appControlSecurityEvents);
    }
}
