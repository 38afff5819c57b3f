package com.dranotix.manager.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.APIKeyCache;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Stores an API key, which is kept as an administrator record (API_KEY_CREATE for a new one,
 * API_KEY_UPDATE otherwise). Its role must be one the administrator may hand out; a deactivated
 * key loses its sessions, and sessions of an active one get the new role.
 */
public class APIKeySaveCommand extends ObjectSaveCommand<Administrator> {

    public APIKeySaveCommand(Administrator apiKey, ILimitedContext context) {
        super(apiKey, Rights.Right.API_KEY_CREATE, Rights.Right.API_KEY_UPDATE, context);
    }

    @Override
    protected void validate(TNTransaction transaction) throws Exception {
        if (!object.isAPIKey()) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.apiKeyNotFound"));
        }
        for (AdministratorRole role : AdministratorRolePeer.getListOfEqualOrLesserRoles(transaction)) {
            if (role.getAdministratorRoleID().equals(object.getAdministratorRoleID())) {
                return;
            }
        }
        throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidAdministratorRoleReference"));
    }

    @Override
    protected void audit(boolean created, TNTransaction transaction) throws Exception {
        if (created) {
            object.auditCreated(transaction);
        } else {
            object.auditUpdated(transaction);
        }
    }

    @Override
    protected void postSave(boolean created, TNTransaction transaction) throws Exception {
        if (created) {
            return;
        }
        // The key's account, found by key before, is read again (locked, new secret).
        APIKeyCache.clear();
        if (!object.getActive()) {
            Security.removeClientSessionsForAdministratorID(object.getAdministratorID(), transaction);
        } else {
            Security.setAdministratorRoleIDForAdministratorID(object.getAdministratorID(), object.getAdministratorRoleID(), context);
        }
    }
}
