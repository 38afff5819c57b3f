package com.dranotix.manager.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Stores an administrator (ADMINISTRATOR_CREATE for a new one, ADMINISTRATOR_UPDATE otherwise;
 * administrators may change their own account without it). The role must be one that the
 * administrator may hand out. Signed-in sessions of the account follow the change: a new role,
 * name, language or time zone applies at once, and a deactivated account is signed out.
 */
public class AdministratorSaveCommand extends ObjectSaveCommand<Administrator> {

    public AdministratorSaveCommand(Administrator administrator, ILimitedContext context) {
        super(administrator, Rights.Right.ADMINISTRATOR_CREATE, Rights.Right.ADMINISTRATOR_UPDATE, context);
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!object.isNew() && object.getAdministratorID() != null && context.getUserInfo() != null
                && object.getAdministratorID().equals(context.getUserInfo().getID())) {
            return;
        }
        super.authorize();
    }

    @Override
    protected void validate(TNTransaction transaction) throws Exception {
        if (object.getAdministratorRoleID() == null) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidAdministratorRoleReference"));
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
        Integer id = object.getAdministratorID();
        if (!object.getActive()) {
            Security.removeClientSessionsForAdministratorID(id, transaction);
            return;
        }
        Security.setAdministratorRoleIDForAdministratorID(id, object.getAdministratorRoleID(), context);
        Security.setUsernameForAdministratorID(id, object.getUsername(), context);
        Security.setLocaleForAdministratorID(id, object.getLanguage(), object.getCountry(), context);
        Security.setTimeZoneForAdministratorID(id, object.getTimeZone(), context);
        Security.setTimeFormatForAdministratorID(id, object.getTimeFormat(), context);
    }
}
