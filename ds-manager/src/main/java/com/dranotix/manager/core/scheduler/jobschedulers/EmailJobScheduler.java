/*
 * Each pass builds a new EmailJob for the given tenant context and runs it on the calling thread;
 * any exception reaches the caller, which Scheduler.runPasses logs before moving to the next
 * tenant.
 */
package com.dranotix.manager.core.scheduler.jobschedulers;

import com.dranotix.manager.core.scheduler.jobschedulers.jobs.EmailJob;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

/**
 * Sends the queued e-mails of each tenant every few minutes, and at once when poked.
 */
public class EmailJobScheduler extends JobScheduler {

    private static final long serialVersionUID = 1L;

    public static final long RUN_FREQUENCY_IN_MINUTES = 5;

    @Override
    public Type getType() {
        return Type.EMAIL;
    }

    @Override
    public long runFrequencyInMinutesOverride(ILimitedContext context) {
        return RUN_FREQUENCY_IN_MINUTES;
    }

    @Override
    public void runPass(Context context) throws Exception {
        // A fresh EmailJob is made for every pass and tenant, so no job object is shared between
        // them.
        new EmailJob(context).run();
    }
}
