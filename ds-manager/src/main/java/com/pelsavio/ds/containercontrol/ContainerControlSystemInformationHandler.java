/*
 * Adds container control to system diagnostics. The callback uses the manager given at
 * construction to find the group keyed "system" among the root groups. When that group is missing,
 * it logs a warning and returns.
 */
package com.pelsavio.ds.containercontrol;

import com.pelsavio.ds.platform.api.SystemInformationManager;
import com.pelsavio.ds.platform.objects.diagnostics.AbstractSystemInformationHandler;
import com.pelsavio.ds.platform.objects.diagnostics.SystemInformationGroup;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContainerControlSystemInformationHandler extends AbstractSystemInformationHandler {

    private static final Log log = LogFactory.getLog(ContainerControlSystemInformationHandler.class);

    /**
     * Set only by the constructor; the callback needs it to search the root groups by key.
     */
    private SystemInformationManager manager = null;

    public ContainerControlSystemInformationHandler(SystemInformationManager manager) {
        this.manager = manager;
    }

    public void systemInformationCallback(List<SystemInformationGroup> rootGroups, SystemInformationGroup extensionGroup, Context context) throws SQLException {
        SystemInformationGroup systemGroup = manager.findGroup("system", rootGroups);
        // With no "system" group, the callback returns after the warning and does not throw.
        if (systemGroup == null) {
            log.warn("Could not find system information node under key: system");
            return;
        }

        TNConnection connection = null;
    }
}
