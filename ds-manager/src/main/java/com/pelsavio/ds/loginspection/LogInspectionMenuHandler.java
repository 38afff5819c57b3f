/*
 * Adds a Log Inspection entry to the menu tree when the module is visible and the menu is not the
 * limited host level. The entry's label, icon and screen path come from the plugin context.
 */
package com.pelsavio.ds.loginspection;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractMenuHandler;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.sql.SQLException;

public class LogInspectionMenuHandler extends AbstractMenuHandler {
	/**
	 * Source of the menu's resource text, icon asset path and screen path.
	 */
	private PluginContext pc;

	public LogInspectionMenuHandler(PluginContext pluginContext) {
		pc = pluginContext;
	}

	@Override
	public void handle(MenuItem root, MenuLevel menuLevel, Object object, boolean hideUnlicensedModules, TNSession session) throws SQLException {
		if (!ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, hideUnlicensedModules, session.getContext()) || menuLevel == MenuLevel.LIMITED_HOST) {
			return;
		}
		
		// A visible but unlicensed module still gets its menu entry, only flagged as not licensed.
		boolean notLicensed = !ManagerGlobals.isLicensed(LogInspectionPluginConstants.LI, session.getContext());
		MenuItem x = new MenuItem("logInspection", null, pc.getResource("all.menu.logInspection"),
				pc.getAssetPath("images/icons/log_inspection.svg"), pc.getMutableScreenPath("LogInspection", ""))
						.setNotLicensed(notLicensed);
		 
		root.addChild(x);

	}
}
