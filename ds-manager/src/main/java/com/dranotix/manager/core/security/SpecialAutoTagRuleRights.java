/*
 * Computes, once in the constructor, whether the context may delete and may run each given auto
 * tag rule, and keeps the answers in two maps keyed by rule ID for the getters and the canDelete
 * and canRun checks. The two general rights are checked first. For a delegate context, the role
 * list and each run-as administrator are then read over one connection, and that limits which
 * rules are reachable. Any other context reaches every rule, so its answers follow the rights
 * alone.
 */
package com.dranotix.manager.core.security;

import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.db.AutoTagRule;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Whether the context may delete or run each auto-tag rule. Beyond the rights, a rule runs with
 * the rights of its run-as administrator, so a delegate role reaches only the rules of itself or
 * of administrators whose role is equal to or lesser than its own.
 */
public class SpecialAutoTagRuleRights {

    /**
     * Filled only by the constructor and never changed by this class afterwards.
     */
    private final Map<Integer, Boolean> deleteRights = new HashMap<>();
    private final Map<Integer, Boolean> runRights = new HashMap<>();

    public SpecialAutoTagRuleRights(List<AutoTagRule> rules, ILimitedContext context) throws SQLException {
        boolean canDelete = Security.can(context, Rights.Right.AUTO_TAG_RULE_DELETE);
        boolean canRun = Security.can(context, Rights.Right.AUTO_TAG_RULE_RUN);
        Integer me = context.getUserInfo().getID();

        // Stays null for non-delegates, and null means no role limit at all.
        Set<Integer> reachableRoles = null;
        Map<Integer, Integer> roleOfAdministrator = new HashMap<>();
        if (Security.isDelegate(context)) {
            reachableRoles = new HashSet<>();
            try (TNConnection connection = context.beginConnection()) {
                for (AdministratorRole role : AdministratorRolePeer.getListOfEqualOrLesserRoles(connection)) {
                    reachableRoles.add(role.getAdministratorRoleID());
                }
                for (AutoTagRule rule : rules) {
                    Integer runAs = rule.getRunAsAdministratorID();
                    // Each run-as administrator is fetched at most once, however many rules share
                    // it. An ID with no administrator row is stored as null, so its rules are
                    // reachable only when they run as the context's own user.
                    if (runAs != null && !roleOfAdministrator.containsKey(runAs)) {
                        Administrator administrator = AdministratorPeer.retrieveByPK(runAs, connection);
                        roleOfAdministrator.put(runAs, administrator == null ? null : administrator.getAdministratorRoleID());
                    }
                }
            }
        }

        for (AutoTagRule rule : rules) {
            Integer runAs = rule.getRunAsAdministratorID();
            // For a delegate, a rule with no run-as administrator is never reachable. Example:
            // me=4, a rule running as administrator 9, whose role is 3, and reachable roles {3,5}
            // give true.
            boolean reachable = reachableRoles == null || (runAs != null && runAs.equals(me))
                    || (runAs != null && reachableRoles.contains(roleOfAdministrator.get(runAs)));
            // If a rule ID appears twice in the list, the answer of its last occurrence is kept.
            deleteRights.put(rule.getAutoTagRuleID(), canDelete && reachable);
            runRights.put(rule.getAutoTagRuleID(), canRun && reachable);
        }
    }

    public Map<Integer, Boolean> getDeleteRights() {
        // The live map is returned, so changes a caller makes show up in canDelete.
        return deleteRights;
    }

    public Map<Integer, Boolean> getRunRights() {
        return runRights;
    }

    public boolean canDelete(Integer autoTagRuleID) {
        // IDs that were not among the constructor's rules give false rather than null.
        return Boolean.TRUE.equals(deleteRights.get(autoTagRuleID));
    }

    public boolean canRun(Integer autoTagRuleID) {
        return Boolean.TRUE.equals(runRights.get(autoTagRuleID));
    }
}
