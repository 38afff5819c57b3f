/*
 * Adds one help attribute, keyed "li", which is true when the log inspection feature
 * (LogInspectionPluginConstants.LI) is visible in the given limited context.
 */
package com.pelsavio.ds.loginspection.core.help;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.help.Help;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.HashMap;

public class LogInspectionHelpVisibilityProvider extends Help.HelpVisibilityProvider {

    public void addAttributes(HashMap<String, Boolean> attributeMap, ILimitedContext limitedContext) {
        // HashMap.put replaces any "li" value already in the map.
        attributeMap.put("li",
            ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, limitedContext));
    }

}
