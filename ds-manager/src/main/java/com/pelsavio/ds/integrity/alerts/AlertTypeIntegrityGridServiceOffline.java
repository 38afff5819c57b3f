/*
 * Alert for manager nodes that failed to contact the GRID service. The bind ID is a manager node
 * ID, with bind-ID overrides taken from ManagerBindIDOverrideSet. isCurrent finds the node whose
 * ID matches and reports the alert current only when that node's contact-failure flag is set.
 */
package com.pelsavio.ds.integrity.alerts;

import com.dranotix.manager.core.alerts.alerttypes.core.ManagerBindIDOverrideSet;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm;
import com.pelsavio.ds.platform.objects.alerts.IBindIDOverrideSet;
import com.pelsavio.ds.platform.objects.alerts.IManagerNode;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

public class AlertTypeIntegrityGridServiceOffline extends AlertTypeIntegrity {

    public String getKey() {
        return "all.alertTypes.integrityGRIDServiceOffline";
    }

    public IBindIDOverrideSet<Integer> getBindIDOverrideSet() {
        // The raw cast lets the manager override set be returned under the Integer-typed
        // interface.
        return (IBindIDOverrideSet) new ManagerBindIDOverrideSet();
    }

    public void setExtensionPoints(IAlertProcessingAlgorithm alertProcessingAlgorithm) {
        GridServiceOfflineExtensionPoints extensionPoints = new GridServiceOfflineExtensionPoints();
        alertProcessingAlgorithm.setIsCurrentExtensionPoint(extensionPoints);
    }

    protected static class GridServiceOfflineExtensionPoints implements IAlertProcessingAlgorithm.IsCurrentExtensionPoint<Integer> {

        @Override
        public IAlertProcessingAlgorithm.IsCurrentReturnData isCurrent(Integer bindID, IAlertDataShared sharedData, IAlertData moduleData, IAlertProcessingAlgorithm.IsStoredReturnData isStoredReturnData, TNSession connection) throws Exception {
            IAlertProcessingAlgorithm.IsCurrentReturnData returnData = new IAlertProcessingAlgorithm.IsCurrentReturnData();

            // Only the node whose ID equals bindID matters. When no node matches, the alert is not
            // current.
            for (IManagerNode managerNode : sharedData.getManagerNodes()) {
                if (managerNode.getManagerNodeID().equals(bindID)) {
                    if (managerNode.getFailedToContactGRID()) {
                        returnData.isAlertCurrent = true;
                        // Once the matching node is found with the flag set, the result cannot
                        // change, so the scan stops.
                        break;
                    }
                }
            }

            return returnData;
        }
    }

    /**
     * Returns true for every context.
     */
    public boolean isT0Only(ILimitedContext context) {
        return true;
    }
}
