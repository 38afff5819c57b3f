package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.scheduler.ManagerJobs;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.List;

/**
 * Removes the appliance software from ESXi servers (HOST_UPDATE on each): an undeploy job is spooled
 * for each server with one.
 */
public class HostUndeployAgentSoftwareCommand extends HostActionCommand {

    public HostUndeployAgentSoftwareCommand(Integer hostID, ILimitedContext context) {
        super(hostID, context);
    }

    public HostUndeployAgentSoftwareCommand(List<Integer> hostIDs, ILimitedContext context) {
        super(hostIDs, context);
    }

    @Override
    protected boolean appliesTo(Host host) {
        return host.canUndeploy();
    }

    @Override
    protected void hostAction(Host host, TNTransaction transaction) throws Exception {
        ManagerJobs.spool(ManagerJobs.Type.HOST_UNDEPLOY_AGENT_SOFTWARE, host.getHostID(), null, null, context);
    }
}
