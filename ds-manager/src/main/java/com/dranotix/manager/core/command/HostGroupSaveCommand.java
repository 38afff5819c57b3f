package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.HostGroup;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Stores a host group: a new group needs HOST_GROUP_ADD_AND_REMOVE on its parent, a changed one on
 * itself and, when it moves, on its new parent.
 */
public class HostGroupSaveCommand extends ObjectSaveCommand<HostGroup> {

    public HostGroupSaveCommand(HostGroup hostGroup, ILimitedContext context) {
        super(hostGroup, Rights.QualifiedRight.HOST_GROUP_ADD_AND_REMOVE, Rights.QualifiedRight.HOST_GROUP_ADD_AND_REMOVE, context);
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!canWithHostGroup(Rights.QualifiedRight.HOST_GROUP_ADD_AND_REMOVE, object.getParentHostGroupID())) {
            throw new AuthorizationException();
        }
        if (!object.isNew() && !canWithHostGroup(Rights.QualifiedRight.HOST_GROUP_ADD_AND_REMOVE, object.getHostGroupID())) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void validate(TNTransaction transaction) throws Exception {
        object.validate(transaction);
    }
}
