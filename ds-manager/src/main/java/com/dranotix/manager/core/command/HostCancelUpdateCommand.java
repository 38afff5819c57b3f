/*
 * Cancels pending configuration updates: among the listed hosts the context may see, those that
 * allow cancelling get their update flag cleared in one statement, and each of them then loses its
 * queued host-update jobs.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.scheduler.ManagerJobs;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.List;

/**
 * Cancels the pending configuration update of the computers (HOST_UPDATE on each): the update mark
 * is cleared and their queued host jobs are dropped.
 */
public class HostCancelUpdateCommand extends HostActionCommand {

    public HostCancelUpdateCommand(Integer hostID, ILimitedContext context) {
        super(hostID, context);
    }

    public HostCancelUpdateCommand(List<Integer> hostIDs, ILimitedContext context) {
        super(hostIDs, context);
    }

    @Override
    protected boolean appliesTo(Host host) {
        return host.canCancelUpdate(context);
    }

    @Override
    protected void updateValues(Values values) {
        values.add(Host.REQUIRESUPDATE, Types.BOOLEAN, Boolean.FALSE);
    }

    @Override
    protected void hostAction(Host host, TNTransaction transaction) throws Exception {
        // Runs for each host after the flag is written; only jobs of the host-update type for this
        // host are deleted, so jobs of other types stay queued.
        ManagerJobs.deleteQueuedManagerJobs(ManagerJobs.Type.HOST_UPDATE, host.getHostID(), context);
    }
}
