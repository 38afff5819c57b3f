/*
 * Runs a session function against the database that stores a given event type for the caller's
 * tenant, and can first replay it against a DBWriter database as a shadow run. Both entry points
 * resolve an event context through the PersistenceProvider, using the "dbwriter." or "events."
 * prefix chosen by a per-tenant feature flag. When the resolved context is not an events-database
 * context, the function simply runs on the caller's DSM session. The shadow run happens before the
 * main run and its errors are only logged, so a function can execute twice.
 */
package com.pelsavio.ds.events.db;

import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.ITNConnection;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.ITNTransaction;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.IDsmPersistenceProvider;
import com.pelsavio.ds.events.api.ITenantAPI;
import com.pelsavio.ds.events.db.context.EventDBContextFactory;
import com.pelsavio.ds.events.utilities.DsEventsFeatureFlags;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.ds.utils.featureflags.IFeatureFlagClient;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiDBExecutor {

    private static Logger log = LoggerFactory.getLogger(MultiDBExecutor.class);

    protected PersistenceProvider persistenceProvider;

    private final IFeatureFlagClient ffClient;

    public MultiDBExecutor(final IDsmPersistenceProvider dsmProvider, final ITenantAPI tenantAPI) {
        // The provider gets no context provider; this class only uses its IContext-based lookup.
        persistenceProvider = new PersistenceProvider(tenantAPI, null, dsmProvider);
        ffClient = FeatureFlagClient.instance();
    }

    public MultiDBExecutor(PersistenceProvider persistenceProvider, IFeatureFlagClient ffClient) {
        this.persistenceProvider = persistenceProvider;
        this.ffClient = ffClient;
    }

    @FunctionalInterface
    protected interface SessionFunction<T> {
        /**
         * Connections and transactions are passed in as sessions, so one function body works on
         * the DSM session, an events connection or an events transaction.
         */
        T apply(ITNSession s) throws SQLException;
    }

    protected <T> T applyFunction(SessionFunction<T> fct, EventType type, ITNSession dsmSession) throws SQLException {
        // Also runs the function on the DBWriter database when enabled; its result is ignored
        executeQueryOnDbwriterDb(fct, type, dsmSession, false);

        IContext ctx = getContextForEventType(dsmSession, type);
        if (!EventDBContextFactory.isEventsDBContext(ctx) && !EventDBContextFactory.isLazyEventsDBContext(ctx)) {
            return fct.apply(dsmSession);
        }
        // The connection is closed when the function returns or throws; no commit is made on this
        // path.
        try (ITNConnection eventDbConnection = ctx.beginConnection()) {
            return fct.apply(eventDbConnection);
        }
    }

    protected <T> T applyFunctionWithTransaction(SessionFunction<T> fct, EventType type, ITNSession dsmSession) throws SQLException {
        // Also runs the function on the DBWriter database when enabled; its result is ignored
        executeQueryOnDbwriterDb(fct, type, dsmSession, true);

        IContext ctx = getContextForEventType(dsmSession, type);
        if (!EventDBContextFactory.isEventsDBContext(ctx) && !EventDBContextFactory.isLazyEventsDBContext(ctx)) {
            // On the DSM path no transaction is opened here; the function runs in whatever state
            // the caller's session is in.
            return fct.apply(dsmSession);
        }
        try (ITNTransaction eventDbTransaction = ctx.beginTransaction()) {
            T result = fct.apply(eventDbTransaction);
            // The commit is reached only if the function returns normally; if it throws,
            // try-with-resources closes the transaction without a commit here.
            ctx.commit(eventDbTransaction);
            return result;
        }
    }

    private <T> void executeQueryOnDbwriterDb(SessionFunction<T> fct, EventType type, ITNSession dsmSession, boolean transaction) {
        try {
            // The flag defaults to false, so without a flag value no shadow run happens.
            if (!ffClient.boolVariation(DsEventsFeatureFlags.FAKE_DBWRITER_READ.getKey(), dsmSession.getTenantInfo().getID(), false)) {
                return;
            }
            IContext dbwriterCtx = getContextForDbwriter(dsmSession, type);

            // Return early, if the tenant is not in dbwriter
            if (dbwriterCtx == null) {
                return;
            }

            // Just execute the query, silence all exceptions. Don't return anything.
            if (transaction) {
                try (ITNTransaction eventDbTransaction = dbwriterCtx.beginTransaction()) {
                    fct.apply(eventDbTransaction);
                    dbwriterCtx.commit(eventDbTransaction);
                }
            } else {
                try (ITNConnection connection = dbwriterCtx.beginConnection()) {
                    fct.apply(connection);
                }
            }
        } catch (Exception e) {
            log.error("Failed to execute query on DBWriter database", e);
        }

    }
    void setPersistenceProvider(PersistenceProvider pp) {
        this.persistenceProvider = pp;
    }

    private IContext getContextForDbwriter(ITNSession dsmSession, EventType type) throws SQLException {
        IContext ctx = persistenceProvider.getEventContext(dsmSession.getContext(), type.toString(), "dbwriter.");
        // An events or lazy events context means the tenant has DBWriter storage for this type;
        // anything else counts as no DBWriter database.
        if (!EventDBContextFactory.isEventsDBContext(ctx) && !EventDBContextFactory.isLazyEventsDBContext(ctx)) {
            return null;
        }
        return ctx;
    }

    private IContext getContextForEventType(ITNSession dsmSession, EventType type) throws SQLException {
        String prefix = getDatabasePrefixForTenant(dsmSession.getTenantInfo().getID());
        IContext ctx = persistenceProvider.getEventContext(dsmSession.getContext(), type.toString(), prefix);

        // Example: with READ_FROM_DBWRITER_DB on, the prefix is "dbwriter."; if that lookup yields
        // the tenant's own DSM context, the lookup is repeated with "events.", which may itself
        // still yield the DSM context.
        if (!EventDBContextFactory.isEventsDBContext(ctx) && !EventDBContextFactory.isLazyEventsDBContext(ctx)
                && "dbwriter.".equals(prefix)) {
            // No DBWriter events context for this event type, fall back to the events. prefix
            ctx = persistenceProvider.getEventContext(dsmSession.getContext(), type.toString(), "events.");
        }
        return ctx;
    }

    public String getDatabasePrefixForTenant(Integer tenantId) {
        String prefix = "events.";
        if (ffClient.boolVariation(DsEventsFeatureFlags.READ_FROM_DBWRITER_DB.getKey(), tenantId, false)) {
            prefix = "dbwriter.";
        }
        return prefix;
    }
}
