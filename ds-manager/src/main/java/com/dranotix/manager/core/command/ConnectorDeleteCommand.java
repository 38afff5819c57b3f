package com.dranotix.manager.core.command;

import com.pelsavio.ds.connector.common.ConnectorManager;
import com.pelsavio.ds.connector.common.ConnectorProviderType;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Removes a cloud connector (MANAGE_CLOUD) through the connector framework
 * (ConnectorManager.deleteConnector): its group and the groups below it, the computers in them,
 * and the connector's records. The connector's group (hostGroupID) goes with it.
 */
public class ConnectorDeleteCommand extends Command {

    private final Integer connectorID;
    private final Integer providerType;

    public ConnectorDeleteCommand(Integer connectorID, Integer hostGroupID, Integer providerType, ILimitedContext context) {
        super(context);
        this.connectorID = connectorID;
        this.providerType = providerType;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.MANAGE_CLOUD)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void executeBody() throws Exception {
        ConnectorManager.deleteConnector(ConnectorProviderType.getType(providerType), connectorID, context);
    }
}
