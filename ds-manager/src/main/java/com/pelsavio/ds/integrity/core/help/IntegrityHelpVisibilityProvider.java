/*
 * Adds one help visibility attribute, "im", whose value is ManagerGlobals.isVisible for the
 * integrity plugin's IM constant in the given context.
 */
package com.pelsavio.ds.integrity.core.help;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.help.Help;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.HashMap;

public class IntegrityHelpVisibilityProvider extends Help.HelpVisibilityProvider {

	@Override
	public void addAttributes(HashMap<String, Boolean> attributeMap, ILimitedContext context) {

		// HashMap.put replaces any "im" entry already in the map.
		attributeMap.put("im", ManagerGlobals.isVisible(IntegrityPluginConstants.IM, context) );

	}

}
