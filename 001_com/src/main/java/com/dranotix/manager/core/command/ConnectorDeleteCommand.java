package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.AmazonAccountPeer;
import com.dranotix.manager.core.db.cloud.CloudPeer;
import com.pelsavio.manager.core.cloud.api.impl.CloudProvider;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Removes a cloud connector (MANAGE_CLOUD): its group and the groups below it, the computers in
 * them, and the connector's record: an Amazon account, or the cloud account of the other
 * providers.
 */
public class ConnectorDeleteCommand extends TransactionalCommand {

    private final Integer connectorID;
    private final Integer hostGroupID;
    private final Integer providerType;

    public ConnectorDeleteCommand(Integer connectorID, Integer hostGroupID, Integer providerType, ILimitedContext context) {
        super(context);
        this.connectorID = connectorID;
        this.hostGroupID = hostGroupID;
        this.providerType = providerType;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.MANAGE_CLOUD)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void transactionBody(TNTransaction transaction) throws Exception {
        CloudProviderDeleteCommand.deleteGroupTree(hostGroupID, transaction);
        if (CloudProvider.AMAZON.getProviderCode().equals(providerType)) {
            AmazonAccountPeer.retrieveByPK(connectorID, transaction).delete(transaction);
        } else {
            CloudPeer.retrieveByPK(connectorID, transaction).delete(transaction);
        }
    }
}
