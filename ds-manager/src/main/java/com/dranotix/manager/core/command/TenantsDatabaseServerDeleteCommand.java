/*
 * Deletes tenant database servers in one primary tenant transaction and writes a system event for
 * each only after that transaction commits. The servers are checked and deleted one by one, so a
 * server in use aborts the whole batch. Example: with IDs 3 and 5 and a tenant on server 5, the
 * delete of server 3 is never committed and no event is written.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.Tenant;
import com.dranotix.manager.core.db.TenantDatabaseServer;
import com.dranotix.manager.core.db.TenantDatabaseServerPeer;
import com.dranotix.manager.core.db.TenantPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.MTException;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes database servers of tenant databases (DELETE_TENANT_DATABASE_SERVERS, primary tenant
 * only). A server that tenants' databases are on stays (MTException); nothing is deleted then.
 */
public class TenantsDatabaseServerDeleteCommand extends Command {

    private final Integer[] serverIDs;

    public TenantsDatabaseServerDeleteCommand(Integer[] serverIDs, ILimitedContext context) {
        super(context);
        this.serverIDs = serverIDs;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!context.isT0() || !can(Rights.Right.DELETE_TENANT_DATABASE_SERVERS)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void executeBody() throws Exception {
        List<TenantDatabaseServer> deleted = new ArrayList<TenantDatabaseServer>();
        try (T0Transaction transaction = context.beginT0Transaction()) {
            for (Integer serverID : serverIDs) {
                // Any tenant whose DATABASESERVERID matches blocks the delete; the count runs in
                // the same transaction as the deletes.
                if (TenantPeer.doCount(new Criteria(new Where(Tenant.DATABASESERVERID, serverID)), transaction) > 0) {
                    throw new MTException("Tenant database server " + serverID + " is in use");
                }
                TenantDatabaseServer server = TenantDatabaseServerPeer.retrieveByPK(serverID, transaction);
                server.delete(transaction);
                deleted.add(server);
            }
            transaction.commit();
        }
        // Events are written outside the transaction, so they exist only for deletions that were
        // committed.
        for (TenantDatabaseServer server : deleted) {
            SystemEventPeer.saveEvent(SystemEvent.Type.TENANT_DATABASE_SERVER_DELETED, TenantDatabaseServer.class,
                    server.getTenantDatabaseServerID(), server.getName(), null, context);
        }
    }
}
