/*
 * Computes system-wide tenant figures: the number of tenants, the number of tenant CREATE history
 * events within the time filter, total instance hours over every aggregate row, and instance
 * seconds inside previousNow..now from MonitoringAPI. The database counts share one T0 connection,
 * which is closed before the monitoring call. The view type then chooses the message keys for the
 * new-tenant and period-hours strings.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.manager.core.db.TenantHistoryPeer;
import com.dranotix.manager.core.db.TenantHostUsageAggregate;
import com.dranotix.manager.core.db.TenantHostUsageAggregatePeer;
import com.dranotix.manager.core.db.TenantPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.TenantStatsGatheringJob;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TenantOperationType;
import com.pelsavio.ds.platform.rest.impl.MonitoringAPI;
import com.pelsavio.ds.platform.rest.object.monitoring.TenantAggregateHostProtectionElement;
import com.pelsavio.ds.platform.rest.object.monitoring.TenantAggregateHostProtectionListing;

import java.util.List;

public class TenantsWidget
    extends BaseWidget
{
    /**
     * instanceHoursTotal and instanceSecondsInPeriod are built up with += from their zero
     * defaults, so onLoad expects a fresh instance.
     */
    private int totalTenants;
    private int newThisTimePeriod;
    private String newThisTimePeriodString;
    private long instanceHoursTotal;

    private long instanceSecondsInPeriod;
    private String instanceHoursInPeriodString;
    @Override
    protected void onLoad()
        throws Exception
    {
        T0Connection t0Connection = null;

        try {
            t0Connection = context.beginT0Connection();

            //
            // Tenants, total
            //

            totalTenants = TenantPeer.doCount(new Criteria(), t0Connection);

            //
            // Tenants, new in selected timeframe
            //

            Criteria timeCriteria = new Criteria();

            TimeFilter timeFilter = getTimeFilter(false);
            // Only tenanthistory rows whose Time passes the filter and whose OperationType is the
            // CREATE code are counted, so newThisTimePeriod counts tenants created in the window.
            timeFilter.appendToCriteria(timeCriteria, "tenanthistory", "Time");
            timeCriteria.where(Where.Connector.AND, new Where("OperationType", Integer.valueOf(TenantOperationType.CREATE.getTypeCode())));

            newThisTimePeriod = TenantHistoryPeer.doCount(timeCriteria, t0Connection);

            //
            // instance hours
            //

            List<TenantHostUsageAggregate> aggregates = TenantHostUsageAggregatePeer.doSelect(new Criteria(), t0Connection);
            // The aggregate query has no condition, so hours are summed over every row. These are
            // the hour fields, unlike the second fields TenantInfoWidget reads.
            for (TenantHostUsageAggregate aggregate : aggregates) {
                instanceHoursTotal += aggregate.getProtectionHoursClosed() + aggregate.getProtectionHoursOpen();
            }
        }
        finally {
            context.close(t0Connection);
        }

        //
        // tenant host usage records
        //

        MonitoringAPI api = new MonitoringAPI();
        // The casts pick the overload by type for the two null arguments. The listing covers
        // previousNow..now.
        TenantAggregateHostProtectionListing listing = api.listAggregateHostUsage((String)null, (Integer)null, previousNow, now, context);

        //
        // aggregate period utilization
        //

        List<TenantAggregateHostProtectionElement> usages = listing.getProtectionElements();
        // A null element list leaves the period seconds at zero.
        if (usages != null) {
            for (TenantAggregateHostProtectionElement usage : usages) {
                instanceSecondsInPeriod += usage.getAggregateProtection();
            }
        }

        //
        // pick the appropriate language
        //

        if (is24HourView()) {
            // The singular message is used only for exactly one new tenant; zero and two or more
            // use the plural format with the count, for example 0 gives the multiple key with 0.
            if (newThisTimePeriod == 1) {
                newThisTimePeriodString = rm.getString("all.widget.tenants.oneNew24Hours");
            }
            else {
                newThisTimePeriodString = rm.format("all.widget.tenants.multipleNew24Hours", new Object[] { newThisTimePeriod });
            }

            instanceHoursInPeriodString = rm.format("all.widget.tenants.instanceHours24Hours", new Object[] { TenantStatsGatheringJob.roundSecondsToHours(instanceSecondsInPeriod)});
        }
        else if (is7DayView()) {
            if (newThisTimePeriod == 1) {
                newThisTimePeriodString = rm.getString("all.widget.tenants.oneNew7Days");
            }
            else {
                newThisTimePeriodString = rm.format("all.widget.tenants.multipleNew7Days", new Object[] { newThisTimePeriod });
            }

            instanceHoursInPeriodString = rm.format("all.widget.tenants.instanceHours7Days", new Object[] { TenantStatsGatheringJob.roundSecondsToHours(instanceSecondsInPeriod) });
        }
        else {
            // Any view that is neither 24-hour nor 7-day falls back to the generic "this period"
            // keys.
            if (newThisTimePeriod == 1) {
                newThisTimePeriodString = rm.getString("all.widget.tenants.oneNewThisPeriod");
            }
            else {
                newThisTimePeriodString = rm.format("all.widget.tenants.multipleNewThisPeriod", new Object[] { newThisTimePeriod });
            }

            instanceHoursInPeriodString = rm.format("all.widget.tenants.instanceHoursThisPeriod", new Object[] { TenantStatsGatheringJob.roundSecondsToHours(instanceSecondsInPeriod) });
        }
    }

    //
    // public accessors
    //

    public int getTotalTenants()
    {
        return totalTenants;
    }

    public int getNewThisTimePeriod()
    {
        return newThisTimePeriod;
    }

    public String getNewThisTimePeriodString()
    {
        return newThisTimePeriodString;
    }

    public long getInstanceHoursInPeriod()
    {
        // The rounding is redone on each call from the stored seconds, with the same helper used
        // for the formatted string.
        return TenantStatsGatheringJob.roundSecondsToHours(instanceSecondsInPeriod);
    }

    public String getInstanceHoursInPeriodString()
    {
        return instanceHoursInPeriodString;
    }

    public long getInstanceHoursTotal()
    {
        return instanceHoursTotal;
    }

    public int getTotalTenantsFontPx()
    {
        return bigFontPx(totalTenants);
    }

    public int getInstanceHoursFontPx()
    {
        return bigFontPx(instanceHoursTotal);
    }
}
