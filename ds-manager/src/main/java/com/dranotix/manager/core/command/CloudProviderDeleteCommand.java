package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.AmazonAccountPeer;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.cloud.CloudPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Removes a cloud account (MANAGE_CLOUD): the group of the account, all groups below it, the
 * computers in them, and the account's record (a cloud provider or an Amazon account).
 */
public class CloudProviderDeleteCommand extends TransactionalCommand {

    private final Integer hostGroupID;
    private Integer cloudID;

    public CloudProviderDeleteCommand(Integer hostGroupID, ILimitedContext context) {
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
        cloudID = group.getCloudID();
        Integer amazonAccountID = group.getAmazonAccountID();
        // the account's record goes first: the group's delete cascades to a cloud's row
        if (amazonAccountID != null) {
            AmazonAccountPeer.retrieveByPK(amazonAccountID, transaction).delete(transaction);
        } else if (cloudID != null && cloudID.intValue() != 0) {
            CloudPeer.retrieveByPK(cloudID, transaction).delete(transaction);
        }
        deleteGroupTree(hostGroupID, transaction);
    }

    /**
     * The account's cloud thread stops (RESTART_CLOUD_THREAD starts none for an account gone).
     */
    @Override
    protected void postTransactionBody() throws Exception {
        if (cloudID != null && cloudID.intValue() != 0) {
            ManagerMessages.createManagerMessage(ManagerMessages.Type.RESTART_CLOUD_THREAD, null, String.valueOf(cloudID), context);
        }
    }

    /**
     * Deletes the group, the groups below it and the computers in all of them (whatever refers to
     * the computers), the lowest groups first.
     */
    static void deleteGroupTree(Integer hostGroupID, TNSession session) throws SQLException {
        Integer[] groupIDs = HostGroupPeer.getIDsForGroupAndSubGroupsOf(hostGroupID, session);
        List<Integer> hostIDs = new ArrayList<Integer>();
        Criteria hosts = new Criteria(new Where("hosts", "HostGroupID", Where.IN, Types.INTEGER, groupIDs));
        hosts.addPropertyToPopulate("HostID");
        for (com.dranotix.manager.core.db.Host host : HostPeer.doSelectWithHiddenNoExtensions(hosts, session)) {
            hostIDs.add(host.getHostID());
        }
        HostPeer.doDeleteWithoutConstraints(hostIDs, session);
        for (int i = groupIDs.length - 1; i >= 0; i--) {
            HostGroup group = HostGroupPeer.retrieveByPK(groupIDs[i], session);
            group.auditDeleted(session);
            HostGroupPeer.doDelete(new Where(HostGroup.HOSTGROUPID, groupIDs[i]), session);
        }
    }
}
