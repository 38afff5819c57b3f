/*
 * Deletes one tenant from a primary tenant context. Inside one T0 transaction, the tenant is
 * marked for deletion and audited, then each registered deletion callback is called with the
 * tenant and that transaction. Callbacks live in a static registry grouped by namespace and are
 * shared by every instance. After the commit, tenants are reloaded and rebalanced.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Tenant;
import com.dranotix.manager.core.db.TenantPeer;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.mt.TenantNotFoundException;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;

/**
 * Deletes a tenant (DELETE_TENANTS, primary tenant only): it is marked for deletion (the
 * maintenance job removes its database) and the tenant deletion callbacks are told, in one
 * transaction.
 */
public class TenantDeleteCommand extends Command {

    /** What the tenant deletion callbacks get. */
    public static class TenantDeleteCallbackData {
        private final Tenant tenant;
        private final T0Session session;

        public TenantDeleteCallbackData(Tenant tenant, T0Session session) {
            this.tenant = tenant;
            this.session = session;
        }

        public Tenant getTenant() {
            return tenant;
        }

        public T0Session getSession() {
            return session;
        }
    }

    /**
     * Static, so callbacks registered once apply to every deletion until they are deregistered.
     */
    private static final ThingsByNamespace<IVoidCallback<TenantDeleteCallbackData, SQLException>> deletionCallbacks =
        new ThingsByNamespace<IVoidCallback<TenantDeleteCallbackData, SQLException>>();

    /**
     * Adds the callback under its namespace.
     */
    public static void registerTenantDeletionCallback(Namespace namespace, IVoidCallback<TenantDeleteCallbackData, SQLException> callback) {
        deletionCallbacks.addTo(namespace, callback);
    }

    /**
     * Removes every callback registered under that namespace.
     */
    public static void deregisterAllTenantDeletionCallbacks(Namespace namespace) {
        deletionCallbacks.removeAllFrom(namespace);
    }

    private final Integer tenantID;

    public TenantDeleteCommand(Integer tenantID, ILimitedContext context) {
        super(context);
        this.tenantID = tenantID;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        // Only a primary tenant context may delete tenants, whatever rights it holds.
        if (!context.isT0() || !can(Rights.Right.DELETE_TENANTS)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void executeBody() throws Exception {
        // Without user info, the deletion reason reads "Deleted by " followed by an empty name.
        String username = context.getUserInfo() == null ? "" : context.getUserInfo().getUsername();
        try (T0Transaction transaction = context.beginT0Transaction()) {
            Tenant tenant;
            try {
                tenant = TenantPeer.retrieveByPK(tenantID, transaction);
            } catch (ObjectNotFoundSQLException e) {
                tenant = null;
            }
            if (tenant == null) {
                // A missing tenant ends as TenantNotFoundException, whether the lookup threw or
                // returned null.
                throw new TenantNotFoundException("No tenant " + tenantID);
            }
            tenant.markForDeletion(transaction, "Deleted by " + username);
            tenant.auditDeleted(transaction);
            // Callbacks work in the same transaction, so their changes commit with the mark; a
            // SQLException from one means commit is never reached.
            TenantDeleteCallbackData data = new TenantDeleteCallbackData(tenant, transaction);
            for (IVoidCallback<TenantDeleteCallbackData, SQLException> callback : deletionCallbacks.getAll()) {
                callback.performVoidCallback(data);
            }
            transaction.commit();
        }
        // Runs only after a successful commit and outside the transaction.
        Tenants.reloadAndRebalanceIfNeeded(true);
    }
}
