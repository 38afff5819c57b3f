/*
 * Passes IP_LIST_CREATE and IP_LIST_UPDATE to ObjectSaveCommand as its create and update rights.
 * The list is validated without the transaction. A changed list flags the computers that use it
 * for an update, and the HOST scheduler is woken afterwards.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Stores an IP list (IP_LIST_CREATE for a new one, IP_LIST_UPDATE otherwise); the computers that use a
 * changed list are updated.
 */
public class IPListSaveCommand extends ObjectSaveCommand<IPList> {

    public IPListSaveCommand(IPList iPList, ILimitedContext context) {
        super(iPList, Rights.Right.IP_LIST_CREATE, Rights.Right.IP_LIST_UPDATE, context);
    }

    @Override
    protected void validate(TNTransaction transaction) throws Exception {
        object.validate();
    }

    @Override
    protected void postSave(boolean created, TNTransaction transaction) throws Exception {
        // A just-created list has no users to flag, so only an update touches computers.
        if (!created) {
            HostPeer.requireUpdateOnAllHostsUsingIPList(object.getIPListID(), transaction);
        }
    }

    @Override
    protected void postTransactionBody() throws Exception {
        // The scheduler is poked after a create as well, even though no computer was flagged then.
        pokeScheduler(JobScheduler.Type.HOST);
    }
}
