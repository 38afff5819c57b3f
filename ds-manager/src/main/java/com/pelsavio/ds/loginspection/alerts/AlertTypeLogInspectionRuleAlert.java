/*
 * Defines the log inspection rule alert, which is bound to a rule ID. Its extension points mark
 * the alert current for each host that has a stored counter match for that rule. Dismissing the
 * alert for a host deletes that host's counter matches for the rule, so later evaluations stop
 * reporting that host. The type can be dismissed, can be set to alert always, processes missing
 * bind IDs, and uses the rule-based bind ID override set.
 */
package com.pelsavio.ds.loginspection.alerts;

import com.dranotix.persistence1.Where;
import com.pelsavio.ds.loginspection.db.Alert2LogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.CounterMatchLogInspection;
import com.pelsavio.ds.loginspection.db.CounterMatchLogInspectionPeer;
import com.pelsavio.ds.platform.objects.alerts.IAlert2Host;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm;
import com.pelsavio.ds.platform.objects.alerts.IBindIDOverrideSet;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * A Log Inspection rule alert
 */
public class AlertTypeLogInspectionRuleAlert extends AlertTypeLogInspection {

	/**
	 * @see com.pelsavio.ds.platform.objects.alerts.AbstractAlertType#getKey()
	 */
	public String getKey() {
		return "all.alertTypes.logInspectionRuleAlert";
	}


    /**
     * @see com.pelsavio.ds.platform.objects.alerts.AbstractAlertType#canBeAlertAlways()
     */
    @Override
    public boolean canBeAlertAlways() {
        return true;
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
		// One object serves as both the current-check and the dismissal hook, keeping the two
		// paired.
		LogInspectionRuleAlertExtensionPoints extensionPoints = new LogInspectionRuleAlertExtensionPoints();
		alertProcessingAlgorithm.setIsCurrentExtensionPoint(extensionPoints);
		alertProcessingAlgorithm.setDismissForAlertHostsExtensionPoint(extensionPoints);
	}


	/**
	 * An object which returns more information about whether this alert is current/stored or not
	 */
	protected static class LogInspectionRuleAlertExtensionPoints implements IAlertProcessingAlgorithm.IsCurrentExtensionPoint<Integer>, IAlertProcessingAlgorithm.DismissForAlertHostsExtensionPoint {

		/**
		 * Retrieves the list of hosts where this alert is true for informative alerts
		 * @see com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm.IsCurrentExtensionPoint#isCurrent(Object, IAlertDataShared, IAlertData, com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm.IsStoredReturnData, com.pelsavio.ds.platform.objects.mt.TNSession)
		 */
		@Override
		public IAlertProcessingAlgorithm.IsCurrentReturnData isCurrent(Integer bindID, IAlertDataShared sharedData, IAlertData moduleData, IAlertProcessingAlgorithm.IsStoredReturnData isStoredReturnData, TNSession connection)
				throws Exception {
			IAlertProcessingAlgorithm.IsCurrentReturnData returnData = new IAlertProcessingAlgorithm.IsCurrentReturnData();

			// The cast requires the module data to come from AlertDataLogInspection; any other
			// IAlertData throws ClassCastException.
			AlertDataLogInspection logInspectionData = (AlertDataLogInspection) moduleData;

			for(CounterMatchLogInspection counterMatch : logInspectionData.getCounterMatches()) {
			    // Null rule IDs are skipped. equals compares Integer values, so rule 12 matches
			    // bind ID 12 even when the two are different boxed objects.
			    if(counterMatch.getLogInspectionRuleID() != null && counterMatch.getLogInspectionRuleID().equals(bindID)) {
			        returnData.isAlertCurrent = true;
			        returnData.currentHostIDs.add(counterMatch.getHostID());
			    }
			}
			// When no counter match carries this rule ID, isAlertCurrent keeps the default that
			// IsCurrentReturnData gives it.
			return returnData;
		}


		/**
		 * @see com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm.DismissForAlertHostsExtensionPoint#dismissForAlertHosts(com.pelsavio.ds.platform.objects.alerts.IAlert2Host, com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert, java.util.List, boolean, com.pelsavio.ds.platform.objects.mt.TNSession)
		 */
		public void dismissForAlertHosts(IAlert2Host alertHost, IDatabaseAlert databaseAlert, List<? extends IAlert2Host> alertHosts, boolean updateAlertsWhenDone, TNSession connection)
				throws SQLException {
            // The rule ID comes from the alert's link row; if none is found, nothing is deleted.
            Integer logInspectionRuleID = Alert2LogInspectionRulePeer.getLogInspectionRuleID(databaseAlert, connection);
            if (logInspectionRuleID != null) {
                // Only rows for this one host and rule are deleted. Other hosts' matches for the
                // rule remain, so the alert can stay current for them.
                Where w = new Where(new Where("HostID", alertHost.getHostID()), Where.AND, new Where("LogInspectionRuleID", logInspectionRuleID));
                CounterMatchLogInspectionPeer.doDelete(w, connection);
            }
		}
	}


    /**
     * @see com.pelsavio.ds.platform.objects.alerts.AbstractAlertType#isDismissible()
     */
    @Override
    public boolean isDismissible() {
        return true;
    }


    /**
     * @see com.pelsavio.ds.platform.objects.alerts.AbstractAlertType#shouldProcessMissingBindID()
     */
    @Override
    public boolean shouldProcessMissingBindID() {
        return true;
    }


    /**
	 * @see com.pelsavio.ds.platform.objects.alerts.AbstractAlertType#getBindIDOverrideSet()
	 */
	@Override
	public IBindIDOverrideSet<Integer> getBindIDOverrideSet() {
		// Each call builds a new override set instance.
		return new LogInspectionRuleBindIDOverrideSet();
	}
}
