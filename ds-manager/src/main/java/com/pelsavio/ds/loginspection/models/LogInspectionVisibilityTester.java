/*
 * Singleton visibility test for the log inspection module; both overloads delegate to
 * ManagerGlobals.isVisible with the LI constant, one of them also passing whether unlicensed
 * modules are hidden.
 */
package com.pelsavio.ds.loginspection.models;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

public class LogInspectionVisibilityTester extends AbstractVisibilityTester {
    /**
     * Every caller of getInstance shares this one instance.
     */
    private static final LogInspectionVisibilityTester INSTANCE = new LogInspectionVisibilityTester();

    public final static LogInspectionVisibilityTester getInstance() {
        return INSTANCE;
    }

    public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
        return ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, hideUnlicensedModules, context);
    }

    public boolean isVisible(ILimitedContext context) {
        return ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, context);
    }
}
