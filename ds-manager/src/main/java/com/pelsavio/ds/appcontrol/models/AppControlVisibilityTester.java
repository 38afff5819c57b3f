/*
 * Decides whether Application Control screens and commands are shown by passing the AC module key
 * to ManagerGlobals.isVisible, through one shared instance.
 */
package com.pelsavio.ds.appcontrol.models;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

public class AppControlVisibilityTester extends AbstractVisibilityTester {

    /**
     * Created once when the class loads; getInstance always returns this same object.
     */
    private static final AppControlVisibilityTester INSTANCE = new AppControlVisibilityTester();

    public final static AppControlVisibilityTester getInstance() {
        return INSTANCE;
    }

    /**
     * This overload passes on the caller's hideUnlicensedModules choice, while the single-argument
     * one leaves that choice to ManagerGlobals.
     */
    public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
        return ManagerGlobals.isVisible(AppControlPluginConstants.AC, hideUnlicensedModules, context);
    }

    public boolean isVisible(ILimitedContext context) {
        return ManagerGlobals.isVisible(AppControlPluginConstants.AC, context);
    }
}
