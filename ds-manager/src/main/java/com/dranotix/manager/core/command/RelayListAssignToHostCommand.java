package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.List;

/**
 * Assigns a relay group to computers (HOST_UPDATE on each; null is the default group). The
 * computers are updated so that their agents use the relays of the group.
 */
public class RelayListAssignToHostCommand extends HostActionCommand {

    private final Integer relayListID;

    public RelayListAssignToHostCommand(Integer relayListID, List<Integer> hostIDs, ILimitedContext context) {
        super(hostIDs, context);
        this.relayListID = relayListID;
    }

    @Override
    protected boolean appliesTo(Host host) {
        return host.canAssignRelayList();
    }

    @Override
    protected void hostAction(Host host, TNTransaction transaction) throws Exception {
        host.setRelayListID(relayListID);
        host.setRequiresUpdate(true);
        host.save(transaction);
        host.auditUpdated(transaction);
    }

    @Override
    protected void postTransactionBody() throws Exception {
        queueJobs(HostUpdaterJob.Action.UPDATE, false);
        super.postTransactionBody();
    }
}
