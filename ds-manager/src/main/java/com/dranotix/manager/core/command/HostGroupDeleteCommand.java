/*
 * Checks HOST_GROUP_ADD_AND_REMOVE on every requested ID. getDeleteObject loads each group by
 * primary key inside the delete transaction. preDeleteValidation then turns away a synchronized
 * group before it looks at the group's members. The removal itself and the transaction come from
 * DeleteCommand.
 */
package com.dranotix.manager.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.List;

/**
 * Deletes host groups (HOST_GROUP_ADD_AND_REMOVE on each). Only an empty group goes (no computers,
 * no sub-groups), and not the groups a synchronization keeps (directories, vCenters, cloud
 * accounts), which go with their own commands.
 */
public class HostGroupDeleteCommand extends DeleteCommand<Integer> {

    public HostGroupDeleteCommand(Integer id, ILimitedContext context) {
        super(id, context);
    }

    public HostGroupDeleteCommand(List<Integer> ids, ILimitedContext context) {
        super(ids, context);
    }

    @Override
    protected void authorize() throws AuthorizationException {
        // One ID without the right throws AuthorizationException for the whole list: with IDs [4,
        // 7] and the right only on 4, the check fails rather than passing for 4 alone.
        for (Integer hostGroupID : deleteIDs) {
            if (!canWithHostGroup(Rights.QualifiedRight.HOST_GROUP_ADD_AND_REMOVE, hostGroupID)) {
                throw new AuthorizationException();
            }
        }
    }

    @Override
    protected TNPersistentObject getDeleteObject(Integer id, TNTransaction transaction) throws SQLException {
        return HostGroupPeer.retrieveByPK(id, transaction);
    }

    @Override
    protected void preDeleteValidation(TNPersistentObject deleteObject, TNTransaction transaction) throws ValidationException, SQLException {
        // The cast holds because getDeleteObject here only returns HostGroupPeer results.
        HostGroup hostGroup = (HostGroup) deleteObject;
        // The synchronized-group test runs before the emptiness test, so such a group gets
        // error.cannotRemoveSynchronizedGroup even when it also has members.
        if (hostGroup.isDirectoryNode() || hostGroup.isVirtualNode() || hostGroup.isCloudNode()) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.cannotRemoveSynchronizedGroup"));
        }
        Where inGroup = new Where("HostGroupID", hostGroup.getHostGroupID());
        // doCountWithHidden counts hidden computers too, so a group whose only members are hidden
        // is still not empty. Child groups are counted by their PARENTHOSTGROUPID, which finds
        // direct children only; one match of either kind is enough to refuse.
        if (HostPeer.doCountWithHidden(new Criteria(inGroup), transaction) > 0
                || HostGroupPeer.doCount(new Criteria(new Where(HostGroup.PARENTHOSTGROUPID, hostGroup.getHostGroupID())), transaction) > 0) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.hostGroupNotEmpty"));
        }
    }
}
