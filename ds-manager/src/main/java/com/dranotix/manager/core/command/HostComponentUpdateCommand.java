package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Component;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostComponentPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.scheduler.jobschedulers.HostComponentUpdateJobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommand;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.manager.core.protocol.objects.Request;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.List;

/**
 * Asks the agents of the computers to fetch the newest security components, or, with rollback, to
 * return to the components they had before (HOST_UPDATE on each). A component update job is
 * queued for each computer it applies to.
 */
public class HostComponentUpdateCommand extends HostActionCommand {

    public static final String COMMAND_ROLLBACK_COMPONENTS = "RollbackComponents";

    /**
     * Tells an agent to go back to its previous security components, and records the components it then holds
     * as the computer's.
     */
    public static class RollbackComponentsCommand extends HostUpdaterCommand {
        @Override
        protected void commandBody(HostUpdaterJob job) throws Exception {
            List<Component> components = job.getSession().sendRequest(new Request(COMMAND_ROLLBACK_COMPONENTS)).getComponents();
            try (TNConnection connection = job.context.beginConnection()) {
                HostComponentPeer.saveHostComponents(job.getHost().getHostID(), components, connection);
            }
        }
    }

    public static final HostUpdaterJob.Action COMPONENT_ROLLBACK = HostUpdaterJob.Action.registerAction(CoreNamespace.CNS, "COMPONENT_ROLLBACK",
            new Resource(CoreNamespace.CNS, "hostUpdater.action.COMPONENT_ROLLBACK"), RollbackComponentsCommand::new, HostUpdaterJob.CAN_QUEUE_TRUE);

    private boolean rollback;

    public HostComponentUpdateCommand(Integer hostID, ILimitedContext context) {
        super(hostID, context);
    }

    public HostComponentUpdateCommand(List<Integer> hostIDs, ILimitedContext context) {
        super(hostIDs, context);
    }

    /** Roll the components back instead of updating them. */
    public HostComponentUpdateCommand setRollback(boolean rollback) {
        this.rollback = rollback;
        return this;
    }

    @Override
    protected boolean appliesTo(Host host) {
        return rollback ? host.canComponentRollback(context) : host.canComponentUpdate(context);
    }

    @Override
    protected SystemEventType getAuditEventType() {
        return SystemEvent.Type.HOST_COMPONENT_UPDATE_REQUESTED;
    }

    @Override
    protected void postTransactionBody() throws Exception {
        queueJobs(rollback ? COMPONENT_ROLLBACK : HostComponentUpdateJobScheduler.COMPONENT_UPDATE, false);
        super.postTransactionBody();
    }
}
