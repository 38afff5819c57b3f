package com.pelsavio.ds.loginspection.alerts;

import com.pelsavio.ds.loginspection.db.HostLogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverride;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRule;
import com.pelsavio.ds.loginspection.db.view.LightLogInspectionRule;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm;
import com.pelsavio.ds.platform.objects.alerts.IBindIDOverrideSet;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.List;
import java.util.Set;

/**
 * This alert creates a list of host policy and profile policy links to rules which require configuration, where there are
 * no overrides and the rules have not been edited by the user.
 */
public class AlertTypeLogInspectionRuleRequiresConfiguration extends AlertTypeLogInspection {

	/**
	 * @see com.pelsavio.ds.platform.objects.alerts.AbstractAlertType#getKey()
	 */
	public String getKey() {
		return "all.alertTypes.logInspectionRuleRequiresConfiguration";
	}


	/**
	 * @see com.pelsavio.ds.platform.objects.alerts.AbstractAlertType#isLinkedToHosts()
	 */
	public boolean isLinkedToHosts() {
		return true;
	}


	/**
	 * @see com.pelsavio.ds.platform.objects.alerts.AbstractAlertType#setExtensionPoints(com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm)
	 */
	@Override
	public void setExtensionPoints(IAlertProcessingAlgorithm alertProcessingAlgorithm) {
		// Only the isCurrent hook is set; this type has no dismissal handling.
		alertProcessingAlgorithm.setIsCurrentExtensionPoint(new IsCurrentLogInspectionRuleRequiresConfiguration());
	}


	/**
	 * An object which returns more information about whether this alert is current/stored or not
	 */
	protected static class IsCurrentLogInspectionRuleRequiresConfiguration implements IAlertProcessingAlgorithm.IsCurrentExtensionPoint<Integer> {

		/**
		 * @see com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm.IsCurrentExtensionPoint#isCurrent(Object, IAlertDataShared, IAlertData, com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm.IsStoredReturnData, com.pelsavio.ds.platform.objects.mt.TNSession)
		 */
		@Override
		public IAlertProcessingAlgorithm.IsCurrentReturnData isCurrent(Integer bindID, IAlertDataShared sharedData, IAlertData moduleData, IAlertProcessingAlgorithm.IsStoredReturnData isStoredReturnData, TNSession connection)
				throws Exception {

			// moduleData must be the AlertDataLogInspection produced by getData; any other type
			// throws ClassCastException.
			AlertDataLogInspection logInspectionData = (AlertDataLogInspection) moduleData;
			IAlertProcessingAlgorithm.IsCurrentReturnData returnData = new IAlertProcessingAlgorithm.IsCurrentReturnData();

			// evaluate HostLogInspectionRules
			for (HostLogInspectionRule hostRule : logInspectionData.getHostLogInspectionRules()) {
				// loadData has already limited these links to rules that require configuration.
				if (hostRule.getLogInspectionRuleID().equals(bindID)) {

					// The rule must be in the cached map; a missing entry leaves rule null, and
					// reading it below throws NullPointerException.
					LightLogInspectionRule rule = logInspectionData.getMapLogInspectionRuleIDToLogInspectionRule().get(hostRule.getLogInspectionRuleID());
					// no alert if the rule was edited by the user
					// or if there is an override for the rule
					boolean ruleOverriden = evaluateOverridePresent(logInspectionData.getLogInspectionRuleOverrides(), rule);
					if (rule.getUserEdited() == false && ruleOverriden == false) {
						returnData.isAlertCurrent = true;
						returnData.currentHostIDs.add(hostRule.getHostID());
					}
				}
			}

			// evaluate SecurityProfileLogInspectionRules
			for (SecurityProfileLogInspectionRule profileRule : logInspectionData.getSecurityProfileLogInspectionRules()) {
				// Profile links were limited in loadData to profiles that have hosts.
				if (profileRule.getLogInspectionRuleID().equals(bindID)) {

					// no alert if the rule was edited by the user
					// or if there is an override for the rule
					LightLogInspectionRule rule = logInspectionData.getMapLogInspectionRuleIDToLogInspectionRule().get(profileRule.getLogInspectionRuleID());
					boolean ruleOverriden = evaluateOverridePresent(logInspectionData.getLogInspectionRuleOverrides(), rule);

					if (rule.getUserEdited() == false && ruleOverriden == false) {
						// The host set comes from the shared data keyed by profile ID; only the
						// profile's hosts are reported, never the profile itself.
						Set<Integer> hostSet = sharedData.getMapSecurityProfileIDToHostID().get(profileRule.getSecurityProfileID());
						// the profile may have no hosts in the shared data
						if (hostSet != null) {
							returnData.isAlertCurrent = true;
							for (Integer hostID : hostSet) {
								returnData.currentHostIDs.add(hostID);
							}
						}
					}
				}
			}
			return returnData;
		}
	}


	/**
	 * @see com.pelsavio.ds.platform.objects.alerts.AbstractAlertType#getBindIDOverrideSet()
	 */
	@Override
	public IBindIDOverrideSet<Integer> getBindIDOverrideSet() {
		// A new instance on every call.
		return new LogInspectionRuleBindIDOverrideSet();
	}


    /**
     * Any override carrying the same rule ID counts, whatever it is attached to; a null or empty
     * list means none. IDs are compared by intValue, so two distinct Integer objects for 42 still
     * match, but a null rule ID on either side throws NullPointerException.
     */
    static boolean evaluateOverridePresent(List<LogInspectionRuleOverride> logInspectionOverrideList, LightLogInspectionRule rule) {
        boolean overridePresent = false;

        if (logInspectionOverrideList != null && !logInspectionOverrideList.isEmpty()) {
            for (LogInspectionRuleOverride curOverride : logInspectionOverrideList) {
                if (curOverride.getLogInspectionRuleID().intValue() == rule.getLogInspectionRuleID().intValue()) {
                    overridePresent = true;
                    break;
                }
            }
        }
        return overridePresent;
    }

}
