/*
 * Deletes administrator roles, given as one id or a list, through DeleteCommand's hooks. Each role
 * is loaded, checked against the protected full access role and for remaining holders, and
 * audited. When the transaction body ends, the tenant's rights are reloaded.
 */
package com.dranotix.manager.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.db.ContactPeer;
import com.dranotix.manager.core.security.Security;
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
 * Deletes administrator roles (ADMINISTRATOR_ROLE_DELETE). The built-in full access role, and a
 * role that administrators or contacts still have, stay.
 */
public class AdministratorRoleDeleteCommand extends DeleteCommand<Integer> {

    public AdministratorRoleDeleteCommand(Integer id, ILimitedContext context) {
        super(id, context);
    }

    public AdministratorRoleDeleteCommand(List<Integer> ids, ILimitedContext context) {
        super(ids, context);
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.ADMINISTRATOR_ROLE_DELETE)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected TNPersistentObject getDeleteObject(Integer id, TNTransaction transaction) throws SQLException {
        return AdministratorRolePeer.retrieveByPK(id, transaction);
    }

    @Override
    protected void preDeleteValidation(TNPersistentObject deleteObject, TNTransaction transaction) throws ValidationException, SQLException {
        AdministratorRole role = (AdministratorRole) deleteObject;
        // The full access role is recognised by its fixed TBUID, not by its id or name, so
        // renaming it does not make it deletable.
        if (AdministratorRole.FULL_ACCESS_TBUID.equals(role.getTBUID())) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.cannotDeleteFullAccessRole"));
        }
        // One criteria on the role id column is counted against both administrators and contacts;
        // a single holder in either table, such as a count of 1, blocks the delete.
        Criteria byRole = new Criteria(new Where(Administrator.ADMINISTRATORROLEID, role.getAdministratorRoleID()));
        // Because of the short-circuit, contacts are counted only when no administrator has the
        // role.
        if (AdministratorPeer.doCount(byRole, transaction) > 0 || ContactPeer.doCount(byRole, transaction) > 0) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.administratorRoleInUse"));
        }
    }

    @Override
    protected void auditDeleted(TNPersistentObject deleteObject, TNTransaction transaction) throws SQLException {
        ((AdministratorRole) deleteObject).auditDeleted(transaction);
    }

    @Override
    protected void postTransactionBody() throws Exception {
        // This hook takes no deleted object, so the reload covers the whole tenant, whichever
        // roles were removed.
        Security.reloadAllRightsForTenant(context);
    }
}
