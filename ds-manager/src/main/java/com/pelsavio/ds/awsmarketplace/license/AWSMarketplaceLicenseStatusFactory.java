/*
 * Chooses a LicenseStatus subclass from the injected LicenseMode on each createLicenseStatus call.
 * PAY_PER_USE yields the pay-per-use status, METERED_BILLING yields the metered billing status,
 * and any other mode yields the base LicenseStatus. Pay-per-use is tested first.
 */
package com.pelsavio.ds.awsmarketplace.license;

import com.dranotix.manager.core.license.LicenseStatus;

public class AWSMarketplaceLicenseStatusFactory implements LicenseStatus.ILicenseStatusFactory{

    private final LicenseMode licenseMode;
    
    public AWSMarketplaceLicenseStatusFactory(LicenseMode licenseMode){
        this.licenseMode = licenseMode;
    }
    
    @Override
    public LicenseStatus createLicenseStatus()
    {
        if (licenseMode.isMode(LicenseMode.Mode.PAY_PER_USE))
            return new AWSMarketplacePayPerUseLicenseStatus();
        else if (licenseMode.isMode(LicenseMode.Mode.METERED_BILLING))
            return new AWSMeteredBillingLicenseStatus();
        else
            return new LicenseStatus();
    }
}
