/*
 * Adds an integrity rules entry under the given menu root when the IM module is visible in the
 * session's context.
 */
package com.pelsavio.ds.integrity;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractMenuHandler;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.sql.SQLException;

public class IntegrityRulesMenuHandler extends AbstractMenuHandler {
  /**
   * Plugin context used to resolve the entry's label, icon and screen path.
   */
  private PluginContext pc;

  public IntegrityRulesMenuHandler(PluginContext pluginContext) {
    this.pc = pluginContext;
  }

  @Override
  public void handle(MenuItem root, MenuLevel menuLevel, Object object, boolean hideUnlicensedModules, TNSession session) throws SQLException {
    //show only if the module is visible
    if (!ManagerGlobals.isVisible(IntegrityPluginConstants.IM, hideUnlicensedModules, session.getContext())) return;


    // A module that is visible but unlicensed still gets the entry, flagged as not licensed.
    boolean notLicensed = !ManagerGlobals.isLicensed(IntegrityPluginConstants.IM, session.getContext());
    
    // The item carries the id "integrityRules", a label resource, an SVG icon from the plugin
    // assets and the mutable screen path for "IntegrityRules" with an empty second argument.
    MenuItem rules = new MenuItem("integrityRules", null, pc.getResource("all.menu.integrityRules"), pc.getAssetPath("images/icons/integrity_monitoring.svg"),
        pc.getMutableScreenPath("IntegrityRules", ""))
        .setNotLicensed(notLicensed);

    root.addChild(rules);
  }
}
