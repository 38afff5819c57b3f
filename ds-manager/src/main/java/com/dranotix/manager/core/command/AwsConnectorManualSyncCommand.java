/*
 * Starts an immediate synchronization of one Amazon account, given by its ID, once the context
 * holds MANAGE_CLOUD. The class extends Command rather than a transactional base. So executeBody
 * opens no transaction here and passes the account ID and the context straight to
 * AmazonUtilities.synchronizeAmazonAccount.
 */
package com.dranotix.manager.core.command;

import com.pelsavio.manager.core.cloud.amazon.AmazonUtilities;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Synchronizes an Amazon account now (MANAGE_CLOUD): its regions, networks and instances.
 */
public class AwsConnectorManualSyncCommand extends Command {

    private final Integer amazonAccountID;

    public AwsConnectorManualSyncCommand(ILimitedContext context, Integer amazonAccountID) {
        super(context);
        this.amazonAccountID = amazonAccountID;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.MANAGE_CLOUD)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void executeBody() throws Exception {
        AmazonUtilities.synchronizeAmazonAccount(amazonAccountID, context);
    }
}
