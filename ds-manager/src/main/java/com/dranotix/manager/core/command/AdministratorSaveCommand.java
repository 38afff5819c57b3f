/*
 * Saves an administrator account. authorize lets users edit their own existing record without the
 * update right, validate checks the name and role for every caller, and after an update postSave
 * pushes the stored values into the account's signed-in sessions. A newly created account skips
 * the session step.
 */
package com.dranotix.manager.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Stores an administrator (ADMINISTRATOR_CREATE for a new one, ADMINISTRATOR_UPDATE otherwise;
 * administrators may change their own account without it). The user name may be neither blank
 * nor another account's, whatever its case; the role must be one that the administrator may hand
 * out. Signed-in sessions of the account follow the change: a new role, name, language or time
 * zone applies at once, and a deactivated account is signed out.
 */
public class AdministratorSaveCommand extends ObjectSaveCommand<Administrator> {

    public AdministratorSaveCommand(Administrator administrator, ILimitedContext context) {
        super(administrator, Rights.Right.ADMINISTRATOR_CREATE, Rights.Right.ADMINISTRATOR_UPDATE, context);
    }

    @Override
    protected void authorize() throws AuthorizationException {
        // Only an existing record whose id equals the signed-in user's id passes here; a new
        // record, or a context without user info, falls through to the create or update right.
        if (!object.isNew() && object.getAdministratorID() != null && context.getUserInfo() != null
                && object.getAdministratorID().equals(context.getUserInfo().getID())) {
            return;
        }
        super.authorize();
    }

    @Override
    protected void validate(TNTransaction transaction) throws Exception {
        String username = object.getUsername();
        // trim makes a name made only of spaces count as blank.
        if (username == null || username.trim().isEmpty()) {
            throw new ValidationException(PlatformResources.ERROR_USERNAME_CAN_NOT_BE_BLANK);
        }
        // The match ignores case, so "Admin" collides with a stored "admin"; the count covers all
        // administrator rows, API keys included.
        Criteria criteria = new Criteria(new Where(Administrator.USERNAME, Where.EQUAL_CASE_INSENSITIVE, Types.VARCHAR, username));
        // On an update the record's own row is excluded, so keeping one's own name is not a clash.
        if (!object.isNew()) {
            criteria.and(new Where(Administrator.ADMINISTRATORID, Where.NOT_EQUAL, Types.INTEGER, object.getAdministratorID()));
        }
        if (AdministratorPeer.doCount(criteria, transaction) > 0) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.administratorUsernameInUse"));
        }
        if (object.getAdministratorRoleID() == null) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidAdministratorRoleReference"));
        }
        // The role check also holds for self edits, so administrators changing their own account
        // cannot give it a role outside what getListOfEqualOrLesserRoles returns.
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
        // A deactivated account only loses its sessions; the return skips the session updates
        // below.
        if (!object.getActive()) {
            Security.removeClientSessionsForAdministratorID(id, transaction);
            return;
        }
        // Each setter works on the account's sessions by id and takes the context, not the
        // transaction. Time format is pushed too, besides role, name, locale and time zone.
        Security.setAdministratorRoleIDForAdministratorID(id, object.getAdministratorRoleID(), context);
        Security.setUsernameForAdministratorID(id, object.getUsername(), context);
        Security.setLocaleForAdministratorID(id, object.getLanguage(), object.getCountry(), context);
        Security.setTimeZoneForAdministratorID(id, object.getTimeZone(), context);
        Security.setTimeFormatForAdministratorID(id, object.getTimeFormat(), context);
    }
}
