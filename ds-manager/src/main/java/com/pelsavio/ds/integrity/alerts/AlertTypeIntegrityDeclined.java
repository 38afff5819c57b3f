/*
 * A warning-level alert that is current whenever the loaded integrity data reports failed
 * integrity locks over the threshold. Its check ignores the bind ID and the stored-alert data.
 */
package com.pelsavio.ds.integrity.alerts;

import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

public class AlertTypeIntegrityDeclined extends AlertTypeIntegrity {

    public String getKey() {
        return "all.alertTypes.integrityDeclined";
    }

    public void setExtensionPoints(IAlertProcessingAlgorithm alertProcessingAlgorithm) {
        alertProcessingAlgorithm.setIsCurrentExtensionPoint(new IsCurrentIntegrityDeclined());
    }

    /**
     * Casts moduleData to AlertDataIntegrity, so any other module data type throws
     * ClassCastException.
     */
    protected static class IsCurrentIntegrityDeclined implements IAlertProcessingAlgorithm.IsCurrentExtensionPoint<Integer> {

        @Override
        public IAlertProcessingAlgorithm.IsCurrentReturnData isCurrent(Integer bindID, IAlertDataShared sharedData, IAlertData moduleData, IAlertProcessingAlgorithm.IsStoredReturnData isStoredReturnData, TNSession connection) throws Exception {
            AlertDataIntegrity integrityData = (AlertDataIntegrity) moduleData;
            IAlertProcessingAlgorithm.IsCurrentReturnData returnData = new IAlertProcessingAlgorithm.IsCurrentReturnData();

            // The flag comes from AlertDataIntegrity.loadData. When it is false, returnData keeps
            // its default current value.
            if (integrityData.isFailedIntegrityLocksOverThreshold()) {
                returnData.isAlertCurrent = true;
            }

            return returnData;
        }
    }

    public AbstractAlertType.Severity getSeverity() {
        return AbstractAlertType.Severity.WARNING;
    }
    /**
     * Returns true for every context.
     */
    public boolean isT0Only(ILimitedContext context) {
        return true;
    }
}
