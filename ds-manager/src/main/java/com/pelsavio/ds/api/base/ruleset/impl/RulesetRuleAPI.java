/*
 * Serves the rule endpoints within one ruleset: list, search, describe, modify and delete. Reads
 * use a plain connection and hide three cases as not found: rules of global rulesets, soft-deleted
 * rules (those with a non-null deleted version) and rules that belong to a different ruleset.
 * Modify and delete run inside a transaction. When the ruleset actually changed, they call
 * updateHosts before committing, which defers a host update until the changes are visible. convert
 * maps each row to the API rule shape.
 */
package com.pelsavio.ds.api.base.ruleset.impl;

import com.dranotix.manager.core.command.HostUpdateNowCommand;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.ruleset.contract.IRulesetRuleAPI;
import com.pelsavio.ds.api.base.ruleset.objects.ApplicationControlRule;
import com.pelsavio.ds.api.base.ruleset.objects.ApplicationControlRules;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.appcontrol.db.AppControlRule;
import com.pelsavio.ds.appcontrol.db.AppControlRulePeer;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingEditable;
import com.pelsavio.ds.appcontrol.models.AppControlRuleCollection;
import com.pelsavio.ds.appcontrol.models.AppControlRuleCollectionFactory;
import com.pelsavio.ds.appcontrol.rules.AppControlRulesUpdate;
import com.pelsavio.ds.appcontrol.rules.FileRuleInfo;
import com.pelsavio.ds.appcontrol.rules.HashRuleInfo;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.DSMLog;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class RulesetRuleAPI extends API<Long> implements IRulesetRuleAPI
{
    /**
     * Maps public search field names to rule columns. lastUpdatedAdministrator filters on the user
     * who last changed the rule, by foreign key.
     */
    public RulesetRuleAPI()
    {
        super(AppControlRule.getSchemaTableStatic());

        addStringSearchColumn("sha256", AppControlRule.SHA256.getName());
        addStringSearchColumn("path", AppControlRule.PATH.getName());
        addStringSearchColumn("fileName", AppControlRule.FILENAME.getName());
        addChoiceSearchColumn("action", AppControlRule.ACTION.getName(), APIEnum.getValueMap(ApplicationControlRule.Action.class));
        addNumericSearchColumn("size", AppControlRule.SIZE.getName());
        addForeignKeySearchColumn("lastUpdatedAdministrator", AppControlRule.LASTCHANGEUSER.getName());
        addDateSearchColumn("lastUpdated", AppControlRule.LASTCHANGEDATE.getName());
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.pelsavio.ds.api.base.ruleset.contract.IRulesetRuleAPI#listRulesetRules(javax.servlet.http.HttpServletRequest
     * , java.lang.Long)
     */
    @Override
    public ApplicationControlRules listRulesetRules(HttpServletRequest request, Long rulesetID) throws Exception 
    {
        // Delegates to the search with no filter, so listing and searching share one query.
        return searchRulesetRules(request, rulesetID, null);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.pelsavio.ds.api.base.ruleset.contract.IRulesetRuleAPI#searchRulesetRules(javax.servlet.http.HttpServletRequest
     * , java.lang.Long, com.pelsavio.ds.api.SearchFilter)
     */
    @Override
    public ApplicationControlRules searchRulesetRules(HttpServletRequest request, Long rulesetID, SearchFilter searchFilter) throws Exception 
    {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        DSMLog.setLogContext(context);

        List<AppControlRule> rules = new ArrayList<AppControlRule>();
        try (TNConnection connection = context.beginConnection())
        {
            // Global rulesets are reported as not found
            if (AppControlRulesetPeer.isRulesetGlobal(rulesetID, connection)) throw new NotFoundException();
            
            // The caller's filter is narrowed to this ruleset and to rules with no deleted
            // version, so soft-deleted rules never appear.
            Criteria criteria = getFilteredCriteria(searchFilter, context)
                .and(AppControlRule.RULESETID.eq(rulesetID))
                .and(AppControlRule.DELETEDVERSION.isNull());

            rules.addAll(AppControlRulePeer.doSelect(criteria, connection));

            // Counts database rows before post-filtering. ResponseItemCount, set below, holds the
            // number actually returned.
            request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", rules.size());
            filterPostProcess(searchFilter, rules);
        }

        ApplicationControlRules resultList = new ApplicationControlRules();

        for (AppControlRule rule : rules) resultList.add(convert(rule));

        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", resultList.size());
        return resultList;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.pelsavio.ds.api.base.ruleset.contract.IRulesetRuleAPI#describeRulesetRule(javax.servlet.http.HttpServletRequest
     * , java.lang.Long, java.lang.Long)
     */
    @Override
    public ApplicationControlRule describeRulesetRule(HttpServletRequest request, Long rulesetID, Long ruleID) throws Exception
    {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        DSMLog.setLogContext(context);

        AppControlRule dbRule;
        try (TNConnection connection = context.beginConnection())
        {
            // Global rulesets are reported as not found
            if (AppControlRulesetPeer.isRulesetGlobal(rulesetID, connection)) throw new NotFoundException();
            
            // Checks run in order: global ruleset, soft-deleted rule, then ownership. A rule ID
            // from another ruleset fails with a message carrying that ID, not with a bare not
            // found.
            dbRule = AppControlRulePeer.retrieveByPK(ruleID, connection);
            if (dbRule.getDeletedVersion() != null) throw new NotFoundException();
            if (!(dbRule.getRulesetID().equals(rulesetID)))
            {
                throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.rulesetRule.notAssignedToRuleset", new Object[] {ruleID}));
            }
        }

        return convert(dbRule);
    }

    @Override
    public ApplicationControlRule modifyRulesetRule(HttpServletRequest request, Long rulesetID, Long ruleID, ApplicationControlRule rule) throws Exception
    {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        DSMLog.setLogContext(context);

        if (rule == null)
        {
            throw new BadRequestException();
        }

        // Action is the only field this method acts on. With a null action the transaction is
        // skipped and the rule is simply re-read and returned.
        if (rule.getAction() != null)
        {
            try (TNTransaction transaction = context.beginTransaction())
            {                
                AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, transaction);
                if (ruleset.isGlobal()) throw new NotFoundException();
                
                AppControlRule dbRule = AppControlRulePeer.retrieveByPK(ruleID, transaction);
                if (dbRule.getDeletedVersion() != null) throw new NotFoundException();

                if (!dbRule.getRulesetID().equals(rulesetID))
                {
                    throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.rulesetRule.notAssignedToRuleset", new Object[] {ruleID}));
                }

                // Changes are gathered on a collection chosen for this ruleset, and
                // commitRuleChanges reports whether the ruleset changed.
                AppControlRuleCollection ruleCollection = AppControlRuleCollectionFactory.getRuleCollection(ruleset);

                // Same action, do nothing
                if (!rule.getAction().toString().equalsIgnoreCase(dbRule.getAction()))
                {
                    ruleCollection.addUpdateRule(dbRule);
                }

                boolean rulesetChanged = ruleCollection.commitRuleChanges(rulesetID, transaction);
                // The commit happens only when something changed. Hosts are scheduled for update
                // inside the same transaction, so the deferred push is tied to this commit.
                if (rulesetChanged)
                {
                    updateHosts(rulesetID, transaction);
                    context.commit(transaction);
                }
            }
        }

        AppControlRule dbRule;
        // The rule is re-read through a new connection after the transaction closes, so the
        // response reflects what was committed.
        try (TNConnection connection = context.beginConnection())
        {
            dbRule = AppControlRulePeer.retrieveByPK(ruleID, connection);
        }

        return convert(dbRule);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.pelsavio.ds.api.base.ruleset.contract.IRulesetRuleAPI#deleteRulesetRule(javax.servlet.http.HttpServletRequest
     * , java.lang.Long, java.lang.Long)
     */
    @Override
    public void deleteRulesetRule(HttpServletRequest request, Long rulesetID, Long ruleID) throws Exception
    {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        DSMLog.setLogContext(context);

        AppControlRuleset ruleset = null;
        // The ruleset is assigned before the rule is looked up. The catch below uses that to tell
        // which lookup failed.
        try (TNTransaction transaction = context.beginTransaction())
        {
            ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, transaction);
            if (ruleset.isGlobal()) throw new NotFoundException();
            
            AppControlRule rule = AppControlRulePeer.retrieveByPK(ruleID, transaction);
            if (!rule.getRulesetID().equals(rulesetID))
            {
                throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.rulesetRule.notAssignedToRuleset", new Object[] {ruleID}));
            }

            boolean ruleDeleted = false;
            // Removal depends on the ruleset kind: file rulesets match on hash, path, size and
            // file name, and hash rulesets on hash and size only. A ruleset of neither kind leaves
            // ruleDeleted false, and nothing is committed.
            if (ruleset.isFileRuleset())
            {
                ruleDeleted = AppControlRulesUpdate.deleteFileRule(rulesetID, new FileRuleInfo(rule.getSha256(), rule.getPath(), rule.getSize(), rule.getFileName()), transaction);
            }
            else if (ruleset.isHashRuleset())
            {
                ruleDeleted = AppControlRulesUpdate.deleteRule(rulesetID, new HashRuleInfo(rule.getSha256(), rule.getSize()), transaction);
            }

            if (ruleDeleted)
            {
                updateHosts(rulesetID, transaction);
                context.commit(transaction);
            }
        }
        catch (ObjectNotFoundSQLException e)
        {
            // If we found the ruleset don't throw not found
            if (ruleset == null) throw e;
        }
    }   
    
    /**
     * Collects the IDs of hosts assigned this ruleset into a set, which drops duplicates. If the
     * system setting to serve rulesets from relays is on, it also marks every relay as needing an
     * update. The push to hosts is deferred until the transaction's changes are visible, so hosts
     * do not fetch the ruleset before the commit.
     */
    private void updateHosts(Long rulesetID, TNTransaction transaction) throws SQLException
    {
        Set<Integer> hostsToUpdate = new HashSet<Integer>();
        hostsToUpdate.addAll(AppControlRulesetPeer.getHostIDsWithRuleset(rulesetID, transaction));

        boolean sendToRelay = Settings.loadSystemSettingAsBoolean(AppControlSettingEditable.serveRulesetsFromRelays, transaction);
        if (sendToRelay)
        {                    
            HostPeer.requireUpdateOnAllRelays(transaction);
        }

        transaction.performWhenChangesVisible(() -> 
        {
            try
            {
                // The host set is copied into a list for the command, which runs under the
                // transaction's context after the commit.
                new HostUpdateNowCommand(new ArrayList<Integer>(hostsToUpdate), transaction.getContext()).execute();
            }
            catch (Exception e)
            {
                // A failed push is logged, not thrown. The rule change is already committed by
                // now, so the request still succeeds.
                log.error("Unable to update all affected hosts with the updated Global Ruleset", e);
            }
        });
    }

    /**
     * Builds the API rule from a row. A null last-change date stays null, and the stored action
     * string goes through Action.forValue.
     */
    private ApplicationControlRule convert(AppControlRule rule)
    {
        Long lastChangeDate = null;
        if (rule.getLastChangeDate() != null)
        {
            lastChangeDate = rule.getLastChangeDate().getTime();
        }

        return new ApplicationControlRule().withAction(ApplicationControlRule.Action.forValue(rule.getAction())).withFileName(rule.getFileName()).withLastUpdated(lastChangeDate)
            .withLastUpdatedAdministrator(rule.getLastChangeUser()).withPath(rule.getPath()).withRuleID(rule.getRuleID()).withSha256(rule.getSha256()).withSize(rule.getSize());
    }
}
