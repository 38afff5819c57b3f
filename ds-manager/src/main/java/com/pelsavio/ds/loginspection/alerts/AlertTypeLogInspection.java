package com.pelsavio.ds.loginspection.alerts;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.persistence1.PersistentObject;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

/**
 * The superclass of all alert types from this module
 */
public abstract class AlertTypeLogInspection extends AbstractAlertType<Integer> {
	/**
	 * Constructor
	 */
	protected AlertTypeLogInspection() {
		// Subclasses bind alerts by Integer, and their extension points compare that bind ID with
		// log inspection rule IDs.
		super(PersistentObject.integer0);
	}


	/**
	 * A list of all the alert types from this plugin
	 */
	public static final AlertTypeLogInspection[] allLogInspectionAlerts = new AlertTypeLogInspection[] {
	    new AlertTypeLogInspectionRuleAlert(),
	    new AlertTypeLogInspectionRuleRequiresConfiguration(),
	    new AlertTypeRecommendationLogInspectionRule(),
	    new AlertTypeLogInspectionEngineOffline(),
	};

	/**
	 * @return true if this module is visible in the current context
	 */
	protected boolean isModuleVisible(ILimitedContext context) {
		// Both overloads ask about the LI module; the second also passes the user's choice to hide
		// unlicensed modules.
		return ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, context);
	}


	/**
	 * @return true if this module is visible in the current context
	 */
	protected boolean isModuleVisible(boolean userChooseToHideUnlicensedModule, ILimitedContext context) {
		return ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, userChooseToHideUnlicensedModule, context);
	}

}
