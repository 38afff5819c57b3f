/*
 * Adds a log inspection rules entry under the given root menu item, and only when the module is
 * visible for the session. If the module is visible but not licensed, the entry is still added and
 * marked as unlicensed.
 */
package com.pelsavio.ds.loginspection;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractMenuHandler;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.sql.SQLException;

public class LogInspectionRulesMenuHandler extends AbstractMenuHandler {
	private PluginContext pc;
	
	public LogInspectionRulesMenuHandler(PluginContext pluginContext) {
		this.pc = pluginContext;
	}
	
	@Override
	public void handle(MenuItem root, MenuLevel menuLevel, Object object,
			boolean hideUnlicensedModules, TNSession session) throws SQLException {
		// Returns without touching the menu when the module is hidden, so no entry appears in that
		// case.
		if(!ManagerGlobals.isVisible(LogInspectionPluginConstants.LI,hideUnlicensedModules, session.getContext()))
            return;
		// Licensing is checked separately from visibility, so an unlicensed module can still show
		// a flagged entry when hideUnlicensedModules lets it through.
		boolean notLicensed = !ManagerGlobals.isLicensed(LogInspectionPluginConstants.LI, session.getContext());
		
		// The entry gets its label, icon and target screen from plugin resources; setNotLicensed
		// returns the item, so the flag is applied before it is attached to the root.
		MenuItem rules = new MenuItem("logInspectionRules", null, pc.getResource("all.menu.logInspectionRules"), pc.getAssetPath("images/icons/log_inspection.svg"), pc.getMutableScreenPath("LogInspectionRules", "")).setNotLicensed(notLicensed);
        root.addChild(rules);
	}

}
