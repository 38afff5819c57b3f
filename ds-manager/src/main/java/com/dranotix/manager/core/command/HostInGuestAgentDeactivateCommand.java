/*
 * Keeps the requested virtual machines whose in-guest protection can be deactivated and, after the
 * transaction body, queues a DEACTIVATE updater job for them.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.List;

/**
 * Deactivates the in-guest agents of virtual machines (HOST_UPDATE on each).
 */
public class HostInGuestAgentDeactivateCommand extends HostActionCommand {

    public HostInGuestAgentDeactivateCommand(Integer hostID, ILimitedContext context) {
        super(hostID, context);
    }

    public HostInGuestAgentDeactivateCommand(List<Integer> hostIDs, ILimitedContext context) {
        super(hostIDs, context);
    }

    @Override
    protected boolean appliesTo(Host host) {
        return host.canDeactivateInGuestProtection();
    }

    @Override
    protected void postTransactionBody() throws Exception {
        // Queued in postTransactionBody, after the transaction body. super.postTransactionBody is
        // still called afterwards so the base class's own follow-up work is not lost.
        queueJobs(HostUpdaterJob.Action.DEACTIVATE, false);
        super.postTransactionBody();
    }
}
