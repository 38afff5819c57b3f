package com.pelsavio.ds.network.alerts;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

/**
 * Host-linked firewall alert type. Both visibility overloads add the vCenter check, so they must
 * change together or one path would still show the alert.
 */
public class AlertTypeVirtualAgentInterfaceMismatch extends AlertTypeFirewall {

    @Override
    public String getKey() {
        return "all.alertTypes.virtualAgentInterfaceMismatch";
    }

    @Override
    public boolean isLinkedToHosts() {
        return true;
    }

    // Visible only when the module is visible and vCenter is visible
    @Override
    protected boolean isModuleVisible(ILimitedContext context) {
        return super.isModuleVisible(context) && ManagerGlobals.isVCenterVisible(context);
    }
    
    // Visible only when the module is visible and vCenter is visible
    @Override
    protected boolean isModuleVisible(boolean userChooseToHideUnlicensedModules, ILimitedContext context) {
    	return super.isModuleVisible(userChooseToHideUnlicensedModules, context) && ManagerGlobals.isVCenterVisible(context);
    }
}
