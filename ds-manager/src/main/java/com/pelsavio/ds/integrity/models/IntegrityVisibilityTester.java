/*
 * Decides whether integrity UI items appear by passing both isVisible forms to
 * ManagerGlobals.isVisible for the IM module.
 */
package com.pelsavio.ds.integrity.models;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

public class IntegrityVisibilityTester extends AbstractVisibilityTester {

	/**
	 * This single shared instance is what IntegrityUIExtensions hands to every column, command and
	 * status provider.
	 */
	private static final IntegrityVisibilityTester INSTANCE = new IntegrityVisibilityTester();

	public static final IntegrityVisibilityTester getInstance() {
		return INSTANCE;
	}

	/**
	 * Passes hideUnlicensedModules through unchanged.
	 */
	public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext limitedContext) {
		return ManagerGlobals.isVisible(IntegrityPluginConstants.IM, hideUnlicensedModules, limitedContext);
	}

	public boolean isVisible(ILimitedContext limitedContext) {
		return ManagerGlobals.isVisible(IntegrityPluginConstants.IM, limitedContext);
	}

}
