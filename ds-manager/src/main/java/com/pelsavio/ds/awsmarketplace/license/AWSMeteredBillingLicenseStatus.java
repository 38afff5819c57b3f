/*
 * Gives metered-billing deployments a license status that treats every module as licensed and
 * updatable, reports zero grace days, and sets expiry ten years after the call. Agent activation
 * is gated on billing history. canActivateAnotherAgent opens a T0 connection and calls
 * tooManyFailedBillings, which loads the window length in hours from AWSMarketplaceSettingHidden
 * and then runs up to two counts over metered billing records. Activation is refused only when
 * some record ended at or before the window start and no successful record ended inside the
 * window. An SQLException falls through to allowing activation.
 */
package com.pelsavio.ds.awsmarketplace.license;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.general.ErrorCode;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.license.LicenseStatus;
import com.dranotix.manager.core.util.ValidationStatus;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.awsmarketplace.AWSMarketplacePluginConstants;
import com.pelsavio.ds.awsmarketplace.db.MeteredBillingData;
import com.pelsavio.ds.awsmarketplace.db.MeteredBillingDataPeer;
import com.pelsavio.ds.awsmarketplace.db.settings.AWSMarketplaceSettingHidden;
import com.pelsavio.ds.platform.objects.LicenseCode;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AWSMeteredBillingLicenseStatus extends LicenseStatus {

    static final long serialVersionUID = 1L;

    protected static LicenseUtilities licenseUtilities = LicenseUtilities.getInstance();
    
    /**
     * Checks if a particular module is licensed that is by active and
     * subscribed, active on server but not subscribed or active on client but
     * not on server, always return true
     */
    @Override
    public boolean isLicensed(ModuleCode mc) {
        return true;
    }

    /**
     * Checks if a particular module is licensed <b>and</b> active on server <b>and</b>
     * active on clients that should be updated, else false, always return true
     */
    @Override
    public boolean canUpdate(ModuleCode mc) {
        return true;
    }
    
    @Override
    public ValidationStatus canActivateAnotherAgent()
    {
        // Both start as null so the finally block can tell whether a context was obtained;
        // ctx.close is skipped when getT0SystemContext throws before assigning.
        Context ctx = null;
        T0Connection t0Connection = null;
        try
        {
            ctx = Tenants.getT0SystemContext();
            t0Connection = ctx.beginT0Connection();

            // The event is written while ctx is still open, because the finally block closes it
            // only after this return value has been chosen.
            if (tooManyFailedBillings(t0Connection))
            {
                Resource description = new Resource(AWSMarketplacePluginConstants.NAMESPACE, "all.systemEvents.meteredBilling.activationPrevented");
                SystemEventPeer.saveEventLogOnException(AWSMarketplacePluginConstants.AWS_ACTIVATION_PREVENTED, description, ctx);
                return new ValidationStatus(false, ErrorCode.AGENT_ACTIVATION_NO_MMS_BILLING_COMMUNICATION_ERROR);
            }
        }
        catch(SQLException e)
        {
            // Only SQLException is caught here. Other exceptions from the context or from event
            // logging propagate, though the finally block still closes the context.
            log.error("Unable to check billing state.  Will allow agent activation by default.");
        }
        finally
        {
            if (ctx != null)
            {
                ctx.close(t0Connection);
            }
        }
        // Reached when billing is in order, or when the check failed with an SQLException.
        return new ValidationStatus(true);
    }
    
    /**
     * Example: with 48 hours, a check at noon gives a cutoff of noon two days earlier. If any
     * record ended by then and none has ended since with SUCCESS, the result is true. If no record
     * is older than the cutoff, the result is false and the second query never runs.
     */
    public static boolean tooManyFailedBillings(T0Connection t0Connection) throws SQLException
    {
        boolean returnValue = false;
        
        int gracePeriod = Settings.loadSystemSettingAsInt(AWSMarketplaceSettingHidden.meteredBillingMustBillWithinHours, t0Connection);
        Calendar c = Calendar.getInstance();
        // Adding a negative amount to Calendar.HOUR moves the time back that many hours, and the
        // calendar adjusts days as needed.
        c.add(Calendar.HOUR, -gracePeriod);
        Date gracePeriodDate = c.getTime();
        
        if (recordsOlderThanGracePeriod(gracePeriodDate, t0Connection))
        {
            // This is reached only when older records exist, so a database with no history before
            // the cutoff always yields false.
            returnValue = !successfulRecordsInGracePeriod(gracePeriodDate, t0Connection);
        }
        return returnValue;
    }
    
    /**
     * Computed fresh on each call as ten years from the current time, so it moves forward with the
     * clock and never depends on lc.
     */
    @Override
    public Date getExpireDate(LicenseCode lc) {
        Calendar calendar = new GregorianCalendar();
        calendar.add(Calendar.YEAR, 10);
        return calendar.getTime();
    }
    
    /**
     * Counts rows whatever their billed state. The boundary is inclusive, so a row ending exactly
     * at the cutoff is counted here and also in successfulRecordsInGracePeriod.
     */
    public static boolean recordsOlderThanGracePeriod (Date gracePeriodDate, T0Connection t0Connection) throws SQLException
    {
        Where olderThanGracePeriod = new Where("IntervalEnding", Where.Operator.LESS_THAN_OR_EQUAL_TO, Types.TIMESTAMP, gracePeriodDate);
        Criteria criteria = new Criteria(olderThanGracePeriod);
        return MeteredBillingDataPeer.doCount(criteria, t0Connection) > 0;
    }
    
    public static boolean successfulRecordsInGracePeriod (Date gracePeriodDate, T0Connection t0Connection) throws SQLException
    {
        Where inGracePeriod = new Where("IntervalEnding", Where.Operator.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP, gracePeriodDate);
        // BilledState is compared as the integer from SUCCESS.asInt(), so this column is matched
        // against that numeric code.
        Where billingSucceeded = new Where("BilledState", Where.Operator.EQUAL, Types.INTEGER, new Integer(MeteredBillingData.BilledState.SUCCESS.asInt()));
        Where combined = new Where( inGracePeriod, Where.AND, billingSucceeded);
        Criteria criteria = new Criteria(combined);
        return MeteredBillingDataPeer.doCount(criteria, t0Connection) > 0;
    }
    
    /**
     * Zero grace days pairs with the ten-year expiry from getExpireDate, which
     * getExpirationDateWithoutGracePeriod also returns unchanged.
     */
    @Override
    public synchronized long getGracePeriodDays(LicenseCode lc)
    {
        return 0L;
    }
    
    @Override
    public synchronized Date getExpirationDateWithoutGracePeriod(LicenseCode lc)
    {
        return getExpireDate(lc);
    }

    @Override
    public boolean isFlywheelSupported()
    {
        return false;
    }
}
