/*
 * Saves an interface type under the policy ID the caller gives. authorize tests
 * SECURITY_PROFILE_UPDATE on that policy, and validate first writes that ID onto the object and
 * then validates it. postSave flags every computer of the policy for update in the same
 * transaction, for new and changed types alike, and the HOST scheduler is poked afterwards.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.InterfaceType;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Stores an interface type of a policy (SECURITY_PROFILE_UPDATE on the policy); the computers of
 * the policy are updated.
 */
public class InterfaceTypeSaveCommand extends ObjectSaveCommand<InterfaceType> {

    private final Integer securityProfileID;

    public InterfaceTypeSaveCommand(Integer securityProfileID, InterfaceType interfaceType, ILimitedContext context) {
        super(interfaceType, Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, context);
        this.securityProfileID = securityProfileID;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        // The right is tested on the policy, not on the interface type itself.
        if (!canWithSecurityProfile(Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, securityProfileID)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void validate(TNTransaction transaction) throws Exception {
        // Overwrites any policy ID the object carried. An object holding policy 5 and saved
        // through policy 3 is validated and stored under 3, the policy the right was checked on.
        object.setSecurityProfileID(securityProfileID);
        object.validate();
    }

    @Override
    protected void postSave(boolean created, TNTransaction transaction) throws Exception {
        HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(securityProfileID, transaction);
    }

    @Override
    protected void postTransactionBody() throws Exception {
        pokeScheduler(JobScheduler.Type.HOST);
    }
}
