/*
 * Defines the log inspection rule recommendation alert, with warning severity, linked to hosts and
 * to host recommendations. Recommendations come from the in-memory host recommendation query,
 * while rules and overrides come from AlertDataLogInspection's loaded lists. Dismissing the alert
 * for a host resolves that host's recommendation for the alert's rule and then marks the host's
 * recommendation data complete. Only the dismissal hook is registered here; this type sets no
 * current-check extension point.
 */
package com.pelsavio.ds.loginspection.alerts;

import com.dranotix.manager.core.db.HostRecoMemDb;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.Alert2LogInspectionRulePeer;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.alerts.IAlert2Host;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm;
import com.pelsavio.ds.platform.objects.alerts.IBindIDOverrideSet;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.recommendation.IRecommendationsMode;
import com.pelsavio.ds.platform.objects.recommendation.IRecommendationsModeOverride;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * A Log Inspection rule recommendation alert
 */
public class AlertTypeRecommendationLogInspectionRule extends AlertTypeLogInspection {

	/**
	 * @see com.pelsavio.ds.platform.objects.alerts.AbstractAlertType#getKey()
	 */
	public String getKey() {
		return "all.alertTypes.recommendationLogInspectionRule";
	}


	/**
	 * @see com.pelsavio.ds.platform.objects.alerts.AbstractAlertType#isLinkedToHostRecommendations()
	 */
	public boolean isLinkedToHostRecommendations() {
		return true;
	}

    /**
     * @see com.pelsavio.ds.platform.objects.alerts.AbstractAlertType#defaultToOn()
     */
    public boolean defaultToOn() {
        return false;
    }

	/**
	 * @see com.pelsavio.ds.platform.objects.alerts.AbstractAlertType#setExtensionPoints(com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm)
	 */
	@Override
	public void setExtensionPoints(IAlertProcessingAlgorithm alertProcessingAlgorithm) {
        RecommendationLogInspectionRuleExtensionPoints extensionPoints = new RecommendationLogInspectionRuleExtensionPoints();
		// No is-current extension point is installed, unlike the rule alert.
		alertProcessingAlgorithm.setDismissForAlertHostsExtensionPoint(extensionPoints);
	}


    /**
	 * @see com.pelsavio.ds.platform.objects.alerts.AbstractAlertType#isRecommendationAlert()
	 */
	public boolean isRecommendationAlert() {
		return true;
	}


	/**
	 * @see com.pelsavio.ds.platform.objects.alerts.AbstractAlertType#getDetailedRecommendations(com.pelsavio.ds.platform.objects.alerts.IAlertDataShared,
	 *      com.pelsavio.ds.platform.objects.alerts.IAlertData, com.pelsavio.ds.platform.objects.mt.TNSession)
	 */
	public Map<Integer, List<Integer>> getDetailedRecommendations(IAlertDataShared sharedData, IAlertData moduleData, TNSession session) throws SQLException {
		// Unlike getRules, this result comes from the host recommendation query for the log
		// inspection rule kind, not from the loaded module data.
		return HostRecoMemQuery.getUnresolvedRecommendationsForAction(LogInspectionPluginConstants.LOGINSPECTIONRULE, true, session);
	}


	/**
	 * @see com.pelsavio.ds.platform.objects.alerts.AbstractAlertType#getRules(com.pelsavio.ds.platform.objects.alerts.IAlertDataShared,
	 *      com.pelsavio.ds.platform.objects.alerts.IAlertData)
	 */
    public List<? extends IRecommendationsMode> getRules(IAlertDataShared sharedData, IAlertData moduleData) {
		// The cast requires AlertDataLogInspection. The returned list is the one loadData filled,
		// or an empty list before loading.
		return ((AlertDataLogInspection) moduleData).getLogInspectionRules();
	}


	/**
	 * @see com.pelsavio.ds.platform.objects.alerts.AbstractAlertType#getRuleOverrides(com.pelsavio.ds.platform.objects.alerts.IAlertDataShared,
	 *      com.pelsavio.ds.platform.objects.alerts.IAlertData)
	 */
    public List<? extends IRecommendationsModeOverride> getRuleOverrides(IAlertDataShared sharedData, IAlertData moduleData) {
		// Returns null if loadData has not run, because the holder starts its override list at
		// null.
		return ((AlertDataLogInspection) moduleData).getLogInspectionRuleOverrides();
	}

	/**
	 * @see com.pelsavio.ds.platform.objects.alerts.AbstractAlertType#getSeverity()
	 */
	@Override
	public AbstractAlertType.Severity getSeverity() {
		return AbstractAlertType.Severity.WARNING;
	}

	/**
     * @see com.pelsavio.ds.platform.objects.alerts.AbstractAlertType#isDismissible()
     */
    @Override
    public boolean isDismissible() {
        return true;
    }


    /**
	 *
	 * @see com.pelsavio.ds.platform.objects.alerts.AbstractAlertType#isLinkedToHosts()
	 */
	public boolean isLinkedToHosts() {
		return true;
	}


    /**
	 * @see com.pelsavio.ds.platform.objects.alerts.AbstractAlertType#getBindIDOverrideSet()
	 */
	@Override
	public IBindIDOverrideSet<Integer> getBindIDOverrideSet() {
		// Shares the override set type used by the other rule-bound alert types.
		return new LogInspectionRuleBindIDOverrideSet();
	}


	/**
     * Resolves the host recommendation when the alert is dismissed for a host
     */
    protected static class RecommendationLogInspectionRuleExtensionPoints implements IAlertProcessingAlgorithm.DismissForAlertHostsExtensionPoint {


        public void dismissForAlertHosts(IAlert2Host alertHost, IDatabaseAlert databaseAlert, List<? extends IAlert2Host> alertHosts, boolean updateAlertsWhenDone,
                TNSession session) throws SQLException {

            // The rule ID comes from the alert's link row, the same lookup the rule alert uses
            // before deleting counter matches.
            HostRecoMemQuery.resolveHostRecommendation(alertHost.getHostID(), LogInspectionPluginConstants.LOGINSPECTIONRULE, true,
                    Alert2LogInspectionRulePeer.getLogInspectionRuleID(databaseAlert, session), session);
            // This runs after the resolution, using the session's context for the same host.
            HostRecoMemDb.markComplete(alertHost.getHostID(), session.getContext());
        }
    }
}
