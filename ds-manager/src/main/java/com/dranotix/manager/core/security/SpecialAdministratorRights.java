/*
 * Works out, once and only in the constructor, six yes-or-no answers for each listed administrator
 * from the session's rights, whether it is a delegate, and each account's role, read-only, active,
 * external and directory flags. The answers are stored in maps keyed by administrator ID. The can
 * methods read these maps, and the getters hand back the maps themselves.
 */
package com.dranotix.manager.core.security;

import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the session's administrator may do to each of the given administrators, beyond the plain
 * rights: a delegate role reaches only administrators whose role is equal to or lesser than its
 * own; nobody locks out or deletes themselves; read-only accounts cannot be changed or deleted;
 * the passwords of external and directory accounts are not set here.
 */
public class SpecialAdministratorRights {

    /**
     * Each map gets one entry per listed administrator. If an ID appears twice, the later entry
     * replaces the earlier one.
     */
    private final Map<Integer, Boolean> accessRights = new HashMap<>();
    private final Map<Integer, Boolean> updateRights = new HashMap<>();
    private final Map<Integer, Boolean> deleteRights = new HashMap<>();
    private final Map<Integer, Boolean> lockoutRights = new HashMap<>();
    private final Map<Integer, Boolean> unlockoutRights = new HashMap<>();
    private final Map<Integer, Boolean> setPasswordRights = new HashMap<>();

    public SpecialAdministratorRights(List<Administrator> administrators, TNSession session) throws SQLException {
        ILimitedContext context = session.getContext();
        Integer me = context.getUserInfo().getID();
        boolean canView = Security.can(context, Rights.Right.ADMINISTRATOR_VIEW);
        boolean canUpdate = Security.can(context, Rights.Right.ADMINISTRATOR_UPDATE);
        boolean canDelete = Security.can(context, Rights.Right.ADMINISTRATOR_DELETE);

        // Null means the session has no role limit. A set limits reach to administrators whose
        // role ID is in it.
        Set<Integer> reachableRoles = null;
        if (Security.isDelegate(context)) {
            reachableRoles = new HashSet<>();
            for (AdministratorRole role : AdministratorRolePeer.getListOfEqualOrLesserRoles(session)) {
                reachableRoles.add(role.getAdministratorRoleID());
            }
        }

        for (Administrator administrator : administrators) {
            Integer id = administrator.getAdministratorID();
            boolean self = id.equals(me);
            // The session's own account is always reachable, even when its role is not in the set.
            // For example, a delegate whose set is {2, 3} cannot reach a target with role 5, so
            // all six answers for that target are false.
            boolean reachable = self || reachableRoles == null || reachableRoles.contains(administrator.getAdministratorRoleID());
            boolean changeable = reachable && !administrator.getReadOnly();

            // An administrator may view their own account without the view right.
            accessRights.put(id, reachable && (canView || self));
            updateRights.put(id, changeable && canUpdate);
            deleteRights.put(id, changeable && canDelete && !self);
            // The active flag decides between lockout and unlockout, so for any other reachable
            // account at most one of the two can be true.
            lockoutRights.put(id, changeable && canUpdate && !self && administrator.getActive());
            unlockoutRights.put(id, changeable && canUpdate && !self && !administrator.getActive());
            // An administrator may set their own password without the update right, unless the
            // account is read-only, external or a directory account.
            setPasswordRights.put(id, changeable && (canUpdate || self) && !administrator.isExternal()
                    && !administrator.isDirectoryAdministrator());
        }
    }

    /**
     * An ID that was not in the list, or a null ID, gives false because the lookup returns null.
     */
    private static boolean get(Map<Integer, Boolean> rights, Integer administratorID) {
        return Boolean.TRUE.equals(rights.get(administratorID));
    }

    public boolean canAccess(Integer administratorID) {
        return get(accessRights, administratorID);
    }

    public boolean canUpdate(Integer administratorID) {
        return get(updateRights, administratorID);
    }

    public boolean canDelete(Integer administratorID) {
        return get(deleteRights, administratorID);
    }

    public boolean canLockout(Integer administratorID) {
        return get(lockoutRights, administratorID);
    }

    public boolean canUnlockout(Integer administratorID) {
        return get(unlockoutRights, administratorID);
    }

    public boolean canSetPassword(Integer administratorID) {
        return get(setPasswordRights, administratorID);
    }

    /**
     * This returns the field itself, not a copy, so any change a caller makes to it also changes
     * what canUpdate answers.
     */
    public Map<Integer, Boolean> getAdministratorUpdateRights() {
        return updateRights;
    }

    public Map<Integer, Boolean> getAdministratorDeleteRights() {
        return deleteRights;
    }

    public Map<Integer, Boolean> getAdministratorLockoutRights() {
        return lockoutRights;
    }

    public Map<Integer, Boolean> getAdministratorUnlockoutRights() {
        return unlockoutRights;
    }

    public Map<Integer, Boolean> getAdministratorSetPasswordRights() {
        return setPasswordRights;
    }
}
