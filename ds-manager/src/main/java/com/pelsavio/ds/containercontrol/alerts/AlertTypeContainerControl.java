/*
 * Base class for the container control alert types. It fixes the type's Integer value when an
 * instance is built, holds one instance of each of the four concrete types, and makes their
 * visibility depend on whether the container control module is visible in the caller's context.
 */
package com.pelsavio.ds.containercontrol.alerts;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.persistence1.PersistentObject;
import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

public abstract class AlertTypeContainerControl extends AbstractAlertType<Integer> {
	public AlertTypeContainerControl(){
		// Every subclass goes through this constructor, so each one passes
		// PersistentObject.integer0 as its value.
		super(PersistentObject.integer0);
	}

	// Full list of container control alert types.
	public final static AlertTypeContainerControl[] allContainerControlAlerts = {
		new AlertTypeCCtrlAuthzPluginNotInstalled(),
		new AlertTypeCCtrlAuthzPluginDockerNotConnected(),
		new AlertTypeCCtrlAuthzPluginSendConfigFailed(),
		new AlertTypeCCtrlAuthzPluginCannotParseRequest()
	};

	@Override
	protected boolean isModuleVisible(ILimitedContext context) {
		return ManagerGlobals.isVisible(ContainerControlPluginConstants.CCTRL, context);
	}
	@Override
	protected boolean isModuleVisible(boolean userChooseToHideUnlicensedModule, ILimitedContext context) {
		// Same module check as above, but it also takes the user's choice to hide unlicensed
		// modules into account.
		return ManagerGlobals.isVisible(ContainerControlPluginConstants.CCTRL, userChooseToHideUnlicensedModule, context);
	}
}
