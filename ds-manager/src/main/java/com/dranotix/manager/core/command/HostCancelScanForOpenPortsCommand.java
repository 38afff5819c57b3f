/*
 * Cancels pending open port scans: the base command writes a port scan state of 0 on every listed,
 * visible computer whose scan can be cancelled, and this class then drops each of those computers'
 * queued scan jobs.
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
 * Cancels the pending open port scans of the computers (HOST_UPDATE on each).
 */
public class HostCancelScanForOpenPortsCommand extends HostActionCommand {

    public HostCancelScanForOpenPortsCommand(Integer hostID, ILimitedContext context) {
        super(hostID, context);
    }

    public HostCancelScanForOpenPortsCommand(List<Integer> hostIDs, ILimitedContext context) {
        super(hostIDs, context);
    }

    @Override
    protected boolean appliesTo(Host host) {
        return host.canCancelPortScan();
    }

    @Override
    protected void updateValues(Values values) {
        values.add(Host.PORTSCANSTATE, Types.INTEGER, Integer.valueOf(0));
    }

    @Override
    protected void hostAction(Host host, TNTransaction transaction) throws Exception {
        // Runs once for each kept host, after the port scan state has been written for all of
        // them; only this host's jobs of the scan type are removed.
        ManagerJobs.deleteQueuedManagerJobs(ManagerJobs.Type.SCAN, host.getHostID(), context);
    }
}
