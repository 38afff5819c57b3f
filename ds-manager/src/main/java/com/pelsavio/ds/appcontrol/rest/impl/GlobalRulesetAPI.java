/*
 * REST handlers for the single global ruleset of block-by-SHA-256 rules: they add rules, page
 * through its live rules and soft-delete one rule. Both write paths follow the same order. They
 * authorize, collect every host with App Control on, and require HOST_UPDATE on each of those
 * hosts. Inside withRulesetUpdateLock they then open a transaction, stamp changes with version
 * current+1, advance the ruleset version, and flag relays when the relay-serving setting is on.
 * Last, they queue a HostUpdateNowCommand for the collected hosts, which runs once the commit is
 * visible.
 */
package com.pelsavio.ds.appcontrol.rest.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.HostUpdateNowCommand;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.AppControlHostPeer;
import com.pelsavio.ds.appcontrol.db.AppControlRule;
import com.pelsavio.ds.appcontrol.db.AppControlRulePeer;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingEditable;
import com.pelsavio.ds.appcontrol.rest.api.IGlobalRulesetAPI;
import com.pelsavio.ds.appcontrol.rest.object.AddGlobalRulesetRulesRequest;
import com.pelsavio.ds.appcontrol.rest.object.AddGlobalRulesetRulesResponse;
import com.pelsavio.ds.appcontrol.rest.object.BlockHashRule;
import com.pelsavio.ds.appcontrol.rest.object.DescribeGlobalRulesetResponse;
import com.pelsavio.ds.appcontrol.rest.object.GlobalRuleset;
import com.pelsavio.ds.appcontrol.util.AppControlRulesetUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.impl.AuthorizedAPI;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("Duplicates")
public class GlobalRulesetAPI extends AuthorizedAPI implements IGlobalRulesetAPI {
    private static final Log log = LogFactory.getLog(GlobalRulesetAPI.class);
    /**
     * Upper bound on rules per add request; a request with 5001 rules is rejected before any
     * database work.
     */
    private static final int MAX_NUM_ADD_RULES = 5000;

