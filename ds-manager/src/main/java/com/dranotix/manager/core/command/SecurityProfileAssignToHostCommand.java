package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.List;

/**
 * Assigns a policy to computers (HOST_UPDATE on each computer; the policy must be one the
 * administrator may see; null removes the policy). Computers whose policy is locked keep theirs;
 * the others are updated.
 */
public class SecurityProfileAssignToHostCommand extends HostActionCommand {

    private final Integer securityProfileID;

    public SecurityProfileAssignToHostCommand(Integer securityProfileID, List<Integer> hostIDs, ILimitedContext context) {
        super(hostIDs, context);
        this.securityProfileID = securityProfileID;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        super.authorize();
        if (securityProfileID != null && !Security.canViewSecurityProfile(context, securityProfileID)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected boolean appliesTo(Host host) {
        return host.canAssignSecurityProfile();
    }

    @Override
    protected void hostAction(Host host, TNTransaction transaction) throws Exception {
        host.setSecurityProfileID(securityProfileID);
        host.setRequiresUpdate(true);
        host.save(transaction);
        host.auditUpdated(transaction);
    }

    @Override
    protected void postTransactionBody() throws Exception {
        queueJobs(HostUpdaterJob.Action.UPDATE, false);
        super.postTransactionBody();
    }
}
