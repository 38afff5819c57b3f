/*
 * Base for the app-control alert types: each passes PersistentObject.integer0 to the parent as its
 * tag and shows only when the AC module is visible for the given context. allAppControlAlerts
 * holds one instance of each of the seven concrete types.
 */
package com.pelsavio.ds.appcontrol.alerts;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.persistence1.PersistentObject;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

public abstract class AlertTypeAppControl extends AbstractAlertType<Integer> {
	protected AlertTypeAppControl() {
		super(PersistentObject.integer0);
	}

	public static final AlertTypeAppControl[] allAppControlAlerts = {
		new AlertTypeAppControlEngineOffline(),
		new AlertTypeAppControlApplicationBlocked(),
		new AlertTypeAppControlDriftThresholdError(),
		new AlertTypeAppControlUnrecognizedSoftware(),
		new AlertTypeAppControlMaintenanceModeActive(),
		new AlertTypeAppControlIncompatibleHashRulesetError(),
		new AlertTypeAppControlRebootRequired(),
		};

	@Override
	protected boolean isModuleVisible(ILimitedContext con) {
		return ManagerGlobals.isVisible(AppControlPluginConstants.AC, con);
	}

	@Override
	protected boolean isModuleVisible(boolean excludeHidden,
			ILimitedContext con) {
		// Same visibility test as above, with the excludeHidden flag passed through.
		return ManagerGlobals.isVisible(AppControlPluginConstants.AC, excludeHidden, con);
	}
}
