/*
 * Shared visibility check for container control columns, commands and providers. Both overloads
 * delegate to ManagerGlobals.isVisible with the CCTRL module key.
 */
package com.pelsavio.ds.containercontrol.models;

import static com.pelsavio.ds.containercontrol.ContainerControlPluginConstants.CCTRL;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

public class ContainerControlVisibilityTester extends AbstractVisibilityTester {
    /**
     * Created when the class loads, so getInstance never returns null and every caller shares one
     * object.
     */
    private static final ContainerControlVisibilityTester INSTANCE = new ContainerControlVisibilityTester();

    public static final ContainerControlVisibilityTester getInstance() {
        return INSTANCE;
    }

    public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext limitedContext) {
        return ManagerGlobals.isVisible(CCTRL, hideUnlicensedModules, limitedContext);
    }
    
    public boolean isVisible(ILimitedContext limitedContext) {
        return ManagerGlobals.isVisible(CCTRL, limitedContext);
    }

}
