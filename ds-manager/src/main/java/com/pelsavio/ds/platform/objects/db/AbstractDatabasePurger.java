package com.pelsavio.ds.platform.objects.db;

import com.dranotix.persistence1.IContext;
import com.pelsavio.ds.platform.objects.ICheckShutdown;
import com.pelsavio.ds.platform.objects.IExceptionCallback;
import com.pelsavio.ds.platform.objects.mt.Context;

/**
 * Removes a module's old data when the maintenance job runs (per tenant, or for the primary
 * tenant's database); plug-ins register their purgers (DatabaseManager).
 */
public abstract class AbstractDatabasePurger {

    /**
     * Removes what is due, in batches.
     *
     * @param maxPerBatch the number of rows removed at once
     * @param maxPerBatchLow the smaller batch used when the database is busy
     * @param checkShutdown asked between batches whether to go on
     * @param exceptionCallback told about each failure; the purge goes on with the next step
     */
    public abstract void doPurge(Context context, int maxPerBatch, int maxPerBatchLow, ICheckShutdown checkShutdown,
                    IExceptionCallback exceptionCallback);

    /**
     * Asked before events of a type are purged, so that a module can hold off a purge that would
     * remove data it still needs.
     *
     * @return true (the default) when the events may be purged now
     */
    public boolean allowPurging(IContext context, String eventType) {
        return true;
    }
}
