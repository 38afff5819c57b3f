/*
 * Implements the global rule REST contract by storing rules that block by SHA-256 in the single
 * global application control ruleset, which the first add creates. Reads use a plain connection
 * and return rules of the global ruleset that carry no deleted version. Writes first collect every
 * host that has application control on and require the HOST_UPDATE right on each one. They then
 * run one transaction inside withRulesetUpdateLock, and add and delete also bump the ruleset
 * version and schedule those hosts for an update. Every endpoint reads the UserContext from a
 * request attribute and sets it as the log context before any other work.
 */
package com.pelsavio.ds.api.base.applicationcontrolglobalrule.impl;

import com.dranotix.manager.core.command.HostUpdateNowCommand;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.applicationcontrolglobalrule.contract.IApplicationControlGlobalRuleAPI;
import com.pelsavio.ds.api.base.applicationcontrolglobalrule.objects.ApplicationControlGlobalRule;
import com.pelsavio.ds.api.base.applicationcontrolglobalrule.objects.ApplicationControlGlobalRules;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.NotAuthorizedException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.appcontrol.db.AppControlHostPeer;
import com.pelsavio.ds.appcontrol.db.AppControlRule;
import com.pelsavio.ds.appcontrol.db.AppControlRulePeer;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingEditable;
import com.pelsavio.ds.appcontrol.util.AppControlRulesetUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.DSMLog;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * The class extends API with Long IDs and passes the rule table to it, so filtered searches build
 * their criteria against AppControlRule columns.
 */
public class ApplicationControlGlobalRuleAPI extends API<Long> implements IApplicationControlGlobalRuleAPI {

    /**
     * Upper bound on rules in one add request: a payload of 5001 rules is rejected before any
     * database work.
     */
    private static final int MAX_NUM_ADD_RULES = 5000;

    /**
     * Registers the fields a SearchFilter may use: sha256 and description as strings, and action
     * as a choice over the Action enum values. Each field maps to its AppControlRule column name.
     */
    public ApplicationControlGlobalRuleAPI() {
        super(AppControlRule.getSchemaTableStatic());
        addStringSearchColumn("sha256", AppControlRule.SHA256.getName());
        addStringSearchColumn("description", AppControlRule.DESCRIPTION.getName());
        addChoiceSearchColumn("action", AppControlRule.ACTION.getName(), APIEnum.getValueMap(ApplicationControlGlobalRule.Action.class));
    }

    @Override
    public ApplicationControlGlobalRules listGlobalRules(HttpServletRequest request) throws Exception {
        // Listing is a search with a null filter, so it gets the same global-ruleset and
        // not-deleted restrictions that searchGlobalRules always adds.
        return searchGlobalRules(request, null);
    }

