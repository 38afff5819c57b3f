/*
 * Fills tenantstats with one row per completed clock hour for each database-ready tenant other
 * than T0. For each tenant it resumes at the EndDate of its newest row, going back at most
 * MAX_PERIODS_PER_RUN hours, and walks forward to the start of the current hour. Job counts come
 * from T0, while sign-ins, system events and the registered security event counters are read from
 * the tenant's own database. Each row is committed in its own T0 transaction.
 */
package com.dranotix.manager.core.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.ManagerJob;
import com.dranotix.manager.core.db.ManagerJobPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.TenantStats;
import com.dranotix.manager.core.db.TenantStatsPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.db.AbstractSecurityEventCounter;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Gathers, for every tenant, what happened in each hour: the manager jobs that ran, the sign-ins, the system
 * events and the security events the modules count. Each hour becomes one row of tenantstats, which the
 * tenant screens and widgets chart. Hours already gathered are not gathered again.
 */
public class TenantStatsGatheringJob extends Job {

    /**
     * One hour. Periods are aligned on multiples of it counted from the epoch, that is on UTC hour
     * boundaries.
     */
    public static final long PERIOD_MILLIS = 3600000L;

    /**
     * At most this many past hours are gathered in one run for a tenant with no rows yet.
     */
    public static final int MAX_PERIODS_PER_RUN = 24;

    /**
     * These are registered per namespace; an hour's security event count is the sum over all of
     * them.
     */
    private static final ThingsByNamespace<AbstractSecurityEventCounter> securityEventCounters = new ThingsByNamespace<AbstractSecurityEventCounter>();

    public static void registerSecurityEventCounter(Namespace namespace, AbstractSecurityEventCounter counter) {
        securityEventCounters.addTo(namespace, counter);
    }

    public static void deregisterAllSecurityEventCounters(Namespace namespace) {
        securityEventCounters.removeAllFrom(namespace);
    }

    /**
     * Seconds in whole hours, rounded half up: 5399 seconds are 1 hour, 5400 are 2.
     */
    public static long roundSecondsToHours(long seconds) {
        return (seconds + 1800) / 3600;
    }

    public TenantStatsGatheringJob(ILimitedContext context) {
        super(context);
    }

    /**
     * The start of the hour a time falls in.
     */
    static long periodStart(long time) {
        // floorMod keeps the result at or below time, even for times before the epoch. For
        // example, 10:37:12 gives 10:00:00.
        return time - Math.floorMod(time, PERIOD_MILLIS);
    }

    @Override
    protected void onRun() {
        List<TenantInfo> tenants;
        try {
            // If listing the tenants fails the run ends here; a failure for one tenant below only
            // marks the job failed and moves on to the next tenant.
            tenants = Tenants.getAllTenantInfoDatabaseReady();
        } catch (Exception ex) {
            log.error("Unable to list the tenants to gather statistics for", ex);
            setFailed(true);
            return;
        }
        // This is fixed once per run, so every tenant stops at the same hour; the hour still under
        // way is left for a later run.
        long currentPeriod = periodStart(System.currentTimeMillis());
        for (TenantInfo tenantInfo : tenants) {
            if (tenantInfo.isT0()) {
                // tenantstats rows belong to rows of tenants, which T0 has none of
                continue;
            }
            try {
                gatherTenant(tenantInfo, currentPeriod);
            } catch (Exception ex) {
                log.error("Unable to gather the statistics of tenant " + tenantInfo.getID(), ex);
                setFailed(true);
            }
        }
    }

