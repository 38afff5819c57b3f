package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.HostGroup;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Creates a host group under a parent group (null: at the top), which needs
 * HOST_GROUP_ADD_AND_REMOVE on the parent. An external group is one that an outside system keeps,
 * known there by its external ID.
 */
public class HostGroupCreateCommand extends TransactionalCommand {

    private final HostGroup hostGroup = new HostGroup();
    private final Integer parentGroupID;

    public HostGroupCreateCommand(String name, String description, Integer parentGroupID, boolean external, String externalID,
            ILimitedContext context) {
        super(context);
        this.parentGroupID = parentGroupID;
        hostGroup.setName(name == null ? "" : name.trim());
        hostGroup.setDescription(description == null ? "" : description);
        hostGroup.setParentHostGroupID(parentGroupID);
        hostGroup.setExternal(external);
        hostGroup.setExternalID(externalID == null ? "" : externalID);
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!canWithHostGroup(Rights.QualifiedRight.HOST_GROUP_ADD_AND_REMOVE, parentGroupID)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void transactionBody(TNTransaction transaction) throws Exception {
        hostGroup.validate(transaction);
        hostGroup.save(transaction);
        hostGroup.auditCreated(transaction);
    }
}
