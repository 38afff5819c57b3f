package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.ManagerNode;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Stores a manager node's properties (MANAGE_NODES, primary tenant only). A new host name takes
 * effect when the node restarts: the node is marked as needing a restart, and isRestartRequired
 * tells the caller.
 */
public class ManagerNodeSaveCommand extends Command {

    private final ManagerNode managerNode;
    private boolean restartRequired;

    public ManagerNodeSaveCommand(ManagerNode managerNode, ILimitedContext context) {
        super(context);
        this.managerNode = managerNode;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!context.isT0() || !can(Rights.Right.MANAGE_NODES)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void executeBody() throws Exception {
        restartRequired = !managerNode.isNew() && managerNode.getPropertiesModified().contains(ManagerNode.MANAGERHOSTNAME.getName());
        if (restartRequired) {
            managerNode.setRequiresRestart(Boolean.TRUE);
        }
        try (T0Transaction transaction = context.beginT0Transaction()) {
            managerNode.save(transaction);
            transaction.commit();
        }
    }

    /** Whether the save needs the node to restart (its host name changed). */
    public boolean isRestartRequired() {
        return restartRequired;
    }
}