    private void gatherTenant(TenantInfo tenantInfo, long currentPeriod) throws SQLException {
        // A tenant with no rows starts 24 hours back. For example, at 10:37 currentPeriod is 10:00
        // and start is 10:00 the day before, which gives 24 rows ending at 10:00 today.
        long start = currentPeriod - MAX_PERIODS_PER_RUN * PERIOD_MILLIS;
        try (T0Connection t0Connection = context.beginT0Connection()) {
            Criteria last = new Criteria(new Where("TenantID", tenantInfo.getID()));
            last.orderBy("EndDate", false);
            last.setLimitAndOffset(1, 0);
            List<TenantStats> rows = TenantStatsPeer.doSelect(last, t0Connection);
            if (!rows.isEmpty()) {
                // The later of the newest EndDate and the 24-hour limit is used, so a gap longer
                // than 24 hours is skipped rather than filled. Rows this job writes end on hour
                // boundaries, so resuming at EndDate keeps the periods aligned.
                start = Math.max(start, rows.get(0).getEndDate().getTime());
            }
        }
        SystemContext tenantContext = Tenants.getTenantSystemContext(tenantInfo);
        // Each period is the half-open hour [from, from + 1h), and the condition stops before the
        // current hour. When start already equals currentPeriod, no row is written.
        for (long from = start; from + PERIOD_MILLIS <= currentPeriod; from += PERIOD_MILLIS) {
            Date fromDate = new Date(from);
            Date toDate = new Date(from + PERIOD_MILLIS);
            TenantStats stats = new TenantStats();
            stats.setTenantID(tenantInfo.getID());
            stats.setStartDate(fromDate);
            stats.setEndDate(toDate);
            stats.setTotalJobCount(Integer.valueOf(countJobs(tenantInfo, fromDate, toDate)));
            try (TNConnection connection = tenantContext.beginConnection()) {
                stats.setTotalLoginCount(Integer.valueOf(countSystemEvents(fromDate, toDate, true, connection)));
                stats.setTotalSystemEventCount(Integer.valueOf(countSystemEvents(fromDate, toDate, false, connection)));
                long securityEvents = 0;
                for (AbstractSecurityEventCounter counter : securityEventCounters.getAll()) {
                    securityEvents += counter.countSecurityEvents(fromDate, toDate, connection);
                }
                // The sum is kept in a long and capped at Integer.MAX_VALUE before it is stored as
                // an int.
                stats.setTotalSecurityEventCount(Integer.valueOf((int) Math.min(Integer.MAX_VALUE, securityEvents)));
            }
            // Because each hour is committed on its own, an exception in a later hour keeps the
            // earlier rows, and the next run resumes after the last one saved.
            T0Transaction transaction = null;
            try {
                transaction = context.beginT0Transaction();
                stats.save(transaction);
                context.commit(transaction);
            } finally {
                // This is reached after a commit too, and with a null transaction when
                // beginT0Transaction threw.
                context.rollback(transaction);
            }
        }
    }

    /**
     * Counts the tenant's manager jobs completed in the hour, whatever node owned them, unlike the
     * per-node count in ManagerNodeStatsJob.
     */
    private int countJobs(TenantInfo tenantInfo, Date from, Date to) throws SQLException {
        Criteria criteria = new Criteria(ManagerJobPeer.getWhereTenant(tenantInfo));
        criteria.and(ManagerJob.COMPLETEDDATE.where(Where.GREATER_THAN_OR_EQUAL_TO, from));
        criteria.and(ManagerJob.COMPLETEDDATE.where(Where.LESS_THAN, to));
        try (T0Connection connection = context.beginT0Connection()) {
            return ManagerJobPeer.doCount(criteria, connection);
        }
    }

    /**
     * The system events of the period; with signInsOnly, only the sign-ins of administrators.
     */
    private static int countSystemEvents(Date from, Date to, boolean signInsOnly, TNConnection connection) throws SQLException {
        // An event stamped exactly at to belongs to the next hour. With signInsOnly false every
        // event of the hour is counted, sign-ins included.
        Criteria criteria = new Criteria(new Where("Time", Where.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP, from));
        criteria.where(Where.AND, new Where("Time", Where.LESS_THAN, Types.TIMESTAMP, to));
        if (signInsOnly) {
            criteria.where(Where.AND, new Where("Number", Where.IN, Types.INTEGER, new Integer[] {
                    SystemEvent.Type.ADMINISTRATOR_SIGNED_IN.getEventID(), SystemEvent.Type.ADMINISTRATOR_SIGNED_IN_AS_TENANT.getEventID() }));
        }
        return SystemEventPeer.doCount(criteria, connection);
    }
}
