/*
 * Validates a tenant database server and saves it in its own primary tenant transaction. It then
 * writes a created or updated system event and finally wakes the given job scheduler, if there is
 * one. Both the event and the wake-up follow the commit, so a failed validation or save produces
 * neither.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.TenantDatabaseServer;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Stores a database server that tenant databases may be put on
 * (CREATE_AND_EDIT_TENANT_DATABASE_SERVERS, primary tenant only). A job scheduler to wake may be
 * given, such as the tenant initialization, which can then use the server.
 */
public class TenantsDatabaseServerSaveCommand extends Command {

    private final TenantDatabaseServer server;
    private final JobScheduler.Type schedulerToPoke;

    public TenantsDatabaseServerSaveCommand(TenantDatabaseServer server, ILimitedContext context) {
        this(server, null, context);
    }

    public TenantsDatabaseServerSaveCommand(TenantDatabaseServer server, JobScheduler.Type schedulerToPoke, ILimitedContext context) {
        super(context);
        this.server = server;
        this.schedulerToPoke = schedulerToPoke;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!context.isT0() || !can(Rights.Right.CREATE_AND_EDIT_TENANT_DATABASE_SERVERS)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void executeBody() throws Exception {
        server.validate(context);
        // Read before saving, so the event tells whether the server was stored for the first time.
        boolean created = server.isNew();
        try (T0Transaction transaction = context.beginT0Transaction()) {
            server.save(transaction);
            transaction.commit();
        }
        SystemEventPeer.saveEvent(created ? SystemEvent.Type.TENANT_DATABASE_SERVER_CREATED : SystemEvent.Type.TENANT_DATABASE_SERVER_UPDATED,
                TenantDatabaseServer.class, server.getTenantDatabaseServerID(), server.getName(), null, context);
        if (schedulerToPoke != null) {
            // Comes last, so the server is already committed when the scheduler is woken.
            pokeScheduler(schedulerToPoke);
        }
    }

    /**
     * The same object that was passed in, holding its stored ID after execution.
     */
    public TenantDatabaseServer getSaved() {
        return server;
    }
}
