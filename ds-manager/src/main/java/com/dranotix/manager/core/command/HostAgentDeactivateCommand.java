package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.List;

/**
 * Deactivates the agents of the computers (HOST_UPDATE on each): a deactivation job is queued for
 * each computer whose agent is activated.
 */
public class HostAgentDeactivateCommand extends HostActionCommand {

    public HostAgentDeactivateCommand(Integer hostID, ILimitedContext context) {
        super(hostID, context);
    }

    public HostAgentDeactivateCommand(List<Integer> hostIDs, ILimitedContext context) {
        super(hostIDs, context);
    }

    @Override
    protected boolean appliesTo(Host host) {
        return host.canDeactivate(context);
    }

    @Override
    protected void postTransactionBody() throws Exception {
        queueJobs(HostUpdaterJob.Action.DEACTIVATE, false);
        super.postTransactionBody();
    }
}
