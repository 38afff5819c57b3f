package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.List;

/**
 * Ends the protection of the computers by their appliance (HOST_UPDATE on each): a deactivation job
 * is queued, whatever the state of the agent.
 */
public class HostApplianceAgentDeactivateCommand extends HostActionCommand {

    public HostApplianceAgentDeactivateCommand(Integer hostID, ILimitedContext context) {
        super(hostID, context);
    }

    public HostApplianceAgentDeactivateCommand(List<Integer> hostIDs, ILimitedContext context) {
        super(hostIDs, context);
    }

    @Override
    protected boolean appliesTo(Host host) {
        return host.canDeactivateApplianceProtection(context);
    }

    @Override
    protected void postTransactionBody() throws Exception {
        queueJobs(HostUpdaterJob.Action.DEACTIVATE, true);
        super.postTransactionBody();
    }
}
