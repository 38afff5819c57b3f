/*
 * Refuses with error.unableToDisableRelay unless the computer given to the constructor can revert
 * its relay role. Otherwise HostActionCommand runs hostAction, which makes the agent a plain agent
 * again, flags it as needing an update and audits the change. Once the transaction body is done,
 * an UPDATE job is queued so the new role reaches the agent.
 */
package com.dranotix.manager.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

/**
 * Ends the relay role of the computer (HOST_UPDATE on it): its agent is a plain agent again after
 * its next configuration update, which is queued.
 */
public class HostRevertRelayCommand extends HostActionCommand {

    /**
     * The Host from the caller, kept so the relay check can run on it before the base transaction
     * body.
     */
    private final Host host;

    public HostRevertRelayCommand(Host host, ILimitedContext context) {
        super(host.getHostID(), context);
        this.host = host;
    }

    @Override
    protected void transactionBody(TNTransaction transaction) throws Exception {
        // Checked before super.transactionBody, so a refused revert throws before hostAction
        // changes anything.
        if (!host.canRevertRelay()) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.unableToDisableRelay"));
        }
        super.transactionBody(transaction);
    }

    @Override
    protected void hostAction(Host selected, TNTransaction transaction) throws Exception {
        selected.setAgentType(Host.AGENTTYPE_AGENT);
        // The flag is stored in the same save as the new agent type.
        selected.setRequiresUpdate(true);
        selected.save(transaction);
        selected.auditUpdated(transaction);
    }

    @Override
    protected void postTransactionBody() throws Exception {
        queueJobs(HostUpdaterJob.Action.UPDATE, false);
        super.postTransactionBody();
    }
}
