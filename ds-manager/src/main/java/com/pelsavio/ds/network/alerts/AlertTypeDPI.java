/*
 * Narrows network alert visibility to the DPI module alone. Both isModuleVisible overloads call
 * ManagerGlobals.isVisible with NetworkPluginConstants.DPI, replacing the FW-or-DPI check
 * inherited from AlertTypeNetwork.
 */
package com.pelsavio.ds.network.alerts;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

public abstract class AlertTypeDPI extends AlertTypeNetwork {
    @Override
    protected boolean isModuleVisible(ILimitedContext limitedContext) {
        return(ManagerGlobals.isVisible(NetworkPluginConstants.DPI, limitedContext));
    }

    /**
     * The check is the same, except that the user's choice to hide unlicensed modules is passed
     * through to it.
     */
    @Override
    protected boolean isModuleVisible(boolean userChooseToHideUnlicensedModule, ILimitedContext limitedContext) {
        return(ManagerGlobals.isVisible(NetworkPluginConstants.DPI, userChooseToHideUnlicensedModule, limitedContext));
    }
}
