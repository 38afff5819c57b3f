/*
 * Deletes one interface type in the context of a policy the caller names. The right is checked on
 * that policy ID, the type is loaded by primary key, and preDeleteValidation refuses it unless it
 * belongs to the same policy. After the delete, the policy's computers are flagged for update
 * inside the transaction, and the HOST scheduler is poked once the transaction body is done.
 */
package com.dranotix.manager.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.InterfaceType;
import com.dranotix.manager.core.db.InterfaceTypePeer;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;

/**
 * Deletes an interface type of a policy (SECURITY_PROFILE_UPDATE on the policy); the computers of
 * the policy are updated.
 */
public class InterfaceTypeDeleteCommand extends DeleteCommand<Integer> {

    /**
     * The policy the caller says owns the type; rights are tested on it, not on the type's stored
     * policy.
     */
    private final Integer securityProfileID;

    public InterfaceTypeDeleteCommand(Integer securityProfileID, Integer interfaceTypeID, ILimitedContext context) {
        super(interfaceTypeID, context);
        this.securityProfileID = securityProfileID;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!canWithSecurityProfile(Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, securityProfileID)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected TNPersistentObject getDeleteObject(Integer id, TNTransaction transaction) throws SQLException {
        return InterfaceTypePeer.retrieveByPK(id, transaction);
    }

    @Override
    protected void preDeleteValidation(TNPersistentObject deleteObject, TNTransaction transaction) throws ValidationException, SQLException {
        // Ties the type to the checked policy. With rights on policy 3, passing 3 with the ID of a
        // type of policy 5 is refused and reported as error.interfaceTypeNotFound.
        if (!securityProfileID.equals(((InterfaceType) deleteObject).getSecurityProfileID())) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.interfaceTypeNotFound"));
        }
    }

    @Override
    protected void postDeleteAction(TNPersistentObject deleteObject, TNTransaction transaction) throws SQLException {
        // Flags the computers of the passed policy, which after the check above is the type's own
        // policy.
        HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(securityProfileID, transaction);
    }

    @Override
    protected void postTransactionBody() throws Exception {
        pokeScheduler(JobScheduler.Type.HOST);
    }
}
