package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.List;

/**
 * Activates the agents of the computers (HOST_UPDATE on each): an activation job is queued for each
 * computer whose agent can be activated.
 */
public class HostAgentActivateCommand extends HostActionCommand {

    public HostAgentActivateCommand(Integer hostID, ILimitedContext context) {
        super(hostID, context);
    }

    public HostAgentActivateCommand(List<Integer> hostIDs, ILimitedContext context) {
        super(hostIDs, context);
    }

    @Override
    protected boolean appliesTo(Host host) {
        return host.canActivate(context);
    }

    @Override
    protected void postTransactionBody() throws Exception {
        queueJobs(HostUpdaterJob.Action.ACTIVATE, false);
        super.postTransactionBody();
    }
}
