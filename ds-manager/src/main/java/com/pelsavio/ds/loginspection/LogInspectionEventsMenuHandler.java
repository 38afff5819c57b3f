/*
 * Adds a Log Inspection events entry to a menu tree. handle returns without adding anything when
 * the module is not visible. Otherwise it adds one child item with a label from plugin resources,
 * an icon, a mutable screen path and the host bar. The item is flagged as not licensed when the
 * module lacks a license.
 */
package com.pelsavio.ds.loginspection;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractMenuHandler;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.sql.SQLException;

public class LogInspectionEventsMenuHandler extends AbstractMenuHandler {
    private PluginContext pc;

    public LogInspectionEventsMenuHandler(PluginContext pluginContext) {
        pc = pluginContext;
    }

    public void handle(MenuItem root, MenuLevel menuLevel, Object object, boolean hideUnlicensedModules, TNSession session) throws SQLException {
        // Visibility also depends on hideUnlicensedModules, so an unlicensed module can still be
        // visible. In that case the item is added with its not-licensed flag set.
        if(!ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, hideUnlicensedModules, session.getContext()))
            return;

        boolean notLicensed = !ManagerGlobals.isLicensed(LogInspectionPluginConstants.LI, session.getContext());

        MenuItem logAnaylsisEvents = new MenuItem(
                "logAnalysisEvents"
                , null
                , pc.getResource("all.menu.logAnalysisEvents")
                , pc.getAssetPath("images/icons/log_inspection.svg")
                , pc.getMutableScreenPath("LogInspectionEvents", ""))
                .setNotLicensed(notLicensed)
                .withHostBar();
        root.addChild(logAnaylsisEvents);
    }
}
