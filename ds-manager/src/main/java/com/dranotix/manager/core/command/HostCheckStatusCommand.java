/*
 * Requests a status check from each listed computer's agent: the transaction only selects the
 * visible hosts that allow a check and writes no columns and no audit event, then after the commit
 * a status job is queued for those hosts.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.List;

/**
 * Asks the agents of the computers for their status (HOST_UPDATE on each).
 */
public class HostCheckStatusCommand extends HostActionCommand {

    public HostCheckStatusCommand(Integer hostID, ILimitedContext context) {
        super(hostID, context);
    }

    public HostCheckStatusCommand(List<Integer> hostIDs, ILimitedContext context) {
        super(hostIDs, context);
    }

    @Override
    protected boolean appliesTo(Host host) {
        return host.canCheckStatus(context);
    }

    @Override
    protected void postTransactionBody() throws Exception {
        // The jobs are queued before the base class pokes the host scheduler.
        queueJobs(HostUpdaterJob.Action.CHECK_STATUS, false);
        super.postTransactionBody();
    }
}
