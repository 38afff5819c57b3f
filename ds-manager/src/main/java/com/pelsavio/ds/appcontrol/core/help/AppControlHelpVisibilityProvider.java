/*
 * Adds the "ac" help visibility attribute, which is true when the App Control feature is visible
 * in the given context.
 */
package com.pelsavio.ds.appcontrol.core.help;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.help.Help;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.HashMap;

/** Add AppControl visibility attributes to Help component. */
public class AppControlHelpVisibilityProvider extends Help.HelpVisibilityProvider {

	public void addAttributes(HashMap<String, Boolean> attributeMap, ILimitedContext context) {
		boolean isAppControlVisible = ManagerGlobals.isVisible(
				AppControlPluginConstants.AC, context);
		// Replaces any existing "ac" entry in the map it is given, rather than merging with it.
		attributeMap.put("ac", Boolean.valueOf(isAppControlVisible));
	}

}
