/*
 * Defines the critical alert raised when metered billing has failed too often. Its IsCurrent
 * extension point reads the flag that AlertDataAWSMarketplace.loadData stored, so the module data
 * passed in must come from AlertDataFactoryAWSMarketplace. The alert is visible only when the
 * tenant's license mode setting is metered billing.
 */
package com.pelsavio.ds.awsmarketplace.alerts;

import com.pelsavio.ds.awsmarketplace.license.LicenseMode;
import com.pelsavio.ds.awsmarketplace.license.LicenseUtilities;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

public class AlertTypeFailedBilling extends AlertTypeAWSMarketplace {

    protected static LicenseUtilities licenseUtilities = LicenseUtilities.getInstance();

    @Override
    public String getKey() {
        return "all.alertTypes.failedBilling";
    }

    @Override
    public void setExtensionPoints(IAlertProcessingAlgorithm alertProcessingAlgorithm) {
        // A new stateless extension point is registered on each call.
        alertProcessingAlgorithm.setIsCurrentExtensionPoint(new AlertTypeFailedBilling.ExtensionPoints());
    }

    protected static class ExtensionPoints implements IAlertProcessingAlgorithm.IsCurrentExtensionPoint<Integer> {
        @Override
        public IAlertProcessingAlgorithm.IsCurrentReturnData isCurrent(Integer bindID, IAlertDataShared sharedData, IAlertData moduleData,
                IAlertProcessingAlgorithm.IsStoredReturnData isStoredReturnData, TNSession session) throws Exception {
            // The cast throws ClassCastException if moduleData is any other IAlertData type.
            AlertDataAWSMarketplace awsData = (AlertDataAWSMarketplace) moduleData;
            IAlertProcessingAlgorithm.IsCurrentReturnData returnData = new IAlertProcessingAlgorithm.IsCurrentReturnData();

            // No database work happens here; the result is whatever flag loadData left, which is
            // false if loading failed.
            returnData.isAlertCurrent = awsData.isTooManyFailedBillings();
            return returnData;
        }
    }

    /**
     * Reads the license mode from the tenant's system setting on every call.
     */
    protected boolean isModuleVisible(ILimitedContext session) {
        LicenseMode licenseMode = LicenseMode.loadFromSystemSetting(session);
        return licenseMode.isMode(LicenseMode.Mode.METERED_BILLING);
    }

    /**
     * Determine if the module should be visible or not
     *
     * @param session
     *            - Which tenant we are checking against
     * @return true if the module should be visible
     */
    protected boolean isModuleVisible(boolean userChooseToHideUnlicensedModules, ILimitedContext session) {
        // The hide-unlicensed preference is ignored; only the license mode decides.
        return isModuleVisible(session);
    }

    public AbstractAlertType.Severity getSeverity() {
        return AbstractAlertType.Severity.CRITICAL;
    }
}
