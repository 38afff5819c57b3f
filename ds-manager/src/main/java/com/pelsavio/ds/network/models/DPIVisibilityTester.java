/*
 * Decides whether screens tied to the DPI module are visible by passing the DPI constant to
 * ManagerGlobals, and exposes one shared INSTANCE.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

public class DPIVisibilityTester extends AbstractVisibilityTester {

    public static final DPIVisibilityTester INSTANCE = new DPIVisibilityTester();

    public static final DPIVisibilityTester getInstance() {
        return INSTANCE;
    }

    /**
     * The first overload lets the caller choose whether unlicensed modules are hidden.
     */
    public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
        return ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModules, context);
    }

    public boolean isVisible(ILimitedContext context) {
        return ManagerGlobals.isVisible(NetworkPluginConstants.DPI, context);
    }

}
