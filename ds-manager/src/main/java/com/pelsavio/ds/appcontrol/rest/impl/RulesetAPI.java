/*
 * REST handlers for local and shared (non-global) rulesets: creating one, describing one with
 * paged rules, listing them page by page, and deleting one. Creation follows one of two paths. It
 * delegates to CreateRulesetFromInventoryCommand, or it builds a shared ruleset and adds the
 * request's hash rules in one transaction. Either way it then pokes the host job scheduler.
 * Describe and list both leave out the global hash ruleset.
 */
package com.pelsavio.ds.appcontrol.rest.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.core.command.CreateRulesetFromInventoryCommand;
import com.pelsavio.ds.appcontrol.core.command.RulesetDeleteCommand;
import com.pelsavio.ds.appcontrol.db.AppControlRule;
import com.pelsavio.ds.appcontrol.db.AppControlRulePeer;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.appcontrol.rest.api.IRulesetAPI;
import com.pelsavio.ds.appcontrol.rest.object.CreateRulesetRequest;
import com.pelsavio.ds.appcontrol.rest.object.CreateRulesetResponse;
import com.pelsavio.ds.appcontrol.rest.object.DescribeRulesetResponse;
import com.pelsavio.ds.appcontrol.rest.object.ListRulesetsResponse;
import com.pelsavio.ds.appcontrol.rest.object.Rule;
import com.pelsavio.ds.appcontrol.rest.object.Ruleset;
import com.pelsavio.ds.appcontrol.rules.AppControlRulesUpdate;
import com.pelsavio.ds.appcontrol.rules.HashRuleInfo;
import com.pelsavio.ds.appcontrol.util.AppControlRulesetUtilities;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.rest.impl.AuthorizedAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

public class RulesetAPI extends AuthorizedAPI implements IRulesetAPI {
    @Override
    public CreateRulesetResponse createRuleset(String sID,
                                               CreateRulesetRequest req) throws Exception {
        UserContext context = authorize(sID, AppControlPluginConstants.APP_CONTROL_RULESET_CREATE);

        AppControlRuleset ruleset;
        // An inventory ID takes precedence; when it is present, any rules in the request are
        // ignored.
        if (req.getInventoryId() != null) {
            try {
                CreateRulesetFromInventoryCommand command = new CreateRulesetFromInventoryCommand(req.getInventoryId(), context);
                command.execute();
                ruleset = (AppControlRuleset) command.getSaved();
            }
            catch (IllegalStateException ex) {
                throw new BadRequestException(ex.getMessage());
            }
            catch (ObjectNotFoundSQLException ex) {
                throw new NotFoundException("No inventory exists with id " + req.getInventoryId());
            }
        }
        else if (req.getRuleset() != null && req.getRuleset().getRules() != null && !req.getRuleset().getRules().isEmpty()) {
            try(TNTransaction trn = context.beginTransaction()) {
                // validate data and assign them to variables for later use
                Ruleset requestRuleset = req.getRuleset();
                // The shared ruleset is created in the same transaction as its rules, so a
                // rejected rule later in the loop leaves nothing committed.
                ruleset = AppControlRulesetUtilities.createSharedRuleset(requestRuleset.getName(), requestRuleset.getDescription(), trn);
                Map<HashRuleInfo, String> hashRuleInfoActionMap = new HashMap<>();
                for (Rule rule : requestRuleset.getRules()) {
                    // Only sha256, size and action may be set on each rule; file name and path are
                    // rejected outright.
                    if (rule.getFileName() != null) {
                        throw new BadRequestException("Filename must not be set in the rule object but it is set to " + rule.getFileName());
                    }
                    if (rule.getPath() != null) {
                        throw new BadRequestException("Path must not be set in the rule object but it is set to " + rule.getPath());
                    }
                    if (rule.getAction() == null) {
                        throw new BadRequestException("Action must be set in the rule object");
                    }

                    AppControlRule.validateSha256(rule.getSha256());
                    AppControlRule.validateSize(rule.getSize());
                    AppControlRule.validateAction(rule.getAction().getValue());

                    HashRuleInfo hashRuleInfo = new HashRuleInfo(rule.getSha256(), rule.getSize());
                    // Rules are keyed by their (sha256, size) pair and mapped to an action value,
                    // and the whole map is handed to addRules at once.
                    hashRuleInfoActionMap.put(hashRuleInfo, rule.getAction().getValue());
                }

                AppControlRulesUpdate.addRules(ruleset.getRulesetID(), hashRuleInfoActionMap, trn);

                context.commit(trn);
            }
            catch (IllegalArgumentException | IllegalStateException | ValidationException ex) {
                throw new BadRequestException(ex.getMessage());
            }
        }
        else{
            throw new BadRequestException("must specify an inventory ID or a list of rules");
        }

        // Reached only after a successful creation on either path; no poke happens when the
        // request is rejected.
        Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());

