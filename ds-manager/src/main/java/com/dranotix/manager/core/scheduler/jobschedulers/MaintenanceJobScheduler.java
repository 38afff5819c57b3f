package com.dranotix.manager.core.scheduler.jobschedulers;

import com.dranotix.manager.core.scheduler.jobschedulers.jobs.BIFFeedbackJob;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.Job;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.MaintenanceJob;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.ManagerNodeStatsJob;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.NewsFeedUpdateJob;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.T0MaintenanceJob;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.TenantStatsGatheringJob;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.TimeSkewJob;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Runs the periodic upkeep jobs, each at its own interval: the maintenance of every tenant daily, and in
 * T0 the T0 maintenance and the feedback report daily, the tenant statistics and the time skew hourly, the
 * news feed daily, and this node's statistics at every pass. The scheduler wakes every few minutes and runs what is due; a node runs each job at most
 * once per interval.
 */
public class MaintenanceJobScheduler extends JobScheduler {

    private static final long serialVersionUID = 1L;

    public static final long RUN_FREQUENCY_IN_MINUTES = 5;
    public static final long HOUR = 3600000L;
    public static final long DAY = 24 * HOUR;

    /**
     * When each job last ran, by job name and tenant.
     */
    private final Map<String, Long> lastRuns = new ConcurrentHashMap<String, Long>();

    @Override
    public Type getType() {
        return Type.MAINTENANCE;
    }

    @Override
    public long runFrequencyInMinutesOverride(ILimitedContext context) {
        return RUN_FREQUENCY_IN_MINUTES;
    }

    /**
     * Runs the job when it has not run for the tenant within the interval.
     *
     * @return true when it ran
     */
    boolean runIfDue(String name, long interval, Context context, Function<Context, Job> jobFactory) {
        String key = name + "/" + context.getTenantInfo().getID();
        long now = System.currentTimeMillis();
        Long last = lastRuns.get(key);
        if (last != null && now - last.longValue() < interval) {
            return false;
        }
        lastRuns.put(key, Long.valueOf(now));
        jobFactory.apply(context).run();
        return true;
    }

    @Override
    public void runPass(Context context) throws Exception {
        runIfDue("MaintenanceJob", DAY, context, MaintenanceJob::new);
        if (context.isT0()) {
            runIfDue("T0MaintenanceJob", DAY, context, T0MaintenanceJob::new);
            runIfDue("TimeSkewJob", HOUR, context, TimeSkewJob::new);
            runIfDue("ManagerNodeStatsJob", 0, context, ManagerNodeStatsJob::new);
            runIfDue("TenantStatsGatheringJob", HOUR, context, TenantStatsGatheringJob::new);
            runIfDue("BIFFeedbackJob", DAY, context, BIFFeedbackJob::new);
            runIfDue("NewsFeedUpdateJob", DAY, context, NewsFeedUpdateJob::new);
        }
    }
}
