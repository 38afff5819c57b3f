/*
 * Proxy form of ObjectSaveCommand. Inside its transaction the proxy validates itself and is saved
 * and audited; if it already existed, HostPeer then marks the hosts using it as needing an update.
 * After the transaction the HOST job scheduler is poked.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Stores a proxy (PROXY_CREATE for a new one, PROXY_UPDATE otherwise); the computers that use a changed
 * proxy are updated.
 */
public class ProxySaveCommand extends ObjectSaveCommand<Proxy> {

    public ProxySaveCommand(Proxy proxy, ILimitedContext context) {
        super(proxy, Rights.Right.PROXY_CREATE, Rights.Right.PROXY_UPDATE, context);
    }

    @Override
    protected void validate(TNTransaction transaction) throws Exception {
        object.validate();
    }

    @Override
    protected void postSave(boolean created, TNTransaction transaction) throws Exception {
        // created comes from ObjectSaveCommand's isNew check taken before the save, so a first
        // save never marks hosts.
        if (!created) {
            HostPeer.requireUpdateOnAllHostsUsingProxy(object.getProxyID(), transaction);
        }
    }

    @Override
    protected void postTransactionBody() throws Exception {
        pokeScheduler(JobScheduler.Type.HOST);
    }
}
