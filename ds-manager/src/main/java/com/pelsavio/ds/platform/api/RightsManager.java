/*
 * Manages security rights for one platform namespace in two places: the in-memory Rights and
 * RightsGroup registries, and the Right rows in the database, reached through a Context. Install
 * registers the rights in memory first and then inserts the database rows in one transaction; if
 * that fails, it wipes the namespace's in-memory rights. Uninstall deletes the rows, clears the
 * registrations and then reloads rights for every administrator role. Each database step commits
 * on success and always passes its transaction to rollback in a finally block.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.db.AdministratorRoleRight;
import com.dranotix.manager.core.db.Right;
import com.dranotix.manager.core.db.RightPeer;
import com.dranotix.manager.core.db.settings.ITNSystemSettingInfo;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.security.RightsGroup;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RightsManager extends AbstractManager {
    private static final Log log = LogFactory.getLog(RightsManager.class);

    /**
     * This is static so callers can check a right without a manager instance; the decision itself
     * is made by Security.
     */
    public static boolean can(Context ctx, Rights r) {
        return Security.can(ctx, r);
    }

    RightsManager(Platform p) {
        super(p);
    }

    /**
     * Wraps the single right in a one-element array so it takes the same memory-only path as
     * registerRights; nothing is written to the database.
     */
    public void registerRight(Rights right) throws SQLException, IllegalArgumentException {
        registerRights(new Rights[] { right });
    }

    public void installRights(Rights[] rights, Context ctx) throws SQLException {
        // Rights are registered in memory before the transaction opens, so a later SQLException
        // has to undo them, which the catch block does.
        for (Rights be : rights)
            Rights.registerRight(this.platform.getNamespace(), be);

        TNTransaction tx = null;
        try {
            tx = ctx.beginTransaction();
            // Collects the unique key of every stored Right, with the set sized to the row count,
            // so insertRight is given the keys already present next to each new ID.
            List<Right> rl = RightPeer.doSelect(new Criteria(), tx);
            Set<String> keys = new HashSet(rl.size());
            for (Right r : rl)
                keys.add(r.getUniqueKey());

            for (Rights r : rights)
                Right.insertRight(tx, r.getID(), keys);

            // Runs in the same transaction after the inserts, so the read-only administrator role
            // is configured while the new rows are visible and commits together with them.
            AdministratorRoleRight.configureReadOnlyAdministratorRole(tx);
            ctx.commit(tx);
        } catch (SQLException sqle) {
            // Drops every right registered under the namespace, including ones from earlier calls,
            // then rethrows so the caller still sees the failure.
            Rights.deregisterAllRights(this.platform.getNamespace());
            throw sqle;
        } finally {
            // This is reached after a successful commit as well, and tx is still null here if
            // beginTransaction itself threw.
            ctx.rollback(tx);
        }
    }

    /**
     * Registration is memory-only with no database access, even though SQLException is declared.
     */
    public void registerRights(Rights[] rights) throws SQLException {
        for (Rights be : rights)
            Rights.registerRight(this.platform.getNamespace(), be);
    }

    public void registerRightsGroup(RightsGroup rgrp) throws IllegalArgumentException {
        RightsGroup.registerRightGroup(this.platform.getNamespace(), rgrp);
    }

    /**
     * Clears both the rights and the rights-group registries for this namespace, and the database
     * rows are left untouched.
     */
    public void deregisterAll() {
        Rights.deregisterAllRights(this.platform.getNamespace());
        RightsGroup.deregisterAllRightGroups(this.platform.getNamespace());
    }

    public void uninstallRights(Context ctx) throws SQLException {
        TNTransaction tx = null;
        try {
            tx = ctx.beginTransaction();
            // Deletes one row per registered right by matching the UniqueKey column to the right's
            // ID, so the rights must still be registered when this runs.
            for (Rights r : Rights.getAllRightsFrom(this.platform.getNamespace())) {
                Where uniqueKeyIs = new Where("UniqueKey", r.getID());
                RightPeer.doDelete(uniqueKeyIs, tx);
            }
            ctx.commit(tx);
        } finally {
            ctx.rollback(tx);
        }

        // The registry is cleared only after the delete transaction succeeds; if the delete
        // throws, the registrations stay in place.
        Rights.deregisterAllRights(this.platform.getNamespace());

        List<AdministratorRole> adminRoles = null;
        TNConnection conn = null;
        try {
            // Administrator roles are read on a plain connection after the rights are deleted.
            // Each role's rights are then reloaded through an impersonated context, so every role
            // reflects the reduced set.
            conn = ctx.beginConnection();
            adminRoles = AdministratorRolePeer.doSelect(new Criteria(), conn);
        } finally {
            ctx.close(conn);
        }
        for (AdministratorRole adminRole : adminRoles)
            Security.reloadRightsFor(ctx.impersonateRole(new RoleInfo(adminRole.getAdministratorRoleID())));
    }

    /**
     * Runs at most once per system setting: when the boolean setting is already true, it returns
     * at once. Otherwise each stored Right whose key equals a right's old UniqueKey key is
     * rewritten to that right's ID. The setting is saved as true in the same transaction, so the
     * renames and the marker commit together.
     */
    public static void migrateRights(Rights[] rights, ITNSystemSettingInfo skipMigration, Context ctx) throws SQLException {
        boolean migrationWasDone = Settings.loadSystemSettingAsBoolean(skipMigration, ctx);
        if (migrationWasDone) {
            log.debug("Skipping Rights Migration (Aready Complete)");
            return;
        }

        TNTransaction tx = null;
        try {
            tx = ctx.beginTransaction();
            Criteria c = new Criteria();
            List<Right> allRights = RightPeer.doSelect(c, tx);

            for (Rights r : rights) {
                // Linear scan per right; the break stops at the first matching row, so a second
                // row with the same old key keeps its old key.
                for (Right right : allRights) {
                    if (right.getUniqueKey().equals(r.getUniqueKey().getKey())) {
                        right.setUniqueKey(r.getID());
                        right.save(tx);
                        break;
                    }
                }
            }
            Settings.saveSystemSetting(skipMigration, Boolean.valueOf(true), null, tx);

            ctx.commit(tx);
        } finally {
            ctx.rollback(tx);
        }
    }

    /**
     * Delegates two consistency checks to the registries, which decide what each one reports.
     */
    public void checkRightsSanity() {
        Rights.checkCreatedButUnregisteredRights();
        RightsGroup.checkForRightsNotInGroup();
    }
}
