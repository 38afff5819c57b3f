package com.dranotix.manager.core.command;

import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Base of the core's commands: execute() first runs authorize(), which throws
 * AuthorizationException when the context lacks the right, then the command's body.
 */
public abstract class Command implements ICommand {

    protected final ILimitedContext context;

    protected Command(ILimitedContext context) {
        this.context = context;
    }

    public ILimitedContext getContext() {
        return context;
    }

    /**
     * Authorizes, then runs the body. Nothing is done when authorize() throws.
     */
    @Override
    public void execute() throws AuthorizationException, Exception {
        authorize();
        executeBody();
    }

    /**
     * Checks the rights of the context. Do not call directly; execute() calls it.
     */
    protected abstract void authorize() throws AuthorizationException;

    /**
     * The work of the command, run after a successful authorize().
     */
    protected abstract void executeBody() throws Exception;

    protected boolean can(Rights right) {
        return Security.can(context, right);
    }

    protected boolean canWithHost(Rights right, Integer hostID) {
        return Security.canWithHost(context, right, hostID);
    }

    protected boolean canWithHostGroup(Rights right, Integer hostGroupID) {
        return Security.canWithHostGroup(context, right, hostGroupID);
    }

    protected boolean canWithSecurityProfile(Rights right, Integer securityProfileID) {
        return Security.canWithSecurityProfile(context, right, securityProfileID);
    }

    /**
     * Wakes the given scheduler of this context's tenant, so that the work the command flagged is
     * picked up without waiting for the next period.
     */
    protected void pokeScheduler(JobScheduler.Type type) {
        Scheduler.poke(type, null, context.getTenantInfo());
    }
}
