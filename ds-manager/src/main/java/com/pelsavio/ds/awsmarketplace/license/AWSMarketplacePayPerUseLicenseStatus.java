package com.pelsavio.ds.awsmarketplace.license;

import com.dranotix.manager.core.db.general.ErrorCode;
import com.dranotix.manager.core.license.LicenseStatus;
import com.dranotix.manager.core.util.ValidationStatus;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.sql.SQLException;

/**
 * In pay-per-use mode every module counts as licensed and updatable. Only agent activation is
 * limited, by the total seat limit.
 */
public class AWSMarketplacePayPerUseLicenseStatus extends LicenseStatus {

    static final long serialVersionUID = 1L;
            
    protected static LicenseUtilities licenseUtilities = LicenseUtilities.getInstance();

    private TenantInfo tenantInfo = null;
    
    @Override
    synchronized public void reloadAll(ILimitedContext lcontext) throws SQLException {
        super.reloadAll(lcontext);
        
        try
        {
            // Cached for canActivateAnotherAgent. It stays null until a reload succeeds.
            tenantInfo = lcontext.getTenantInfo();
        }
        catch (Exception e)
        {
            log.warn("Failed to load account details for tenant " + lcontext.getTenantInfo(), e);
        }
    }
    
    /**
     * Checks if a particular module is licensed that is by active and
     * subscribed, active on server but not subscribed or active on client but
     * not on server, always return true
     */
    public boolean isLicensed(ModuleCode mc) {
        return true;
    }

    /**
     * Checks if a particular module is licensed <b>and</b> active on server <b>and</b>
     * active on clients that should be updated, else false, always return true
     */
    public boolean canUpdate(ModuleCode mc) {
        return true;
    }
    
    @Override
    public ValidationStatus canActivateAnotherAgent()
    {
        try
        {
            float licenseLimit = licenseUtilities.getTotalSeatLimit();
            // Float math keeps the 1.1 factor from truncating. With a limit of 100, activation
            // succeeds while fewer than 110 agents are counted. With a limit of 0 it never
            // succeeds.
            float licenseCount = licenseUtilities.getCurrentAgentCount(tenantInfo);
            
            // Activation is allowed up to 10% over the seat limit
            if (licenseCount < (licenseLimit * 1.1))
            {
                return new ValidationStatus(true);
            }
            
            return new ValidationStatus(false, ErrorCode.AGENT_ACTIVATION_OVER_SEATS_ERROR);
        }
        catch (Exception e)
        {
            // Any failure during the check allows the activation.
            log.warn("Failed to check if the license was violated, assuming it is not.", e);
            return new ValidationStatus(true);
        }
    }

    @Override
    public boolean isFlywheelSupported()
    {
        return false;
    }
}
