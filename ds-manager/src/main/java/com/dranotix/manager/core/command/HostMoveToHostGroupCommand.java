package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Host;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.Arrays;

/**
 * Moves computers into a host group (HOST_UPDATE on each computer and on the target group; null is
 * the top of the tree). Computers whose group a synchronization decides stay where they are.
 */
public class HostMoveToHostGroupCommand extends HostActionCommand {

    private final Integer hostGroupID;

    public HostMoveToHostGroupCommand(Integer[] hostIDs, Integer hostGroupID, ILimitedContext context) {
        super(Arrays.asList(hostIDs), context);
        this.hostGroupID = hostGroupID;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        super.authorize();
        if (!canWithHostGroup(Rights.QualifiedRight.HOST_UPDATE, hostGroupID)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected boolean appliesTo(Host host) {
        return host.canMoveToGroup();
    }

    @Override
    protected void hostAction(Host host, TNTransaction transaction) throws Exception {
        host.setHostGroupID(hostGroupID);
        host.save(transaction);
        host.auditMoved(transaction);
    }
}
