/*
 * Adds the integrity events menu entry with a host bar to the given root menu. Nothing is added
 * when the IM module is not visible; when it is visible but unlicensed, the entry is still added
 * but marked not licensed.
 */
package com.pelsavio.ds.integrity;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractMenuHandler;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.sql.SQLException;

public class IntegrityEventsMenuHandler extends AbstractMenuHandler {

    private PluginContext pc;

    public IntegrityEventsMenuHandler(PluginContext pluginContext) {
        pc = pluginContext;
    }

    @Override
    public void handle(MenuItem root, MenuLevel menuLevel, Object object, boolean hideUnlicensedModules, TNSession session) throws SQLException {
        // Hidden modules get no entry at all, unlike unlicensed visible ones, which are flagged
        // below.
        if (!ManagerGlobals.isVisible(IntegrityPluginConstants.IM, hideUnlicensedModules, session.getContext())) {
            return;
        }
        final boolean notLicensed = !ManagerGlobals.isLicensed(IntegrityPluginConstants.IM, session.getContext());
        // The label and icon come from plugin resources and the entry opens the IntegrityEvents
        // screen.
        final MenuItem integrityEvents = new MenuItem("integrityEvents", null, pc.getResource("all.menu.integrityEvents"), pc.getAssetPath("images/icons/integrity_monitoring.svg"), pc.getMutableScreenPath("IntegrityEvents", "")).setNotLicensed(notLicensed).withHostBar();
        root.addChild(integrityEvents);
    }
}
