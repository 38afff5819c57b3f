/*
 * Adds one stateful-configurations entry, which opens the StatefulFilters screen, to the given
 * root menu item, but only while the NetworkPluginConstants.FW module is visible for the session's
 * context. The entry is still shown when that module is unlicensed and is flagged as such.
 */
package com.pelsavio.ds.network;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractMenuHandler;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.sql.SQLException;

public class FirewallOtherMenuHandler extends AbstractMenuHandler {

    private PluginContext pc;

    public FirewallOtherMenuHandler(PluginContext pluginContext) {
        this.pc = pluginContext;
    }

    @Override
    public void handle(MenuItem root, MenuLevel menuLevel, Object object, boolean hideUnlicensedModules, TNSession session) throws SQLException {
        // Visibility takes hideUnlicensedModules into account; when the check fails, no item is
        // added and root is left unchanged.
        if (!ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModules, session.getContext())) {
            return;
        }
        
        // Computed apart from visibility so that a visible but unlicensed module still gets its
        // entry, marked through setNotLicensed.
        boolean notLicensed = !ManagerGlobals.isLicensed(NetworkPluginConstants.FW, session.getContext());
        MenuItem statefulConfigurations = new MenuItem("statefulConfigurations", null, pc.getResource("all.menu.statefulConfigurations"), pc.getAssetPath("images/icons/stateful_configuration.svg"), pc.getMutableScreenPath("StatefulFilters", "")).setNotLicensed(notLicensed);
        root.addChild(statefulConfigurations);
            
    }
}
