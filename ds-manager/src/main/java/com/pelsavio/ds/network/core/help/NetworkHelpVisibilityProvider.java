/*
 * Fills the help attribute map with "fw" and "dpi" flags, each set to whether
 * ManagerGlobals.isVisible reports that constant visible in the given context.
 */
package com.pelsavio.ds.network.core.help;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.help.Help;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.HashMap;

public class NetworkHelpVisibilityProvider extends Help.HelpVisibilityProvider {
    
	@Override
    public void addAttributes(HashMap<String, Boolean> attributeMap, ILimitedContext theContext) {
        // HashMap.put replaces any existing entry under these keys.
        attributeMap.put("fw", ManagerGlobals.isVisible(NetworkPluginConstants.FW, theContext));
        attributeMap.put("dpi", ManagerGlobals.isVisible(NetworkPluginConstants.DPI, theContext));
	} 
}
