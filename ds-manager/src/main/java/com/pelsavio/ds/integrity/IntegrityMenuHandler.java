/*
 * Adds the integrity menu entry to the given root menu. Nothing is added when the IM module is not
 * visible or the menu level is LIMITED_HOST; when visible but unlicensed, the entry is added and
 * marked not licensed.
 */
package com.pelsavio.ds.integrity;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractMenuHandler;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.sql.SQLException;

public class IntegrityMenuHandler extends AbstractMenuHandler {

    private PluginContext pc;

    public IntegrityMenuHandler(PluginContext pluginContext) {
        pc = pluginContext;
    }

    @Override
    public void handle(MenuItem root, MenuLevel menuLevel, Object object, boolean hideUnlicensedModules, TNSession session) throws SQLException {

        if (!ManagerGlobals.isVisible(IntegrityPluginConstants.IM, hideUnlicensedModules, session.getContext())) {
            return;
        }
        // Limited host menus never show this entry, even when licensed.
        if (menuLevel == MenuLevel.LIMITED_HOST) {
            return;
        }

        final boolean notLicensed = !ManagerGlobals.isLicensed(IntegrityPluginConstants.IM, session.getContext());
        // Unlike the events entry, this one opens the Integrity screen and has no host bar.
        final MenuItem x = new MenuItem("integrity", null, pc.getResource("all.menu.integrity"), pc.getAssetPath("images/icons/integrity_monitoring.svg"), pc.getMutableScreenPath("Integrity", "")).setNotLicensed(notLicensed);
        root.addChild(x);
    }
}
