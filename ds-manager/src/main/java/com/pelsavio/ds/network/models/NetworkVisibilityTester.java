/*
 * Decides whether the network area is shown by asking ManagerGlobals about the FW and DPI modules,
 * and reports visible when either one is. A single INSTANCE serves all callers.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

public class NetworkVisibilityTester extends AbstractVisibilityTester {
    public static final NetworkVisibilityTester INSTANCE = new NetworkVisibilityTester();

    /**
     * Returns the eagerly created INSTANCE, and this class adds no fields of its own.
     */
    public static final NetworkVisibilityTester getInstance() {
        return INSTANCE;
    }

    /**
     * hideUnlicensedModules is passed unchanged to both checks. With ||, DPI is checked only when
     * FW is not visible.
     */
    public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext visibilityContext) {
        return ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModules, visibilityContext)
                || ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModules, visibilityContext);
    }

    /**
     * Applies the same FW-or-DPI rule through the ManagerGlobals overload that takes no license
     * flag.
     */
    public boolean isVisible(ILimitedContext visibilityContext) {
        return ManagerGlobals.isVisible(NetworkPluginConstants.FW, visibilityContext)
                || ManagerGlobals.isVisible(NetworkPluginConstants.DPI, visibilityContext);
    }
}
