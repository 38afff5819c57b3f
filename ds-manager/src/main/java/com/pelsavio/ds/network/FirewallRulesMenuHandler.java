/*
 * Adds the firewall-rules entry, which opens the PacketFilters screen, to the given root menu
 * item, provided NetworkPluginConstants.FW is visible in the session's context.
 */
package com.pelsavio.ds.network;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractMenuHandler;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.sql.SQLException;

public class FirewallRulesMenuHandler  extends AbstractMenuHandler {

    private PluginContext pc;

    public FirewallRulesMenuHandler(PluginContext pluginContext) {
        this.pc = pluginContext;
    }

    @Override
    public void handle(MenuItem root, MenuLevel menuLevel, Object object, boolean hideUnlicensedModules, TNSession session) throws SQLException {
        // Returns without touching root when the module is hidden, which depends on
        // hideUnlicensedModules as well as on the context.
        if (!ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModules, session.getContext())) {
            return;
        }
        
        // The item is still added when the module is visible but unlicensed; setNotLicensed
        // records that state on the item itself.
        boolean notLicensed = !ManagerGlobals.isLicensed(NetworkPluginConstants.FW, session.getContext());
        MenuItem firewallRules = new MenuItem("firewallRules", null, pc.getResource("all.menu.firewallRules"), pc.getAssetPath("images/icons/firewall.svg"), pc.getMutableScreenPath("PacketFilters", "")).setNotLicensed(notLicensed);
            root.addChild(firewallRules);
            
    }
}