        return new CreateRulesetResponse().withRulesetID(ruleset.getRulesetID());
    }

    @Override
    public DescribeRulesetResponse describeRuleset(String sID, Long id, Long ruleID, String ruleIDOp, Integer maxItems) throws Exception {
        UserContext context = authorize(sID, AppControlPluginConstants.APP_CONTROL_RULESET_VIEW);

        try (TNConnection cn = context.beginConnection()) {
            AppControlRuleset dbRuleset = AppControlRulesetPeer.retrieveByPK(id, cn);
            // A global ruleset is treated like a missing one, so both end up as 404 through the
            // handler below.
            if (dbRuleset.isGlobal()) {
                throw new ObjectNotFoundSQLException("Local / Shared ruleset does not exist for the given ID: " + id);
            }

            Ruleset ruleset = new Ruleset();
            ruleset.setRulesetID(dbRuleset.getRulesetID());
            ruleset.setName(dbRuleset.getName());
            ruleset.setVersion(dbRuleset.getVersion());
            ruleset.setDescription(dbRuleset.getDescription());

            Criteria q = cappedPagingCriteria(AppControlRule.ACRULEID, ruleIDOp, ruleID, maxItems, context);

            // Only a ruleset filter is added, with no deleted-version condition, so every rule row
            // of the ruleset that matches the paging is returned.
            q.where(AppControlRule.RULESETID.eq(id));
            List<AppControlRule> rules = AppControlRulePeer.doSelect(q, cn);
            fixPagingResultOrder(ruleIDOp, rules);

            for (AppControlRule dbRule : rules) {
                Rule rule = dbRule.toRuleRestObject();
                ruleset.addRule(rule);
            }

            return new DescribeRulesetResponse().withRuleset(ruleset);
        }
        catch (ObjectNotFoundSQLException e) {
            throw new NotFoundException("No ruleset exists with id " + id);
        }
    }

    @Override
    public ListRulesetsResponse listRulesets(String sID, Long rulesetID, String rulesetIDOp, Integer maxItems) throws Exception {
        UserContext context = authorize(sID, AppControlPluginConstants.APP_CONTROL_RULESET_VIEW);

        ListRulesetsResponse res = new ListRulesetsResponse();

        try (TNConnection cn = context.beginConnection()) {
            Criteria q = cappedPagingCriteria(AppControlRuleset.ACRULESETID, rulesetIDOp, rulesetID, maxItems, context);
            // Removes the global hash ruleset from the page, so listed IDs can skip over its ID.
            q.and(new Where(AppControlRuleset.TYPE, Where.NOT_EQUAL, AppControlRuleset.RULESET_TYPE_GLOBAL_HASH));

            List<AppControlRuleset> rulesets = AppControlRulesetPeer.doSelect(q, cn);
            fixPagingResultOrder(rulesetIDOp, rulesets);

            for(AppControlRuleset ruleset : rulesets){
                res.addRuleset(ruleset.getRulesetSummary());
            }
        }

        return res;
    }

    @Override
    public void deleteRuleset(String sID, Long id) throws Exception {
        // Only authenticates the session; the deletion work is all done by RulesetDeleteCommand.
        UserContext context = authenticate(sID);
        new RulesetDeleteCommand(id, context).execute();
    }
}
