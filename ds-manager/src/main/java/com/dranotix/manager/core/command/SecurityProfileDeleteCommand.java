package com.dranotix.manager.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.List;

/**
 * Deletes policies (SECURITY_PROFILE_DELETE on each). A policy that computers use or that has
 * child policies stays.
 */
public class SecurityProfileDeleteCommand extends DeleteCommand<Integer> {

    public SecurityProfileDeleteCommand(Integer id, ILimitedContext context) {
        super(id, context);
    }

    public SecurityProfileDeleteCommand(List<Integer> ids, ILimitedContext context) {
        super(ids, context);
    }

    @Override
    protected void authorize() throws AuthorizationException {
        for (Integer id : deleteIDs) {
            if (!canWithSecurityProfile(Rights.QualifiedRight.SECURITY_PROFILE_DELETE, id)) {
                throw new AuthorizationException();
            }
        }
    }

    @Override
    protected TNPersistentObject getDeleteObject(Integer id, TNTransaction transaction) throws SQLException {
        return SecurityProfilePeer.retrieveByPK(id, transaction);
    }

    @Override
    protected void preDeleteValidation(TNPersistentObject deleteObject, TNTransaction transaction) throws ValidationException, SQLException {
        Integer id = ((SecurityProfile) deleteObject).getSecurityProfileID();
        if (HostPeer.doCountWithHidden(new Criteria(new Where("SecurityProfileID", id)), transaction) > 0
                || SecurityProfilePeer.doCount(new Criteria(new Where(SecurityProfile.PARENTSECURITYPROFILEID, id)), transaction) > 0) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.securityProfileInUse"));
        }
    }

    @Override
    protected void postTransactionBody() throws Exception {
        SecurityProfileChainUtils.clearMappedProfileCache(context.getTenantInfo());
    }
}