    @Override
    public AddGlobalRulesetRulesResponse addGlobalRulesetRules(String sID, AddGlobalRulesetRulesRequest req) throws Exception {
        UserContext context = authorize(sID, AppControlPluginConstants.APP_CONTROL_RULESET_UPDATE);

        // Validation runs in this order: empty or missing list, then size cap, then per-rule
        // action and in-payload duplicate checks; all of it finishes before any connection is
        // opened.
        if (req.getRules() == null || req.getRules().isEmpty()) {
            throw new BadRequestException("Must specify list of rules");
        }

        if (req.getRules().size() > MAX_NUM_ADD_RULES) {
            throw new BadRequestException("Cannot add more than " + MAX_NUM_ADD_RULES + " rules in a single request");
        }

        //Ensure not adding duplicate rules
        Set<String> existingAddedRuleSha256s = new HashSet<>();
        for (BlockHashRule rule : req.getRules()) {
            if (rule.getAction() != BlockHashRule.Action.BLOCK) {
                throw new BadRequestException("action must be set to block");
            }
            // Catches repeats within the payload only, e.g. rules [a, b, a] fail on the third
            // entry; repeats against stored rules are checked later inside the transaction.
            if (existingAddedRuleSha256s.contains(rule.getSha256())) {
                throw new BadRequestException("Given payload contains duplicate block hash rule with sha256 " +
                        rule.getSha256());
            }
            existingAddedRuleSha256s.add(rule.getSha256());
        }

        // The host list is read once in its own connection, outside the lock, and the same list is
        // reused for the post-commit host update.
        List<Integer> hostsToUpdate = new ArrayList<>();
        try (TNConnection cn = context.beginConnection()) {
            hostsToUpdate.addAll(AppControlHostPeer.getHostIDsWithAppControlOn(true, cn));
        }

        // make sure the user has rights to update every computers that has App Control on
        if (!hasRightToUpdateAllComputer(hostsToUpdate, context)) {
            throw new BadRequestException(PlatformResources.ERROR_FALLBACK_RIGHTS_HOST_UPDATE.getString(context.getLocale()));
        }

        // The lock callback cannot assign a local variable, so the response is handed out through
        // this reference and read after withRulesetUpdateLock returns.
        final AtomicReference<AddGlobalRulesetRulesResponse> resRef = new AtomicReference<>();

        // The whole read-check-write sequence runs inside this callback; checked exceptions leave
        // it through rethrow, so they reach the caller unchanged.
        AppControlRulesetUtilities.withRulesetUpdateLock(context, "add rules in global ruleset", () -> {
            try {
                List<BlockHashRule> rules = new ArrayList<>();
                try (TNTransaction trn = context.beginTransaction()) {
                    AppControlRuleset global = AppControlRulesetPeer.getGlobalRuleset(trn);
                    // The global ruleset is created on first use, so the first add succeeds even
                    // when none exists yet.
                    if (global == null) {
                        global = AppControlRulesetUtilities.createGlobalRuleset(trn);
                    }

                    // Existence checks look at the current version while new rules are saved at
                    // the next one; e.g. at version 4 the check reads version 4, the rules are
                    // stored with version 5, and incrementVersion then moves the ruleset to 5.
                    Integer currentVersion = global.getVersion();
                    Integer newVersion = global.getVersion() + 1;
                    Long rulesetId = global.getRulesetID();

                    for (BlockHashRule ruleRest : req.getRules()) {
                        //Throw error if rule already exists
                        if (AppControlRulePeer.doesBlockHashRuleExist(rulesetId, currentVersion, ruleRest.getSha256(), trn)) {
                            // Thrown mid-loop, so rules already saved for this request are not
                            // committed; context.commit below is never reached.
                            throw new IllegalArgumentException("Rule already exist with sha256 " + ruleRest.getSha256());
                        }

                        AppControlRule rule = AppControlRule.fromRESTObject(ruleRest);
                        rule.setRulesetID(rulesetId);
                        rule.setRulesetVersion(newVersion);
                        rule.validateBlockHashRule();
                        rule.save(trn);
                        rules.add(rule.toBlockHashRuleRestObject());
                    }

                    // increment the global ruleset version if we have changes
                    if (rules.size() > 0) {
                        AppControlRulesetPeer.incrementVersion(rulesetId, trn);
                        if (Settings.loadSystemSettingAsBoolean(AppControlSettingEditable.serveRulesetsFromRelays, trn)) {
                            HostPeer.requireUpdateOnAllRelays(trn);
                        }

                        // The host update runs only after the committed changes are visible; its
                        // failure is logged and not propagated, so the caller still gets a
                        // successful response.
                        trn.performWhenChangesVisible(() -> {
                            try {
                                new HostUpdateNowCommand(hostsToUpdate, trn.getContext()).execute();
                            } catch (Exception e) {
                                log.error("Unable to update all affected hosts with the updated Global Ruleset", e);
                            }
                        });
                    }
                    context.commit(trn);
                } catch (IllegalArgumentException | IllegalStateException ex) {
                    throw new BadRequestException(ex.getMessage());
                } catch (ValidationException ex) {
                    throw new BadRequestException(ex.getMessage(context.getLocale()));
                }

                // The response echoes each rule as converted back from its saved database object.
                AddGlobalRulesetRulesResponse res = new AddGlobalRulesetRulesResponse().withRules(rules);
                resRef.set(res);
            }
            catch (Throwable t) {
                throw rethrow(t);
            }
        });

        return resRef.get();
    }

    @Override
    public DescribeGlobalRulesetResponse describeGlobalRuleset(String sID, Long ruleID, String ruleIDOp, Integer maxItems) throws Exception {
        // When no global ruleset exists, the response holds an empty GlobalRuleset instead of
        // raising an error.
        UserContext context = authorize(sID, AppControlPluginConstants.APP_CONTROL_RULESET_VIEW);

        try (TNConnection cn = context.beginConnection()) {
            AppControlRuleset global = AppControlRulesetPeer.getGlobalRuleset(cn);
            if (global == null) {
                return new DescribeGlobalRulesetResponse().withRuleset(new GlobalRuleset());
            }

            GlobalRuleset gbRuleset = new GlobalRuleset().withRules(new ArrayList<>());
            gbRuleset.setRulesetID(global.getRulesetID());
            gbRuleset.setVersion(global.getVersion());
            gbRuleset.setName(global.getName());
            gbRuleset.setDescription(global.getDescription());

            // Paging is keyed on the rule ID, using ruleID, ruleIDOp and maxItems; the ruleset
            // filter below is added on top of it.
            Criteria q = cappedPagingCriteria(AppControlRule.ACRULEID, ruleIDOp, ruleID, maxItems, context);

            // Do not show the deleted rules here
            q.where(AppControlRule.RULESETID.eq(global.getRulesetID()).and(AppControlRule.DELETEDVERSION.isNull()));

            List<AppControlRule> rules = AppControlRulePeer.doSelect(q, cn);
            // Results are reordered to match the paging operator before conversion.
            fixPagingResultOrder(ruleIDOp, rules);

            for (AppControlRule dbRule : rules) {
                BlockHashRule ruleRest = dbRule.toBlockHashRuleRestObject();
                gbRuleset.addRule(ruleRest);
            }

            return new DescribeGlobalRulesetResponse().withRuleset(gbRuleset);
        }
    }

