/*
 * Decides whether the Firewall module is visible by passing the FW plugin constant and the
 * caller's limited context, plus an optional hide-unlicensed flag, to ManagerGlobals.isVisible;
 * INSTANCE gives callers one shared tester.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

/**
 * Tester that decides if the Firewall module is visible
 *
 */
public class FirewallVisibilityTester extends AbstractVisibilityTester {
    public static final FirewallVisibilityTester INSTANCE = new FirewallVisibilityTester();

    public static final FirewallVisibilityTester getInstance() {
        return INSTANCE;
    }

    public FirewallVisibilityTester() {
    }

    /**
     * Passes hideUnlicensedModules through unchanged, so the result is whatever ManagerGlobals
     * reports for that flag.
     */
    public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
        return ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModules, context);
    }

    public boolean isVisible(ILimitedContext context) {
        return ManagerGlobals.isVisible(NetworkPluginConstants.FW, context);
    }
    
}
