/*
 * Deletes administrator accounts, given as one id or a list, through DeleteCommand's hooks. Each
 * id is loaded, checked and audited, and then the account's client sessions are removed. Unlike
 * APIKeyDeleteCommand, it leaves the API key cache alone, because API key rows are refused here.
 */
package com.dranotix.manager.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.List;

/**
 * Deletes administrators (ADMINISTRATOR_DELETE). Administrators cannot delete themselves, and
 * API keys are deleted with APIKeyDeleteCommand. The deleted accounts are signed out.
 */
public class AdministratorDeleteCommand extends DeleteCommand<Integer> {

    public AdministratorDeleteCommand(Integer id, ILimitedContext context) {
        super(id, context);
    }

    public AdministratorDeleteCommand(List<Integer> ids, ILimitedContext context) {
        super(ids, context);
    }

    /**
     * There is no self exception here as in AdministratorSaveCommand; deleting one's own account
     * is refused later, in preDeleteValidation.
     */
    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.ADMINISTRATOR_DELETE)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected TNPersistentObject getDeleteObject(Integer id, TNTransaction transaction) throws SQLException {
        // Loads any administrator row, API keys included; preDeleteValidation decides which rows
        // may go.
        return AdministratorPeer.retrieveByPK(id, transaction);
    }

    @Override
    protected void preDeleteValidation(TNPersistentObject deleteObject, TNTransaction transaction) throws ValidationException, SQLException {
        Administrator administrator = (Administrator) deleteObject;
        // The self check needs user info; a context without it skips this check and goes straight
        // to the API key check.
        if (context.getUserInfo() != null && administrator.getAdministratorID().equals(context.getUserInfo().getID())) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.cannotDeleteYourself"));
        }
        // API keys are reported as not found rather than as forbidden, so to this command they
        // look absent.
        if (administrator.isAPIKey()) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.administratorNotFound"));
        }
    }

    @Override
    protected void auditDeleted(TNPersistentObject deleteObject, TNTransaction transaction) throws SQLException {
        ((Administrator) deleteObject).auditDeleted(transaction);
    }

    @Override
    protected void postDeleteAction(TNPersistentObject deleteObject, TNTransaction transaction) throws SQLException {
        // Sessions are removed by administrator id, using the same transaction as the delete.
        Security.removeClientSessionsForAdministratorID(((Administrator) deleteObject).getAdministratorID(), transaction);
    }
}
