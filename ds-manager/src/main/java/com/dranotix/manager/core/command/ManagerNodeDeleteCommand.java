/*
 * Deletes one manager node row by ID in a primary-tenant transaction, after two checks that each
 * raise ValidationException with a resource key. The ID must differ from ManagerGlobals' own node
 * ID, and the stored node must report itself offline.
 */
package com.dranotix.manager.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Removes a decommissioned manager node (MANAGE_NODES, primary tenant only). The node this
 * program runs as, and a node that is still running, cannot be removed.
 */
public class ManagerNodeDeleteCommand extends Command {

    private final Integer managerNodeID;

    public ManagerNodeDeleteCommand(Integer managerNodeID, ILimitedContext context) {
        super(context);
        this.managerNodeID = managerNodeID;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!context.isT0() || !can(Rights.Right.MANAGE_NODES)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void executeBody() throws Exception {
        // This check runs before any transaction is opened, so asking to remove the running node
        // costs no database work.
        if (managerNodeID.equals(ManagerGlobals.getManagerNodeID())) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.cannotDecommissionThisNode"));
        }
        try (T0Transaction transaction = context.beginT0Transaction()) {
            ManagerNode node = ManagerNodePeer.retrieveByPK(managerNodeID, transaction);
            // The offline state is read in the same transaction as the delete that acts on it.
            if (!node.isOffline()) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.cannotDecommissionOnlineNode"));
            }
            node.delete(transaction);
            // The commit is reached only when both checks passed; an exception leaves the block
            // before it.
            transaction.commit();
        }
    }
}