    @Override
    public ApplicationControlGlobalRules addGlobalRules(HttpServletRequest request, ApplicationControlGlobalRules requestRules) throws Exception {
        // The UserContext comes from a request attribute, and every step below depends on it for
        // connections, transactions and rights checks.
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        DSMLog.setLogContext(context);

        // An absent or empty list is rejected, so a request that adds nothing never bumps the
        // ruleset version.
        if (requestRules.list() == null || requestRules.list().isEmpty()) {
            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.applicationControlGlobalRule.requestRuleIsInvalid"));
        }
        if (requestRules.list().size() > getMaxAddRulesNum()) {
            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.applicationControlGlobalRule.numOfRulesExceedMaxNum"));
        }

        // Catches duplicates within the payload before touching the database. Because a HashSet
        // accepts null, two rules without a SHA-256 also count as duplicates.
        Set<String> sha256s = new HashSet<>();
        for (ApplicationControlGlobalRule requestRule : requestRules.list()) {
            if (sha256s.contains(requestRule.getSha256())) {
                throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.applicationControlGlobalRule.duplicateRuleInGivenPayload"));
            }
            sha256s.add(requestRule.getSha256());
        }
        // The affected hosts are read on a short-lived connection before the lock is taken. The
        // same list is later passed to updateHosts.
        List<Integer> hostsToUpdate = new ArrayList<>();
        try (TNConnection connection = context.beginConnection()) {
            hostsToUpdate.addAll(AppControlHostPeer.getHostIDsWithAppControlOn(true, connection));
        }
        // All or nothing: lacking HOST_UPDATE on any one of these hosts rejects the whole request
        // before anything is written.
        if (!hasRightToUpdateAllComputer(hostsToUpdate, context)) {
            throw new NotAuthorizedException(PlatformResources.ERROR_FALLBACK_RIGHTS_HOST_UPDATE);
        }

        // Declared outside the lambda so the lambda can fill it and the method can return it
        // afterwards.
        ApplicationControlGlobalRules returnRules = new ApplicationControlGlobalRules();
        // The version is read, the rules are written and the version is bumped inside
        // withRulesetUpdateLock, all in one transaction, so the computed next version and its
        // increment belong to the same unit of work.
        AppControlRulesetUtilities.withRulesetUpdateLock(context, "add rules in global ruleset", () -> {
            try (TNTransaction transaction = context.beginTransaction()) {
                AppControlRuleset dbRuleset = AppControlRulesetPeer.getGlobalRuleset(transaction);
                boolean createNewRuleset = false;
                // When no global ruleset exists yet, one is created in this transaction, and its
                // rules are written at version 0 instead of the next version.
                if (dbRuleset == null) {
                    dbRuleset = AppControlRulesetUtilities.createGlobalRuleset(transaction);
                    createNewRuleset = true;
                }
                Long rulesetID = dbRuleset.getRulesetID();
                Integer ruleSetVersion = dbRuleset.getVersion();
                for (ApplicationControlGlobalRule requestRule : requestRules.list()) {
                    // The existing-rule check runs only for a non-blank SHA-256 and looks at the
                    // ruleset's current version. A match throws, and because commit comes after
                    // the loop, nothing from the batch is committed.
                    if (requestRule.getSha256() != null && !requestRule.getSha256().trim().isEmpty() &&
                            AppControlRulePeer.doesGlobalRuleExist(rulesetID, ruleSetVersion, requestRule.getSha256(), transaction)) {
                        throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.applicationControlGlobalRule.sha256AlreadyExists",
                                new Object[]{requestRule.getSha256()}));
                    }
                    AppControlRule dbRule = fromACGlobalRuleObject(requestRule);
                    dbRule.setRulesetID(rulesetID);
                    // New rules take the version after the current one; for example, current
                    // version 4 gives 5, which matches the single increment after the loop.
                    dbRule.setRulesetVersion(createNewRuleset ? 0 : ruleSetVersion + 1);
                    // Each rule is validated after its fields and ruleset are set, so an invalid
                    // rule stops the batch before it is saved.
                    dbRule.validateBlockHashRule();
                    dbRule.save(transaction);
                    // Each response entry is converted from the saved row, in payload order.
                    returnRules.add(convert(dbRule));
                }
                // The version is bumped once per batch, not once per rule. A newly created ruleset
                // is not bumped, because its rules already sit at version 0.
                if (!createNewRuleset) {
                    AppControlRulesetPeer.incrementVersion(dbRuleset.getRulesetID(), transaction);
                }
                // Host updates are scheduled here, inside the transaction, and only run once its
                // changes are visible.
                updateHosts(hostsToUpdate, transaction);
                context.commit(transaction);
            }
        });
        return returnRules;
    }

    @Override
    public ApplicationControlGlobalRules searchGlobalRules(HttpServletRequest request, SearchFilter searchFilter) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        DSMLog.setLogContext(context);

        // Stays empty when there is no global ruleset, so the response is an empty list rather
        // than an error.
        List<AppControlRule> rules = new ArrayList<>();
        try (TNConnection connection = context.beginConnection()) {
            // Soft-deleted rules, which carry a deleted version, are excluded, as is anything
            // outside the global ruleset.
            Criteria criteria = getFilteredCriteria(searchFilter, context)
                .and(AppControlRule.DELETEDVERSION.isNull());

            AppControlRuleset dbRuleset = AppControlRulesetPeer.getGlobalRuleset(connection);
            if (dbRuleset != null) {
                criteria.and(AppControlRule.RULESETID.eq(dbRuleset.getRulesetID()));
                rules.addAll(AppControlRulePeer.doSelect(criteria, connection));

                // Records how many rows the query returned. This attribute is not set when no
                // global ruleset exists.
                request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", rules.size());
                // Applied to the selected list in place. The raw List cast lets the typed rule
                // list go to the generic helper.
                filterPostProcess(searchFilter, (List) rules);
            }
        }
        ApplicationControlGlobalRules responseRules = new ApplicationControlGlobalRules();
        for (AppControlRule rule : rules) {
            responseRules.add(convert(rule));
        }

        // Count of the converted response items, set even when it is zero.
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseRules.size());
        return responseRules;
    }

    @Override
    public ApplicationControlGlobalRule describeGlobalRule(HttpServletRequest request, Long ruleID) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        DSMLog.setLogContext(context);

        AppControlRule rule = null;
        try (TNConnection connection = context.beginConnection()) {
            AppControlRuleset dbRuleset = AppControlRulesetPeer.getGlobalRuleset(connection);
            if (dbRuleset != null) {
                // The rule is looked up at the ruleset's current version. A missing rule, a rule
                // with a deleted version and a missing global ruleset all give the same not-found
                // error, so a caller cannot tell them apart.
                rule = AppControlRulePeer.retrieveFromRulesetVersion(dbRuleset.getRulesetID(), dbRuleset.getVersion(), ruleID, connection);
                if (rule == null) {
                    throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.applicationControlGlobalRule.globalRuleNotFound"));
                }
                if (rule.getDeletedVersion() != null) {
                    throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.applicationControlGlobalRule.globalRuleNotFound"));
                }
            } else {
                throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.applicationControlGlobalRule.globalRuleNotFound"));
            }
        }

        return convert(rule);
    }

    @Override
    public ApplicationControlGlobalRule modifyGlobalRule(
            HttpServletRequest request, Long ruleID, ApplicationControlGlobalRule requestRule) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        DSMLog.setLogContext(context);

        // A null body is rejected, but a body whose description is null is accepted and leaves the
        // rule untouched.
        if (requestRule == null) {
            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.applicationControlGlobalRule.requestRuleIsInvalid"));
        }

        // With no description, no rights check or write happens, and the method falls through to
        // describeGlobalRule, which still reports a missing rule as not found.
        if (requestRule.getDescription() != null) {
            // only description field is modifiable
            List<Integer> hostsToUpdate = new ArrayList<>();
            try (TNConnection connection = context.beginConnection()) {
                hostsToUpdate.addAll(AppControlHostPeer.getHostIDsWithAppControlOn(true, connection));
            }
            // Changing a description needs HOST_UPDATE on every host with application control on,
            // the same check that add and delete make.
            if (!hasRightToUpdateAllComputer(hostsToUpdate, context)) {
                throw new NotAuthorizedException(PlatformResources.ERROR_FALLBACK_RIGHTS_HOST_UPDATE);
            }
            AppControlRulesetUtilities.withRulesetUpdateLock(context, "modify a rule in global ruleset", () -> {
                try (TNTransaction transaction = context.beginTransaction()) {
                    AppControlRuleset dbRuleset = AppControlRulesetPeer.getGlobalRuleset(transaction);
                    if (dbRuleset != null) {
                        AppControlRule rule = AppControlRulePeer.retrieveFromRulesetVersion(dbRuleset.getRulesetID(), dbRuleset.getVersion(),
                                ruleID, transaction);
                        if (rule == null) {
                            throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.applicationControlGlobalRule.globalRuleNotFound"));
                        }
                        // Only the description is copied; the stored SHA-256 and action stay as
                        // they were. The rule is saved in place without an incrementVersion call
                        // or host update.
                        rule.setDescription(requestRule.getDescription());
                        rule.validateBlockHashRule();
                        rule.save(transaction);
                        context.commit(transaction);
                    } else {
                        throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.applicationControlGlobalRule.globalRuleNotFound"));
                    }
                }
            });
        }
        // The result is read again through describeGlobalRule on a new connection, so it reflects
        // what was committed.
        return describeGlobalRule(request, ruleID);
    }

    @Override
    public void deleteGlobalRule(HttpServletRequest request, Long ruleID) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        DSMLog.setLogContext(context);

        List<Integer> hostsToUpdate = new ArrayList<>();
        try (TNConnection connection = context.beginConnection()) {
            hostsToUpdate.addAll(AppControlHostPeer.getHostIDsWithAppControlOn(true, connection));
        }
        if (!hasRightToUpdateAllComputer(hostsToUpdate, context)) {
            throw new NotAuthorizedException(PlatformResources.ERROR_FALLBACK_RIGHTS_HOST_UPDATE);
        }
        AppControlRulesetUtilities.withRulesetUpdateLock(context, "delete rules in global ruleset", () -> {
            try (TNTransaction transaction = context.beginTransaction()) {
                AppControlRuleset dbRuleset = AppControlRulesetPeer.getGlobalRuleset(transaction);
                if (dbRuleset != null) {
                    Integer ruleSetVersion = dbRuleset.getVersion();
                    AppControlRule dbRule = AppControlRulePeer.retrieveFromRulesetVersion(dbRuleset.getRulesetID(), ruleSetVersion, ruleID, transaction);
                    // A rule not found at the current version is ignored: nothing is written, the
                    // version is not bumped and the call returns normally.
                    if (dbRule != null) {
                        // Soft delete: the row stays and is marked with the version this deletion
                        // creates. For example, at ruleset version 7 the rule is marked 8 and the
                        // ruleset is then incremented. Searches skip it through the
                        // deleted-version check.
                        Integer versionAfterThisDeletion = ruleSetVersion + 1;
                        dbRule.setDeletedVersion(versionAfterThisDeletion);
                        dbRule.save(transaction);
                        AppControlRulesetPeer.incrementVersion(dbRuleset.getRulesetID(), transaction);
                        updateHosts(hostsToUpdate, transaction);
                        context.commit(transaction);
                    }
                }
            }
        });
    }

    /**
     * Public and not final, and addGlobalRules reads the limit through this method rather than
     * from the constant.
     */
    public int getMaxAddRulesNum() {
        return MAX_NUM_ADD_RULES;
    }

    /**
     * Always reports the action as BLOCK, whatever the stored action string is. A null description
     * becomes an empty string, and the last change date becomes the long from getTime(), or null
     * when it is unset.
     */
    private ApplicationControlGlobalRule convert(AppControlRule rule) {
        Long lastChangeDate = null;
        if (rule.getLastChangeDate() != null) {
            lastChangeDate = rule.getLastChangeDate().getTime();
        }
        return new ApplicationControlGlobalRule()
                .withRuleID(rule.getRuleID())
                .withSha256(rule.getSha256())
                .withDescription(rule.getDescription() == null ? "" : rule.getDescription())
                .withAction(ApplicationControlGlobalRule.Action.BLOCK)
                .withLastUpdatedAdministrator(rule.getLastChangeUser())
                .withLastUpdated(lastChangeDate);
    }

    /**
     * Builds a hash-only block rule: the action is fixed to block and size, path and file name are
     * cleared. A null description becomes empty and a null SHA-256 is left unset. The caller sets
     * the ruleset ID and version.
     */
    private static AppControlRule fromACGlobalRuleObject(ApplicationControlGlobalRule obj) {
        AppControlRule rule = new AppControlRule();
        rule.setAction("block");
        String description = "";
        if (obj.getDescription() != null) {
            description = obj.getDescription();
        }
        rule.setDescription(description);
        if (obj.getSha256() != null) {
            rule.setSha256(obj.getSha256());
        }
        rule.setSize(null);
        rule.setPath(null);
        rule.setFileName(null);

        return rule;
    }

    /**
     * Returns false at the first host without HOST_UPDATE. An empty host list passes, since there
     * is nothing to check.
     */
    private boolean hasRightToUpdateAllComputer(List<Integer> hostsToUpdate, Context context) {
        for (Integer hostID : hostsToUpdate) {
            if (!Security.canWithHost(context, Rights.QualifiedRight.HOST_UPDATE, hostID))
                return false;
        }
        return true;
    }

    private void updateHosts(List<Integer> hostsToUpdate, TNTransaction transaction) throws SQLException {
        // When rulesets are served from relays, all relays are flagged for update inside this same
        // transaction.
        if (Settings.loadSystemSettingAsBoolean(AppControlSettingEditable.serveRulesetsFromRelays, transaction)) {
            HostPeer.requireUpdateOnAllRelays(transaction);
        }
        // The update command waits until the transaction's changes are visible, so hosts are not
        // told to update before the new ruleset can be read. A failure is only logged and does not
        // fail the request that made the change.
        transaction.performWhenChangesVisible(() -> {
            try {
                new HostUpdateNowCommand(hostsToUpdate, transaction.getContext()).execute();
            } catch (Exception e) {
                log.error("Unable to update all affected hosts with the updated Global Ruleset", e);
            }
        });
    }
}
