package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Stores a computer: a new one needs HOST_CREATE on its host group, a changed one HOST_UPDATE on
 * itself. A computer with an activated agent gets its configuration again. A caller may add work
 * inside the save transaction (save hook) and after it (post-save hook).
 */
public class HostSaveCommand extends ObjectSaveCommand<Host> {

    /** Work of the caller inside the save transaction, after the computer is stored. */
    public interface HostSaveHook {
        void saveHostHook(Host host, HostSaveHook saveHookObject, TNTransaction transaction) throws Exception;
    }

    /** Work of the caller after the save transaction committed. */
    public interface HostPostSaveHook {
        void postSaveHostHook(Host host, HostPostSaveHook saveHookObject, Context context) throws Exception;
    }

    private HostSaveHook saveHook;
    private HostPostSaveHook postSaveHook;

    public HostSaveCommand(Host host, ILimitedContext context) {
        super(host, Rights.QualifiedRight.HOST_CREATE, Rights.QualifiedRight.HOST_UPDATE, context);
    }

    public void setSaveHook(HostSaveHook saveHook) {
        this.saveHook = saveHook;
    }

    public void setPostSaveHook(HostPostSaveHook postSaveHook) {
        this.postSaveHook = postSaveHook;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        boolean allowed = object.isNew()
            ? canWithHostGroup(Rights.QualifiedRight.HOST_CREATE, object.getHostGroupID())
            : canWithHost(Rights.QualifiedRight.HOST_UPDATE, object.getHostID());
        if (!allowed) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void validate(TNTransaction transaction) throws Exception {
        object.validate(transaction);
    }

    @Override
    protected void postSave(boolean created, TNTransaction transaction) throws Exception {
        if (saveHook != null) {
            saveHook.saveHostHook(object, saveHook, transaction);
        }
        object.setRequiresUpdateIfPossible(transaction);
    }

    @Override
    protected void postTransactionBody() throws Exception {
        pokeScheduler(JobScheduler.Type.HOST);
        if (postSaveHook != null) {
            postSaveHook.postSaveHostHook(object, postSaveHook, (Context) context);
        }
    }
}
