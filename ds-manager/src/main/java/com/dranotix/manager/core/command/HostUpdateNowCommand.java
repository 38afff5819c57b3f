package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.List;

/**
 * Sends the computers their security configuration now (HOST_UPDATE on each): they are marked as
 * needing an update and an update job is queued for each whose agent is activated.
 */
public class HostUpdateNowCommand extends HostActionCommand {

    public HostUpdateNowCommand(Integer hostID, ILimitedContext context) {
        super(hostID, context);
    }

    public HostUpdateNowCommand(List<Integer> hostIDs, ILimitedContext context) {
        super(hostIDs, context);
    }

    @Override
    protected boolean appliesTo(Host host) {
        return host.canUpdateNow(context);
    }

    @Override
    protected void updateValues(Values values) {
        values.add(Host.REQUIRESUPDATE, Types.BOOLEAN, Boolean.TRUE);
    }

    @Override
    protected void postTransactionBody() throws Exception {
        queueJobs(HostUpdaterJob.Action.UPDATE, false);
        super.postTransactionBody();
    }
}
