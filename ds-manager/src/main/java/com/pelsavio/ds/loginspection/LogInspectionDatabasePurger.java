/*
 * Deletes old log inspection counter rows on a read-uncommitted connection, then records how long
 * the work took with the timing service and as a maintenance metric event. The counter table is
 * purged before the description table, and both use the same connection. An SQL failure, including
 * one while opening the connection, is logged and passed to the exception callback instead of
 * being thrown, so the timing is recorded on every path.
 */
package com.pelsavio.ds.loginspection;

import com.dranotix.manager.core.scheduler.jobschedulers.jobs.MaintenanceJob;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.loginspection.db.CounterLogInspectionDescriptionPeer;
import com.pelsavio.ds.loginspection.db.CounterLogInspectionPeer;
import com.pelsavio.ds.platform.objects.ICheckShutdown;
import com.pelsavio.ds.platform.objects.IExceptionCallback;
import com.pelsavio.ds.platform.objects.db.AbstractDatabasePurger;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.profiling.TimingService;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogInspectionDatabasePurger extends AbstractDatabasePurger {
    protected static final Log log = LogFactory.getLog(LogInspectionDatabasePurger.class);

    public void doPurge(Context context, int maxPerBatch, int maxPerBatchLow, ICheckShutdown cc, IExceptionCallback exceptionCallback) {
        long itemStart = System.nanoTime();
        try(TNConnection conn = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED)) {
        	// Resetting the start after the connection opens keeps connection setup out of the
        	// measured time. If opening fails, the value from before the try is used.
        	itemStart = System.nanoTime();
        	CounterLogInspectionPeer.purge(conn, maxPerBatch, cc);
            CounterLogInspectionDescriptionPeer.purge(conn, maxPerBatch, cc);
            
            if (log.isDebugEnabled()) {
            	// Nanoseconds are divided by 1,000,000 to get milliseconds, so 2,500,000,000 ns is
            	// logged as 2500 ms.
            	log.debug("Purged old Counter3 records in " + ((System.nanoTime() - itemStart) / 1000000) + " ms");
            }
        } catch (SQLException ex) {
        	log.error("Exception caught while removing old counters: ", ex);
            exceptionCallback.exceptionOccurred(ex);
        }
        TimingService.getService().recordEventTime("Maintenance-PruneLogInspectionCounters", itemStart);
        MaintenanceJob.publishMaintenanceMetricEvent("LogInspectionCountersPruning", itemStart, context);
    }
}
