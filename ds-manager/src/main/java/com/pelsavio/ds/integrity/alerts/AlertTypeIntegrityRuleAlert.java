/*
 * Alert raised per integrity rule when counter-match rows exist for hosts. The bind ID is the rule
 * ID, and overrides come from IntegrityRuleBindIDOverrideSet. One extension-point object serves
 * both hooks. isCurrent collects the hosts from the counter matches held in AlertDataIntegrity.
 * Dismissing deletes that host's counter-match rows for the rule linked to the alert, so a later
 * check no longer lists the host.
 */
package com.pelsavio.ds.integrity.alerts;

import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.db.Alert2IntegrityRulePeer;
import com.pelsavio.ds.integrity.db.CounterMatchIntegrityRule;
import com.pelsavio.ds.integrity.db.CounterMatchIntegrityRulePeer;
import com.pelsavio.ds.platform.objects.alerts.IAlert2Host;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm;
import com.pelsavio.ds.platform.objects.alerts.IBindIDOverrideSet;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class AlertTypeIntegrityRuleAlert extends AlertTypeIntegrity {

    public String getKey() {
        return "all.alertTypes.integrityRuleAlert";
    }

    public boolean canBeAlertAlways() {
        return true;
    }

    public IBindIDOverrideSet<Integer> getBindIDOverrideSet() {
        return new IntegrityRuleBindIDOverrideSet();
    }

    public boolean isLinkedToHosts() {
        return true;
    }

    public void setExtensionPoints(IAlertProcessingAlgorithm alertProcessingAlgorithm) {
        IntegrityRuleAlertExtensionPoints extensionPoints = new IntegrityRuleAlertExtensionPoints();
        alertProcessingAlgorithm.setIsCurrentExtensionPoint(extensionPoints);
        // The same instance is registered for both the current check and the dismiss hook.
        alertProcessingAlgorithm.setDismissForAlertHostsExtensionPoint(extensionPoints);
    }

    protected static class IntegrityRuleAlertExtensionPoints implements
            IAlertProcessingAlgorithm.IsCurrentExtensionPoint<Integer>,
            IAlertProcessingAlgorithm.DismissForAlertHostsExtensionPoint {

        @Override
        public IAlertProcessingAlgorithm.IsCurrentReturnData isCurrent(Integer bindID, IAlertDataShared sharedData, IAlertData moduleData, IAlertProcessingAlgorithm.IsStoredReturnData isStoredReturnData, TNSession connection) throws Exception {
            IAlertProcessingAlgorithm.IsCurrentReturnData returnData = new IAlertProcessingAlgorithm.IsCurrentReturnData();

            AlertDataIntegrity integrityData = (AlertDataIntegrity) moduleData;

            // Rows with a null rule ID are skipped. Given rows (rule 5, host 10), (rule 5, host
            // 11) and (rule 6, host 10) with bindID 5, the alert is current for hosts 10 and 11.
            for (CounterMatchIntegrityRule counterMatch : integrityData.getCounterMatches()) {
                if (counterMatch.getIntegrityRuleID() != null && counterMatch.getIntegrityRuleID().equals(bindID)) {
                    returnData.isAlertCurrent = true;
                    returnData.currentHostIDs.add(counterMatch.getHostID());
                }
            }

            return returnData;
        }

        public void dismissForAlertHosts(IAlert2Host alertHost, IDatabaseAlert databaseAlert, List<? extends IAlert2Host> alertHosts, boolean updateAlertsWhenDone, TNSession connection) throws SQLException {
            // The rule ID is looked up through the alert's link row. When no link exists, nothing
            // is deleted.
            Integer integrityRuleID  = Alert2IntegrityRulePeer.getIntegrityRuleID(databaseAlert, connection);
            if (integrityRuleID != null) {
                Where w = new Where(new Where("HostID", alertHost.getHostID()), Where.AND,
                        new Where("IntegrityRuleID", integrityRuleID));
                // Only rows for this host and this rule are removed, so matches on other hosts
                // keep the alert current for them.
                CounterMatchIntegrityRulePeer.doDelete(w, connection);
            }
        }
    }

    public boolean isDismissible() {
        return true;
    }

    /**
     * Returns true for this type.
     */
    public boolean shouldProcessMissingBindID() {
        return true;
    }
}
