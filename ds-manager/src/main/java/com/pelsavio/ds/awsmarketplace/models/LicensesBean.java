package com.pelsavio.ds.awsmarketplace.models;

import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.settings.Settings;
import com.pelsavio.ds.awsmarketplace.db.settings.AWSMarketplaceSettingHidden;
import com.pelsavio.ds.awsmarketplace.license.LicenseMode;
import com.pelsavio.ds.awsmarketplace.license.LicenseUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Replaces template so Seat Limit only shows for Pay Per Use
 */
public class LicensesBean extends com.dranotix.manager.webclient.screens.LicensesBean {

    protected static final Log log = LogFactory.getLog(LicenseUtilities.class);
    private LicenseMode licenseMode = null;

    @Override
    public boolean processRequest() throws ModelException, AuthenticationException {
        // The mode must be loaded before super.processRequest. The methods below dereference
        // licenseMode, so they only work after this call.
        licenseMode = LicenseMode.loadFromSystemSetting(context);
        return super.processRequest();
    }

    /**
     * Show Seat Limit only if Pay Per Use
     * @return true if the license mode is Pay Per Use
     */
    public boolean showSeatLimit() {
        return licenseMode.isMode(LicenseMode.Mode.PAY_PER_USE);
    }

    /**
     * For BYOL, we need to be able to add Deep Security AC's and EM Credits.
     * @return false for Pay Per Use and Metered Billing, true otherwise
     */
    public boolean modulesRequireACs() {
        // True for bring-your-own-license and for any other mode that is neither Pay Per Use nor
        // Metered Billing.
        return !(licenseMode.isMode(LicenseMode.Mode.PAY_PER_USE) || licenseMode.isMode(LicenseMode.Mode.METERED_BILLING));
    }

    public boolean showAC() {
        // only show when BYOL
        return licenseMode.getMode() == LicenseMode.Mode.BRING_YOUR_OWN_LICENSE;
    }

    public String getLicenseModeString() {
        return licenseMode.getDisplayString(context);
    }

    public int getTotalSeatLimit() {
        // Read from the hidden system setting on every call, not cached.
        return Settings.loadSystemSettingAsInt(AWSMarketplaceSettingHidden.totalSeatLimitForPayPerUse, context);
    }
}
