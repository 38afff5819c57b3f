/*
 * Maintenance step that drains the ToDeleteKnownGoodHash queue. For each queued tag ID it deletes
 * the matching known-good hashes and then the queue entry, and it stops after about a minute or
 * when shutdown is requested. Errors are logged and handed to the exception callback, and close is
 * called in finally. Timing and metric events are recorded after the try, even when an exception
 * was caught.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.manager.core.scheduler.jobschedulers.jobs.MaintenanceJob;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.ICheckShutdown;
import com.pelsavio.ds.platform.objects.IExceptionCallback;
import com.pelsavio.ds.platform.objects.db.AbstractDatabasePurger;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.profiling.TimingService;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KnownGoodHashPurger extends AbstractDatabasePurger {
    
    protected static final Log log = LogFactory.getLog(KnownGoodHashPurger.class);

    public void doPurge(Context context, int maxPerBatch, int maxPerBatchLow,
            ICheckShutdown ics, IExceptionCallback exceptionCallback) {
        
        TNConnection connection = null;
        
        long start = 0L;
        try {
            start = System.nanoTime();
            connection = context.beginConnection();

            // An empty Criteria selects every queued entry at once. The time budget limits how
            // many entries are processed, not how many are loaded.
            List<ToDeleteKnownGoodHash> itemsToDelete = ToDeleteKnownGoodHashPeer.doSelect(new Criteria(), connection);
            for (ToDeleteKnownGoodHash item : itemsToDelete) {
                
                // Hashes are removed before their queue entry. If this delete fails, the entry
                // stays in the queue and the next run retries the same tag.
                KnownGoodHashPeer.doPurge(item.getAutoTagRuleID(), connection);
                item.delete(connection);
                
                // 60,000,000,000 ns is 60 s. The check comes after the deletes, so each run
                // processes at least one entry when the queue is not empty.
                if(Math.abs(System.nanoTime() - start) > 60000000000L || !ics.canContinue()) {
                    break;
                }
            }
            if(log.isDebugEnabled()) {
                log.debug("Deleted unused Known Good Hashes in " + (System.nanoTime() - start)/1000000 + " ms");
            }
        }catch (Exception ex) {
            log.error("Exception caught while deleting unused Known Good Hashes: ", ex);
            exceptionCallback.exceptionOccurred(ex);
        }
        finally {
            context.close(connection);
            connection = null;
        }

        // Log event
        TimingService.getService().recordEventTime("Maintenance-PruneKnownGoodHashes", start);
        MaintenanceJob.publishMaintenanceMetricEvent("KnownGoodHashesPruning", start, context);
    }
}
