package com.dranotix.manager.core.scheduler.jobschedulers.jobs;

import com.dranotix.persistence1.PersistentPeer;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Session;

import java.sql.SQLException;
import java.util.Date;

/**
 * Measures how far the database's clock is from this manager node's. Manager nodes compare the times they
 * wrote to the database (when they were last active) through it, so a node whose clock drifts is logged.
 */
public class TimeSkewJob extends Job {

    /**
     * A skew above this is logged as a warning.
     */
    public static final long WARNING_SKEW_MILLIS = 60000L;

    private static volatile Long lastSkew;

    public TimeSkewJob(ILimitedContext context) {
        super(context);
    }

    /**
     * The database's clock less this node's, in milliseconds; null when the database gave no time.
     */
    public static Long getCurrentDatabaseTimeSkew(T0Session session) throws SQLException {
        long before = System.currentTimeMillis();
        Date databaseTime = PersistentPeer.getCurrentTimestamp(session);
        long after = System.currentTimeMillis();
        if (databaseTime == null) {
            return null;
        }
        return Long.valueOf(databaseTime.getTime() - (before + after) / 2);
    }

    /**
     * The skew the job last measured; null before it ran.
     */
    public static Long getLastSkew() {
        return lastSkew;
    }

    @Override
    protected void onRun() {
        try (T0Connection connection = context.beginT0Connection()) {
            Long skew = getCurrentDatabaseTimeSkew(connection);
            lastSkew = skew;
            if (skew != null && Math.abs(skew.longValue()) > WARNING_SKEW_MILLIS) {
                log.warn("The clock of this manager node is " + skew + " ms behind the database's; keep the clocks synchronized");
            }
        } catch (SQLException ex) {
            log.error("Unable to read the database time", ex);
            setFailed(true);
        }
    }
}
