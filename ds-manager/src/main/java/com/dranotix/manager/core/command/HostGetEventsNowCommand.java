package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.List;

/**
 * Fetches the events of the agents of the computers now (HOST_UPDATE on each): a status check
 * job, which collects the agent's events, and a logs fetch, which collects the modules' events, are
 * queued for each.
 */
public class HostGetEventsNowCommand extends HostActionCommand {

    public HostGetEventsNowCommand(Integer hostID, ILimitedContext context) {
        super(hostID, context);
    }

    public HostGetEventsNowCommand(List<Integer> hostIDs, ILimitedContext context) {
        super(hostIDs, context);
    }

    @Override
    protected boolean appliesTo(Host host) {
        return host.canGetEventsNow(context);
    }

    @Override
    protected void postTransactionBody() throws Exception {
        queueJobs(HostUpdaterJob.Action.CHECK_STATUS, false);
        queueJobs(HostUpdaterJob.Action.GET_LOGS, false);
        super.postTransactionBody();
    }
}
