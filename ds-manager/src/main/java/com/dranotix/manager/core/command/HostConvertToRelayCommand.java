/*
 * Turns one computer into a relay: inside the transaction the passed host must allow the
 * conversion, then the copy selected from the database gets the relay agent type and the update
 * flag and is saved and audited, and after the commit an update job is queued.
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
 * Makes the computer a relay (HOST_UPDATE on it): its agent takes the relay role with its next
 * configuration update, which is queued.
 */
public class HostConvertToRelayCommand extends HostActionCommand {

    private final Host host;

    public HostConvertToRelayCommand(Host host, ILimitedContext context) {
        // A null host fails here with a NullPointerException, because getHostID is evaluated
        // before the base constructor runs.
        super(host.getHostID(), context);
        this.host = host;
    }

    @Override
    protected void transactionBody(TNTransaction transaction) throws Exception {
        // This check uses the caller's object, not the row selected from the database; if it
        // fails, the command stops before anything is written.
        if (!host.canConvertToRelay(context)) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.unableToEnableRelay"));
        }
        super.transactionBody(transaction);
    }

    @Override
    protected void hostAction(Host selected, TNTransaction transaction) throws Exception {
        selected.setAgentType(Host.AGENTTYPE_RELAY);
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
