package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.scheduler.ManagerJobs;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.List;

/**
 * Asks for a scan of the open ports of the computers (HOST_UPDATE on each): the scan is marked
 * pending and a scan job is spooled for each, which the scan scheduler runs at once.
 */
public class HostScanForOpenPortsCommand extends HostActionCommand {

    public HostScanForOpenPortsCommand(Integer hostID, ILimitedContext context) {
        super(hostID, context);
    }

    public HostScanForOpenPortsCommand(List<Integer> hostIDs, ILimitedContext context) {
        super(hostIDs, context);
    }

    @Override
    protected boolean appliesTo(Host host) {
        return host.canPortScan();
    }

    @Override
    protected void updateValues(Values values) {
        values.add(Host.PORTSCANSTATE, Types.INTEGER, Integer.valueOf(Host.PORT_SCAN_PENDING));
    }

    @Override
    protected void hostAction(Host host, TNTransaction transaction) throws Exception {
        ManagerJobs.spool(ManagerJobs.Type.SCAN, host.getHostID(), null, null, context);
    }

    @Override
    protected void postTransactionBody() throws Exception {
        pokeScheduler(JobScheduler.Type.SCAN);
    }
}
