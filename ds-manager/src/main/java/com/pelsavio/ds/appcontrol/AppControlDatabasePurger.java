/*
 * Deletes old App Control inventory change records as one maintenance step and reports how long it
 * took. doPurge opens a read-uncommitted connection and passes it, the batch size and the shutdown
 * check to AppControlInventoryChangePeer.purge. A SQLException is logged and handed to the
 * exception callback rather than thrown, so the timing and metric are still recorded afterwards.
 */
package com.pelsavio.ds.appcontrol;

import com.dranotix.manager.core.scheduler.jobschedulers.jobs.MaintenanceJob;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.appcontrol.db.AppControlInventoryChangePeer;
import com.pelsavio.ds.platform.objects.ICheckShutdown;
import com.pelsavio.ds.platform.objects.IExceptionCallback;
import com.pelsavio.ds.platform.objects.db.AbstractDatabasePurger;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.profiling.TimingService;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppControlDatabasePurger extends AbstractDatabasePurger {
    protected static final Log log = LogFactory.getLog(AppControlDatabasePurger.class);

    @Override
    public void doPurge(Context context, int maxPerBatch, int maxPerBatchLow, ICheckShutdown cc, IExceptionCallback exceptionCallback) {
        // The one start time feeds the debug log, the timing service and the metric event, so all
        // three measure from the same point.
        long timeBegin = System.nanoTime();
        try (
            TNConnection connection = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED)
        ) {
            AppControlInventoryChangePeer.purge(connection, maxPerBatch, cc);
            if (log.isDebugEnabled()) {
                // Integer division gives whole milliseconds: 2,500,000 ns logs as 2 ms.
                log.debug("Purged old App Control records in " + (System.nanoTime() - timeBegin) / 1000000L + " ms");
            }
        } catch (SQLException ex) {
            log.warn("Failed to purge Application Control Inventory Change events. Will try again later.", ex);
            exceptionCallback.exceptionOccurred(ex);
        }
        TimingService.getService().recordEventTime("Maintenance-PruneAppControlEvents", timeBegin);
        MaintenanceJob.publishMaintenanceMetricEvent("AppControlInventoryChangePruning", timeBegin, context);
    }
}
