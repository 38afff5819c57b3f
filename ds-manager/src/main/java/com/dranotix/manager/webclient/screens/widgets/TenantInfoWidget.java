/*
 * Collects the figures for a single tenant's summary panel. Outside the T0 context, onLoad first
 * reads the tenant name and a primary contact email over a tenant connection and closes it. It
 * then opens one T0 connection and runs three gather steps, each filtered by the context's tenant
 * ID: protection hours for the period and in total, the latest database size with a sparkline, and
 * a login total with a sparkline. Each step writes only its own display fields, and the getters
 * return whatever onLoad left there.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.commoncore.images.GraphCache;
import com.dranotix.commoncore.images.SparkLine;
import com.dranotix.commoncore.util.ValidationUtilities;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.TenantDatabaseUsage;
import com.dranotix.manager.core.db.TenantDatabaseUsagePeer;
import com.dranotix.manager.core.db.TenantHostUsage;
import com.dranotix.manager.core.db.TenantHostUsageAggregate;
import com.dranotix.manager.core.db.TenantHostUsageAggregatePeer;
import com.dranotix.manager.core.db.TenantHostUsagePeer;
import com.dranotix.manager.core.db.TenantStats;
import com.dranotix.manager.core.db.TenantStatsPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.TenantStatsGatheringJob;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.rest.NotFoundException;
import com.pelsavio.ds.platform.rest.T0OnlyException;
import com.pelsavio.ds.platform.rest.impl.MonitoringAPI;
import com.pelsavio.ds.platform.rest.object.monitoring.TenantAggregateHostProtectionElement;
import com.pelsavio.ds.platform.rest.object.monitoring.TenantAggregateHostProtectionListing;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TenantInfoWidget
    extends BaseWidget
{
    //
    // fields
    //

    private boolean showTenantName;
    /**
     * Each string starts as "" so a getter returns an empty string when its step did not run, as
     * with the tenant name in T0. primaryContact can still end up null if no administrator has a
     * valid email.
     */
    private String tenantName = "";
    private String protectionHoursInPeriod = "";
    private String protectionHoursTotal = "";
    private String primaryContact = "";
    private String dbSizeString = "";
    private String dbImageKey = "";
    private String loginsString = "";
    private String loginsImageKey = "";

    //
    // BaseWidget implementation
    //

    @Override
    protected void onLoad()
        throws Exception
    {
        // The tenant name and contact come only from a tenant (non-T0) context; in T0,
        // showTenantName stays false.
        if (!context.isT0()) {
            showTenantName = true;
            tenantName = context.getTenantInfo().getTenantName();

            //
            // get the primary contact from the tenant database
            //

            TNConnection tnConnection = null;
            try {
                tnConnection = context.beginConnection();
                // Administrators flagged PrimaryContact are tried first. If none of them has a
                // valid email, the lookup repeats over all administrators and takes the first
                // valid address in query order.
                primaryContact = findPrimaryContact(tnConnection, true);
                if (primaryContact == null) {
                    primaryContact = findPrimaryContact(tnConnection, false);
                }
            }
            finally {
                // The tenant connection is closed in finally, so it is released even if a lookup
                // throws. This happens before the T0 connection opens, so the two are never held
                // at once.
                context.close(tnConnection);
                tnConnection = null;
            }
        }

        //
        // get values from the T0 database
        //

        T0Connection t0Connection = null;

        try {
            t0Connection = context.beginT0Connection();
            // The three steps share this T0 connection but are independent, each setting separate
            // fields, so their order does not change any result.
            gatherProtectionInfo(t0Connection);
            gatherDBInfo(t0Connection);
            gatherTenantStatsBasedInfo(t0Connection);
        }
        finally {
            context.close(t0Connection);
        }
    }

    /**
     * Returns the first email that passes ValidationUtilities.isValidEmailAddress, or null when
     * the list is empty or no address validates. With includeCriteria false the criteria has no
     * condition, so every administrator row is scanned.
     */
    private String findPrimaryContact(TNSession session, boolean includeCriteria)
        throws SQLException
    {
        Criteria criteria = new Criteria();
        if (includeCriteria) {
            criteria.where("PrimaryContact", true);
        }
        List<Administrator> admins = AdministratorPeer.doSelect(criteria, session);
        for (Iterator<Administrator> iter = admins.iterator(); iter.hasNext();) {
            Administrator admin = iter.next();
            String adminEmail = admin.getEmailAddress();
            if (ValidationUtilities.isValidEmailAddress(adminEmail)) {
                return adminEmail;
            }
        }

        return null;
    }

    /**
     * Merges raw host usage rows inside the window with the tenant's pre-aggregated rows through
     * MonitoringAPI, and sums the merged elements into period seconds. The total is taken from the
     * first aggregate row, and both values are turned into hours and formatted.
     */
    private void gatherProtectionInfo(T0Connection t0Connection)
        throws NotFoundException,
               T0OnlyException,
               SQLException
    {
        Integer tenantID = context.getTenantInfo().getID();
        Criteria criteria = new Criteria();
        criteria.where(TenantHostUsage.TENANTID, tenantID);

        // Raw usage rows are kept when their span overlaps previousNow..now, ANDed with the tenant
        // filter.
        Where dateWhere = TenantHostUsagePeer.getOverlappingRecords(previousNow, now);
        criteria.where(Where.Connector.AND, dateWhere);
        List<TenantHostUsage> tenantHostUsages = TenantHostUsagePeer.doSelect(criteria, t0Connection);

        //
        // get aggregate records and make sure that the pre-aggregated usages
        // are also included
        //

        criteria.clear();
        // The criteria was cleared first so the date condition does not carry over to the
        // aggregate query, which filters on tenant only.
        criteria.where("TenantID", tenantID);
        List<TenantHostUsageAggregate> aggregates = TenantHostUsageAggregatePeer.doSelect(criteria, t0Connection);

        Map<Integer, TenantAggregateHostProtectionElement> aggregateMap = new HashMap<Integer, TenantAggregateHostProtectionElement>();
        // The map is filled from raw usages bounded by the window in epoch milliseconds, and
        // createAggregateUsage then combines it with the aggregate rows into one listing.
        MonitoringAPI.updateAggregateUsageMap(aggregateMap, tenantHostUsages, previousNow.getTime(), now.getTime(), getLocale());
        TenantAggregateHostProtectionListing listing = MonitoringAPI.createAggregateUsage(aggregateMap, aggregates, false, getLocale());

        //
        // total aggregate period utilization
        //

        List<TenantAggregateHostProtectionElement> usages = listing.getProtectionElements();
        long instanceSecondsTotal = 0;
        long instanceSecondsInPeriod = 0;
        // A null element list leaves the period at zero seconds.
        if (usages != null) {
            for (TenantAggregateHostProtectionElement usage : usages) {
                instanceSecondsInPeriod += usage.getAggregateProtection();
            }
        }

        if (aggregates.isEmpty()) {
            instanceSecondsTotal = instanceSecondsInPeriod;
        }
        else {
            // Only the first aggregate row is read; its closed and open seconds are added, for
            // example 7200 + 1800 = 9000 seconds.
            TenantHostUsageAggregate aggregate = aggregates.get(0);
            instanceSecondsTotal = aggregate.getProtectionSecondsClosed() + aggregate.getProtectionSecondsOpen();
        }

        //
        // the total never shows less than the period value
        //

        if (instanceSecondsTotal < instanceSecondsInPeriod) {
            // For example, an aggregate total of 3600 seconds against 5400 period seconds is
            // raised to 5400.
            instanceSecondsTotal = instanceSecondsInPeriod;
        }

        // Both values go through the same helper TenantsWidget uses, so the two widgets turn
        // seconds into hours the same way.
        long instanceHoursInPeriod = TenantStatsGatheringJob.roundSecondsToHours(instanceSecondsInPeriod);
        long instanceHoursTotal = TenantStatsGatheringJob.roundSecondsToHours(instanceSecondsTotal);

        protectionHoursInPeriod = rm.format("all.widget.tenantinfo.protectionHours.time.period", new Object[] { instanceHoursInPeriod });
        protectionHoursTotal = rm.format("all.widget.tenantinfo.protectionHours.time.total", new Object[] { instanceHoursTotal });
    }

    /**
     * Loads the tenant's database usage rows in the unrounded time filter. All rows feed the
     * sparkline, and the size of the newest row becomes the displayed figure.
     */
    private void gatherDBInfo(T0Connection t0Connection)
        throws IOException,
               Exception
    {
        //
        // database utilization
        //

        Criteria criteria = new Criteria();
        criteria.where("TenantID", context.getTenantInfo().getID());
        getUnroundedTimeFilter().appendToCriteria(criteria, "tenantdbusage", "Time");

        List<TenantDatabaseUsage> usages = TenantDatabaseUsagePeer.doSelect(criteria, t0Connection);
        // The ascending sort by time is what makes dbSize, the last value seen in the loop, the
        // newest size rather than whatever the query returned last.
        usages.sort((u1, u2) -> u1.getTime().compareTo(u2.getTime()));

        AveragingSampler sampler = new AveragingSampler(previousNow, now, getHoursPerSampleBucket());
        // With no rows, dbSize stays 0 and is shown as 0 GB.
        long dbSize = 0L;

        for(TenantDatabaseUsage aUsage : usages) {
            sampler.addSample(aUsage.getTime(), aUsage.getDatabaseSize());
            dbSize = aUsage.getDatabaseSize();
        }

        SparkLine sparkLine = getInlineSparkLine();
        float [] values = sampler.getValues(AveragingSampler.InterpolationMode.AFTER_FIRST_SAMPLE, true, 2);
        sparkLine.setValues(values);
        sparkLine.setShowFinalDot(true);

        // Bytes are divided by 1024³; for example, 536870912 bytes gives 0.5. The format key is
        // shared with the top-five-by-database-size widget.
        Double dbSizeInGB = dbSize / (1024d * 1024d * 1024d);
        dbSizeString = rm.format("all.widget.top5TenantsByDBSize.sizeFormat", new Object[] { dbSizeInGB });
        // GraphCache.render returns a string key, which is kept so the page can refer to the
        // rendered image.
        dbImageKey = GraphCache.render(sparkLine, context);
    }

    /**
     * Samples TotalLoginCount from the tenant's stats rows whose StartDate falls in the unrounded
     * time filter. The shown total is the sampler's total, not a separate sum over the rows.
     */
    @SuppressWarnings("unchecked")
    private void gatherTenantStatsBasedInfo(T0Connection t0Connection)
        throws IOException,
               Exception
    {
        //
        // tenant login
        //

        Criteria criteria = new Criteria();
        criteria.where("TenantID", context.getTenantInfo().getID());
        getUnroundedTimeFilter().appendToCriteria(criteria, "tenantstats", "StartDate");

        List<TenantStats> tenantStats = TenantStatsPeer.doSelect(criteria, t0Connection);

        //
        // generate the logins spark line
        //

        AveragingSampler sampler = populateSampler(tenantStats, "TotalLoginCount");
        SparkLine sparkLine = getInlineSparkLine();
        // Unlike the database line, this uses InterpolationMode.NONE and passes false for the
        // second flag.
        sparkLine.setValues(sampler.getValues(AveragingSampler.InterpolationMode.NONE, false, 2));
        loginsImageKey = GraphCache.render(sparkLine, context);

        loginsString = rm.format("all.widget.tenantinfo.total", new Object[] { sampler.getTotal() });
    }

    @SuppressWarnings("unchecked")
    private AveragingSampler populateSampler(List<TenantStats> tenantStats, String propertyName)
    {
        // Each stats row adds one sample at its start date with the named property's value. Every
        // row must carry a non-null value for propertyName, because longValue() is called on it
        // directly.
        AveragingSampler sampler = new AveragingSampler(previousNow, now, getHoursPerSampleBucket());
        for (Iterator<TenantStats> iter = tenantStats.iterator(); iter.hasNext(); ) {
            TenantStats stat = iter.next();
            sampler.addSample(stat.getStartDate(), stat.getPropertyAsInteger(propertyName).longValue());
        }

        return sampler;
    }

    //
    // public accessors
    //

    public String getProtectionHoursInPeriod()
    {
        return protectionHoursInPeriod;
    }

    public String getProtectionHoursTotal()
    {
        return protectionHoursTotal;
    }

    public String getPrimaryContact()
    {
        return primaryContact;
    }

    public String getTenantName()
    {
        return tenantName;
    }

    public String getDbSizeString()
    {
        return dbSizeString;
    }

    public String getDbImageKey()
    {
        return dbImageKey;
    }

    public String getLoginsString()
    {
        return loginsString;
    }

    public String getLoginsImageKey()
    {
        return loginsImageKey;
    }

    public boolean isShowTenantName()
    {
        return showTenantName;
    }
}
