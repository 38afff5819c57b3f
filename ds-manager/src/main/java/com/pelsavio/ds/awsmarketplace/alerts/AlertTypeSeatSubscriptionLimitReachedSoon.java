/*
 * Defines the warning alert raised when a pay-per-use tenant's agent count is near its seat limit
 * but still under it. The extension point loads the seat limit setting and the current agent count
 * on every check, and ignores the alert data passed in. Visibility uses the same pay-per-use mode
 * test as the limit-reached alert.
 */
package com.pelsavio.ds.awsmarketplace.alerts;

import com.dranotix.manager.core.db.settings.Settings;
import com.pelsavio.ds.awsmarketplace.db.settings.AWSMarketplaceSettingHidden;
import com.pelsavio.ds.awsmarketplace.license.LicenseMode;
import com.pelsavio.ds.awsmarketplace.license.LicenseUtilities;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

public class AlertTypeSeatSubscriptionLimitReachedSoon extends AlertTypeAWSMarketplace {

    protected static LicenseUtilities licenseUtilities = LicenseUtilities.getInstance();

    @Override
    public String getKey() {
        return "all.alertTypes.seatSubscriptionLimitReachedSoon";
    }

    @Override
    public void setExtensionPoints(IAlertProcessingAlgorithm alertProcessingAlgorithm) {
        alertProcessingAlgorithm.setIsCurrentExtensionPoint(new AlertTypeSeatSubscriptionLimitReachedSoon.ExtensionPoints());
    }

    protected static class ExtensionPoints implements IAlertProcessingAlgorithm.IsCurrentExtensionPoint<Integer> {
        @Override
        public IAlertProcessingAlgorithm.IsCurrentReturnData isCurrent(Integer bindID, IAlertDataShared sharedData, IAlertData moduleData,
                IAlertProcessingAlgorithm.IsStoredReturnData isStoredReturnData, TNSession session) throws Exception {
            IAlertProcessingAlgorithm.IsCurrentReturnData returnData = new IAlertProcessingAlgorithm.IsCurrentReturnData();

            // Both values are held as float, and the lower bound is computed in double because
            // 0.90 is a double literal.
            float licenseLimit = Settings.loadSystemSettingAsInt(AWSMarketplaceSettingHidden.totalSeatLimitForPayPerUse, session);
            // For a limit of 100, the alert is current from about 90 agents up to 99 and clears at
            // 100. AlertTypeSeatSubscriptionLimitReached only turns on near 110, so counts from
            // 100 to about 109 raise neither alert. A limit of 0 leaves the window empty, so this
            // alert is then never current.
            float licenseCount = licenseUtilities.getCurrentAgentCount(session.getTenantInfo());

            //Alert if 90% capacity reached but the limit is not yet reached
            returnData.isAlertCurrent = (licenseCount >= (licenseLimit * 0.90) && licenseCount < licenseLimit);
            // Logged at debug level, with the tenant, on every check.
            log.debug(session.getTenantInfo() + " isAlertCurrent = " + returnData.isAlertCurrent);

            return returnData;
        }
    }

    /**
     * Visible only in pay-per-use mode, which is read from the tenant's setting on each call.
     */
    protected boolean isModuleVisible(ILimitedContext session) {
        LicenseMode licenseMode = LicenseMode.loadFromSystemSetting(session);
        return licenseMode.isMode(LicenseMode.Mode.PAY_PER_USE);
    }

    /**
     * The hide-unlicensed flag is ignored; only the license mode decides.
     */
    protected boolean isModuleVisible(boolean userChooseToHideUnlicensedModules, ILimitedContext session) {
        return isModuleVisible(session);
    }

    /**
     * Warning severity, where the limit-reached alert uses critical.
     */
    public AbstractAlertType.Severity getSeverity() {
        return AbstractAlertType.Severity.WARNING;
    }
}
