/*
 * Deletes hosts by ID through the generic delete command, filling in its hooks: each ID is checked
 * for HOST_DELETE, loaded by primary key, refused with a validation error when its canDelete check
 * fails for this context, and after the delete its queued host-update jobs are dropped.
 */
package com.dranotix.manager.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.scheduler.ManagerJobs;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.List;

/**
 * Deletes computers (HOST_DELETE on each). A computer that a synchronization (directory, vCenter,
 * cloud account) keeps may only go once the synchronization removed it. Its queued host jobs are
 * dropped.
 */
public class HostDeleteCommand extends DeleteCommand<Integer> {

    public HostDeleteCommand(Integer id, ILimitedContext context) {
        super(id, context);
    }

    public HostDeleteCommand(List<Integer> ids, ILimitedContext context) {
        super(ids, context);
    }

    @Override
    protected void authorize() throws AuthorizationException {
        // Every ID in the list needs HOST_DELETE, and a single missing right fails the whole call.
        for (Integer hostID : deleteIDs) {
            if (!canWithHost(Rights.QualifiedRight.HOST_DELETE, hostID)) {
                throw new AuthorizationException();
            }
        }
    }

    @Override
    protected TNPersistentObject getDeleteObject(Integer id, TNTransaction transaction) throws SQLException {
        return HostPeer.retrieveByPK(id, transaction);
    }

    @Override
    protected void preDeleteValidation(TNPersistentObject deleteObject, TNTransaction transaction) throws ValidationException, SQLException {
        // The cast holds because getDeleteObject only returns Host rows; canDelete makes its
        // decision for this context.
        if (!((Host) deleteObject).canDelete(context)) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.cannotDeleteSynchronizedHost"));
        }
    }

    @Override
    protected void postDeleteAction(TNPersistentObject deleteObject, TNTransaction transaction) throws SQLException {
        // Only jobs of the host-update type for the deleted host are removed.
        ManagerJobs.deleteQueuedManagerJobs(ManagerJobs.Type.HOST_UPDATE, ((Host) deleteObject).getHostID(), context);
    }
}
