/*
 * Deletes the Amazon account that a host group stands for, inside one transaction, once the
 * context holds MANAGE_CLOUD. transactionBody loads the group by hostGroupID and reads its Amazon
 * account ID. It then reuses CloudProviderDeleteCommand.deleteGroupTree to drop the group, its
 * subgroups and their computers. After that it removes the account's region rows and, last, the
 * account record itself.
 */
package com.dranotix.manager.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.AmazonAccountPeer;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.pelsavio.manager.core.cloud.amazon.db.AmazonRegionPeer;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Removes an Amazon account (MANAGE_CLOUD): its group and the groups below it, the computers in
 * them, and the account record.
 */
public class AmazonAccountDeleteCommand extends TransactionalCommand {

    private final Integer hostGroupID;

    public AmazonAccountDeleteCommand(Integer hostGroupID, ILimitedContext context) {
        super(context);
        this.hostGroupID = hostGroupID;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.MANAGE_CLOUD)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void transactionBody(TNTransaction transaction) throws Exception {
        HostGroup group = HostGroupPeer.retrieveByPK(hostGroupID, transaction);
        Integer amazonAccountID = group.getAmazonAccountID();
        // A null account ID means the group does not belong to an Amazon account. The throw comes
        // before any delete, so nothing has been removed yet when the command is refused.
        if (amazonAccountID == null) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.amazon.notAnAccount"));
        }
        CloudProviderDeleteCommand.deleteGroupTree(hostGroupID, transaction);
        AmazonRegionPeer.doDeleteForAccount(amazonAccountID, transaction);
        AmazonAccountPeer.retrieveByPK(amazonAccountID, transaction).delete(transaction);
    }
}