    @Override
    public void deleteGlobalRulesetRule(String sID, Long ruleID) throws Exception {
        // Deletion is soft: the rule row is kept and marked with the version in which it was
        // deleted.
        UserContext context = authorize(sID, AppControlPluginConstants.APP_CONTROL_RULESET_UPDATE);

        List<Integer> hostsToUpdate = new ArrayList<>();
        try (TNConnection cn = context.beginConnection()) {
            hostsToUpdate.addAll(AppControlHostPeer.getHostIDsWithAppControlOn(true, cn));
        }

        // make sure the user has rights to update every computers that has App Control on
        if (!hasRightToUpdateAllComputer(hostsToUpdate, context)) {
            throw new BadRequestException(PlatformResources.ERROR_FALLBACK_RIGHTS_HOST_UPDATE.getString(context.getLocale()));
        }

        AppControlRulesetUtilities.withRulesetUpdateLock(context, "delete rules in global ruleset", () -> {
            try {
                try (TNTransaction trn = context.beginTransaction()) {
                    AppControlRuleset global = AppControlRulesetPeer.getGlobalRuleset(trn);
                    if (global == null){
                        // A missing global ruleset gets the same not-found message as a missing
                        // rule, so the caller cannot tell the two cases apart.
                        throw new NotFoundException("Rule with id " + ruleID + " does not exist in global ruleset");
                    }

                    Long rulesetId = global.getRulesetID();
                    Integer currentVersion = global.getVersion();
                    Integer newVersion = global.getVersion() + 1;

                    // The rule is looked up in the current version; e.g. at version 7 the rule
                    // must be live in 7, and it is then marked deleted in 8.
                    AppControlRule rule = AppControlRulePeer.retrieveFromRulesetVersion(rulesetId, currentVersion, ruleID, trn);
                    if (rule == null) {
                        throw new NotFoundException("Rule with id " + ruleID + " does not exist in global ruleset");
                    }

                    // Unlike the add path, the version is advanced here by setting it on the
                    // ruleset object directly. The stored hash is reset, the last-updated time is
                    // written, and the change is audited in the same transaction.
                    rule.setDeletedVersion(newVersion);
                    rule.save(trn);
                    global.setVersion(newVersion);
                    global.setHash("");

                    Date lastUpdated = new Date();
                    global.setProperty(AppControlRuleset.LASTUPDATED, lastUpdated);

                    global.save(trn);
                    global.auditUpdated(trn);

                    if (Settings.loadSystemSettingAsBoolean(AppControlSettingEditable.serveRulesetsFromRelays, trn)) {
                        HostPeer.requireUpdateOnAllRelays(trn);
                    }

                    trn.performWhenChangesVisible(() -> {
                        try {
                            new HostUpdateNowCommand(hostsToUpdate, trn.getContext()).execute();
                        } catch (Exception e) {
                            log.error("Unable to update all affected hosts with the updated Global Ruleset", e);
                        }
                    });
                    context.commit(trn);
                }
            } catch (Throwable t) {
                throw rethrow(t);
            }
        });
    }

    /**
     * Stops at the first host lacking HOST_UPDATE and returns false; an empty host list returns
     * true, so the check passes when no host has App Control on.
     */
    private boolean hasRightToUpdateAllComputer(List<Integer> hostIDs, Context context) {
        for (Integer hostID : hostIDs) {
            if (!Security.canWithHost(context, Rights.QualifiedRight.HOST_UPDATE, hostID)) {
                return false;
            }
        }
        return true;
    }

    // Rethrows any throwable unchanged without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler asks for no throws
        // clause. The cast is erased at runtime, so the original throwable propagates. The return
        // type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
