package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.scheduler.ManagerJobs;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.List;

/**
 * Deploys the appliance software to ESXi servers (HOST_UPDATE on each): a deploy job is spooled for
 * each server without one.
 */
public class HostDeployAgentSoftwareCommand extends HostActionCommand {

    public HostDeployAgentSoftwareCommand(Integer hostID, ILimitedContext context) {
        super(hostID, context);
    }

    public HostDeployAgentSoftwareCommand(List<Integer> hostIDs, ILimitedContext context) {
        super(hostIDs, context);
    }

    @Override
    protected boolean appliesTo(Host host) {
        return host.canDeploy();
    }

    @Override
    protected void hostAction(Host host, TNTransaction transaction) throws Exception {
        ManagerJobs.spool(ManagerJobs.Type.HOST_DEPLOY_AGENT_SOFTWARE, host.getHostID(), null, null, context);
    }
}
