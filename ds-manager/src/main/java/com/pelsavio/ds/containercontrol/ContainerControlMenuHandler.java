/*
 * Menu handler for Container Control that keeps its plugin context, but whose handle adds no menu
 * items.
 */
package com.pelsavio.ds.containercontrol;

import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractMenuHandler;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.sql.SQLException;

public class ContainerControlMenuHandler extends AbstractMenuHandler {

    private PluginContext pc;

    public ContainerControlMenuHandler(PluginContext pluginContext) {
        pc = pluginContext;
    }

    /**
     * The body is empty, so root is left unchanged whatever the level, data or session.
     */
    @Override
    public void handle(MenuItem root, MenuLevel menuLevel, Object data, boolean hideUnlicensed, TNSession session)
            throws SQLException {

    }

}
