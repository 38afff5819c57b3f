/*
 * Adds a rule-contexts entry under the given root menu item when the firewall or the DPI module is
 * visible for the session's context. The plugin context stored at construction supplies the
 * entry's label text, icon path and target screen path.
 */
package com.pelsavio.ds.network;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractMenuHandler;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.sql.SQLException;

public class NetworkOtherMenuHandler extends AbstractMenuHandler {

	/**
	 * Set once in the constructor and used only to resolve resources and paths when building the
	 * menu entry.
	 */
	private PluginContext pc;
	
	public NetworkOtherMenuHandler(PluginContext pluginContext) {
		pc = pluginContext;
	}
	
	@Override
	public void handle(MenuItem root, MenuLevel menuLevel, Object object, boolean hideUnlicensedModules, TNSession session) throws SQLException {

	    // Either module being visible is enough; when neither is, the root is left unchanged and
	    // no entry is added.
	    if (ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModules, session.getContext()) 
	    		|| ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModules, session.getContext())) {
	        MenuItem ruleContext = new MenuItem("ruleContexts", null, pc.getResource("all.menu.ruleContexts"), pc.getAssetPath("images/icons/contexts.svg"), pc.getMutableScreenPath("RuleContexts", ""));
	    	root.addChild(ruleContext);
	    }
	}
}
