/*
 * Adds an App Control rulesets entry to a menu tree, which links to the "AppControlRulesets"
 * screen. The entry appears only when AC is visible for the session and the user holds the
 * ruleset-view permission. A visible but unlicensed feature still gets its entry, flagged as not
 * licensed.
 */
package com.pelsavio.ds.appcontrol;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractMenuHandler;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.sql.SQLException;

public class AppControlRulesetsMenuHandler extends AbstractMenuHandler {

    /**
     * Supplies the entry's label text, icon asset path and target screen path.
     */
    private PluginContext pc;

    public AppControlRulesetsMenuHandler(PluginContext pluginContext) {
        this.pc = pluginContext;
    }

    @Override
    public void handle(MenuItem root, MenuLevel menuLevel, Object selectedObject, boolean hideUnlicensedModules, TNSession tnSession) throws SQLException {
        // Visibility is checked first, so a hidden feature adds nothing, whatever the user's
        // permissions.
        if (!ManagerGlobals.isVisible(AppControlPluginConstants.AC, hideUnlicensedModules, tnSession.getContext())) {
            return;
        }

        if (!Security.can(tnSession.getContext(), AppControlPluginConstants.APP_CONTROL_RULESET_VIEW)) {
            return;
        }
        // Licensing is checked separately from visibility. When hideUnlicensedModules lets an
        // unlicensed feature stay visible, it shows here as a flagged item instead of being
        // omitted.
        boolean notLicensed = !ManagerGlobals.isLicensed(AppControlPluginConstants.AC, tnSession.getContext());

        MenuItem rules = new MenuItem("appControlRulesets", null, pc.getResource("all.menu.appControlRulesets"), pc.getAssetPath("images/icons/app_control.svg"), pc
                .getMutableScreenPath("AppControlRulesets", "")).setNotLicensed(notLicensed);

        root.addChild(rules);
    }

}
