/*
 * Adds a Container Control events entry to a menu: handle returns without adding anything when
 * ManagerGlobals.isVisible rejects the feature under hideUnlicensed, and otherwise appends one
 * child item with a host bar, taking its label, icon and screen path from the plugin context.
 */
package com.pelsavio.ds.containercontrol;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractMenuHandler;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.sql.SQLException;

public class ContainerControlEventsMenuHandler extends AbstractMenuHandler {

    private PluginContext pc;

    public ContainerControlEventsMenuHandler(PluginContext pluginContext) {
        pc = pluginContext;
    }

    @Override
    public void handle(MenuItem root, MenuLevel menuLevel, Object data, boolean hideUnlicensed, TNSession session)
            throws SQLException {
        if (!ManagerGlobals.isVisible(ContainerControlPluginConstants.CCTRL, hideUnlicensed, session.getContext())) {
            return;
        }

        // A feature that is visible but not licensed still gets its menu item, only flagged as not
        // licensed.
        boolean disable = !ManagerGlobals.isLicensed(ContainerControlPluginConstants.CCTRL, session.getContext());

        MenuItem item = new MenuItem("containerControlEvents", null, pc.getResource("all.menu.containerControlEvents"), pc.getAssetPath("images/icons/container_control.svg"), pc.getMutableScreenPath("ContainerControlEvents", "")).setNotLicensed(disable).withHostBar();
        root.addChild(item);
    }
}
