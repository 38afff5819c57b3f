/*
 * Deletes one performance profile by ID in a primary-tenant transaction. It refuses with
 * ValidationException when the profile is marked preferred or any manager node row still
 * references its ID. Both refusals share the resource key error.performanceProfileInUse, so the
 * caller cannot tell which one applied.
 */
package com.dranotix.manager.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.PerformanceProfile;
import com.dranotix.manager.core.db.PerformanceProfilePeer;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Deletes a performance profile (MANAGE_NODES, primary tenant only). A profile that manager nodes
 * use, and the preferred profile, stay.
 */
public class PerformanceProfileDeleteCommand extends Command {

    private final Integer performanceProfileID;

    public PerformanceProfileDeleteCommand(Integer performanceProfileID, ILimitedContext context) {
        super(context);
        this.performanceProfileID = performanceProfileID;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!context.isT0() || !can(Rights.Right.MANAGE_NODES)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void executeBody() throws Exception {
        try (T0Transaction transaction = context.beginT0Transaction()) {
            PerformanceProfile profile = PerformanceProfilePeer.retrieveByPK(performanceProfileID, transaction);
            // isPreferred is tested first, so the node count query runs only for profiles that are
            // not preferred. A count of 0 lets the delete go ahead; a count of 1 or more stops it.
            if (profile.isPreferred()
                    || ManagerNodePeer.doCount(new Criteria(ManagerNode.PERFORMANCEPROFILEID.eq(performanceProfileID)), transaction) > 0) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.performanceProfileInUse"));
            }
            profile.delete(transaction);
            transaction.commit();
        }
    }
}
