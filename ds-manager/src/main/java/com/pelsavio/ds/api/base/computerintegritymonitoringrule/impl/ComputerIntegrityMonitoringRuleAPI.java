/*
 * Serves the REST calls that list, describe, modify and reset integrity monitoring rules as they
 * apply to one computer, merging each assigned rule with the computer's own override and any
 * overrides on its policy inheritance chain. Each public call reads the user context from a
 * request attribute, checks the computer and the host-update right, then asks
 * ComputerIntegrityMonitoringAPI which rule IDs are assigned. getWrapper builds the merged view
 * inside an open connection, and convert turns it into the response object. Modify and reset write
 * or delete the host-level IntegrityRuleOverride row in a transaction, audit the host, run a host
 * save and poke the host scheduler, then reread the rule for the response.
 */
package com.pelsavio.ds.api.base.computerintegritymonitoringrule.impl;

import com.dranotix.commoncore.general.ParametersImpl;
import com.dranotix.manager.core.command.HostSaveCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.screens.objects.HostStatus;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;
import com.pelsavio.ds.api.base.computer.impl.ComputerUtil;
import com.pelsavio.ds.api.base.computerintegritymonitoring.impl.ComputerIntegrityMonitoringAPI;
import com.pelsavio.ds.api.base.computerintegritymonitoringrule.contract.IComputerIntegrityMonitoringRuleAPI;
import com.pelsavio.ds.api.base.integritymonitoringrule.objects.IntegrityMonitoringRule;
import com.pelsavio.ds.api.base.integritymonitoringrule.objects.IntegrityMonitoringRuleWithOverrides;
import com.pelsavio.ds.api.base.integritymonitoringrule.objects.IntegrityMonitoringRules;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverride;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverridePeer;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no instance state besides the static logger: every call creates its own
 * ComputerIntegrityMonitoringAPI and opens and closes its own connections and transactions.
 */
@SuppressWarnings("unused")
public class ComputerIntegrityMonitoringRuleAPI implements IComputerIntegrityMonitoringRuleAPI {

    static final Log log = LogFactory.getLog(ComputerIntegrityMonitoringRuleAPI.class);

    // Note that all methods in this API assume computerID is non-null.

    @SuppressWarnings("Duplicates")
    @Override
    public IntegrityMonitoringRules listIntegrityMonitoringRulesOnComputer(HttpServletRequest request, Integer computerID, Boolean overrides) throws Exception {
        // Every connection and transaction below comes from this context, so a request without the
        // attribute fails at its first use.
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // A null value is treated like false.
        boolean overridesOnly = ((overrides != null) && overrides);

        // Validate the computer ID and rights
        HostStatus hostStatus = ComputerUtil.validateComputerID(
                computerID, Rights.QualifiedRight.HOST_UPDATE, "IM", userContext);

        // The host is needed only for its security profile ID, which is the start of the
        // inheritance chain.
        Host host = hostStatus.getHost();

        ComputerIntegrityMonitoringAPI computerIntegrityMonitoringAPI = new ComputerIntegrityMonitoringAPI();
        // The assigned IDs are always fetched with the flag fixed to false, whatever this call's
        // overrides flag is, so filtering by overrides happens later in this class.
        ModuleRuleIDs integrityMonitoringRuleIDs =
                computerIntegrityMonitoringAPI
                        .listIntegrityMonitoringRuleIDsOnComputer(request, computerID, Boolean.FALSE)
                        .getAssignedRuleIDs();

        // If host has no IM rules we can return early
        IntegrityMonitoringRules integrityMonitoringRules = new IntegrityMonitoringRules();
        // The item-count attribute is set on the early return too, so callers always get a count,
        // here 0.
        if (integrityMonitoringRuleIDs == null) {
            request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", integrityMonitoringRules.size());
            return integrityMonitoringRules;
        }

        // First we need to get a list of all the IntegrityMonitoringRuleWithOverrides objects.
        // Once they are all in memory we can apply filtering.
        List<IntegrityMonitoringRuleWithOverrides> wrapperList = new ArrayList<>();
        // One connection serves every rule lookup. It closes once all wrappers are built, and
        // conversion below runs without it.
        try (TNConnection conn = userContext.beginConnection()) {
            // Start with list of policy IDs we want to inherit rules from
            List<Integer> chain = new ArrayList<>();
            // With overridesOnly the chain stays empty, so getWrapper applies only the host's own
            // override and skips both policy overrides and the rule's defaults.
            if (!overridesOnly) {
                chain = SecurityProfileChainUtils.getProfileInheritanceChain(host.getSecurityProfileID(), conn);
            }

            // Loop through list of available rules
            for (Integer ruleID : integrityMonitoringRuleIDs) {
                // One wrapper per assigned ID, in iteration order. Each costs one rule fetch, one
                // host-override query and one query per chain policy: 10 rules on a 3-policy chain
                // run 10 × (1 + 1 + 3) = 50 queries.
                wrapperList.add(getWrapper(computerID, chain, ruleID, overridesOnly, conn));
            }
        }

        // Now handle overridesOnly filtering here (vs in getWrapper)
        // in order to only return non-null objects.
        for (IntegrityMonitoringRuleWithOverrides wrapper : wrapperList) {
            // When overridesOnly is false every wrapper is converted. When it is true, rules with
            // no override are dropped, so the result can be shorter than the assigned-ID list.
            if (!overridesOnly || wrapper.hasOverrides()) {
                // convert needs no open connection; the rule summary it reads is filled in through
                // the user context.
                integrityMonitoringRules.add(convert(wrapper, overridesOnly, userContext));
            }
        }

        // Set response size attribute
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", integrityMonitoringRules.size());
        // The count attribute always matches the size of the returned list.
        return integrityMonitoringRules;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public IntegrityMonitoringRule describeIntegrityMonitoringRuleOnComputer(HttpServletRequest request, Integer computerID, Integer integrityMonitoringRuleID, Boolean overrides) throws Exception {
        // Passing true means a rule that does not exist, or that is not assigned to the computer,
        // ends in a NotFoundException instead of a null result.
        return getIntegrityMonitoringRuleOnComputer(request, computerID, integrityMonitoringRuleID, overrides, true);
    }

    @SuppressWarnings("Duplicates")
    @Override
    public IntegrityMonitoringRule modifyIntegrityMonitoringRuleOnComputer(HttpServletRequest request, Integer computerID, Integer integrityMonitoringRuleID, IntegrityMonitoringRule requestIntegrityMonitoringRule, Boolean overrides) throws Exception {

        // Read before any check, so the body check below runs before the computer ID is validated.
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // The parameter in the body should not be null
        if (requestIntegrityMonitoringRule == null) {
            // A missing body is rejected before the computer is looked up, so even an unknown
            // computer gets a bad-request error here.
            throw new BadRequestException();
        }

        // Validate the computer ID and rights
        HostStatus hostStatus = ComputerUtil.validateComputerID(
                computerID, Rights.QualifiedRight.HOST_UPDATE, "IM", userContext);
        Host host = hostStatus.getHost();

        ComputerIntegrityMonitoringAPI computerIntegrityMonitoringAPI = new ComputerIntegrityMonitoringAPI();
        ModuleRuleIDs integrityMonitoringRuleIDs =
                computerIntegrityMonitoringAPI
                        .listIntegrityMonitoringRuleIDsOnComputer(request, computerID, Boolean.FALSE)
                        .getAssignedRuleIDs();

        // If no IDs come back, or the rule is not among them, nothing is written and the final
        // reread throws NotFoundException.
        if (integrityMonitoringRuleIDs != null) {
            // Check if computer has the rule assigned to it
            Integer ruleID = null;
            // After the scan, ruleID holds the matching assigned ID, or null if the rule is not
            // assigned.
            for (Integer id : integrityMonitoringRuleIDs) {
                if (id.equals(integrityMonitoringRuleID)) {
                    ruleID = id;
                }
            }

            if (ruleID != null) {

                // Check if override available for rule, create new if not
                IntegrityRuleOverride override = null;
                // A short-lived connection finds any existing host-level override for this host
                // and rule. Only the first matching row is used.
                try (TNConnection conn = userContext.beginConnection()) {
                    Criteria criteria = new Criteria();
                    criteria.and(new Where("HostID", computerID));
                    criteria.and(new Where("IntegrityRuleID", ruleID));

                    List<IntegrityRuleOverride> ruleOverrides = IntegrityRuleOverridePeer.doSelect(criteria, conn);
                    if (!ruleOverrides.isEmpty()) {
                        override = ruleOverrides.get(0);
                    }
                }

                // A fresh override is in memory only until it is saved, and isNew later tells
                // whether there is a stored row to delete.
                if (override == null) {
                    override = new IntegrityRuleOverride();
                    override.setHostID(computerID);
                    override.setIntegrityRuleID(ruleID);
                }

                // Apply the IntegrityMonitoringRule parameter to this object
                boolean updated = IntegrityMonitoringRuleWithOverrides.update(override, requestIntegrityMonitoringRule);

                // Validate supplied IntegrityMonitoringRule parameter before pushing it down to the DB
                try (TNConnection conn = userContext.beginConnection()) {
                    // Validation runs after the request values are applied in memory but before
                    // any save, so if a validator throws, nothing has been written yet.
                    IntegrityRule integrityRule = IntegrityRulePeer.retrieveByPK(ruleID, conn);
                    // The summary fields are filled in before validating, just as convert fills
                    // them in before reading the rule.
                    integrityRule.populateSummaryFields(null, null, userContext);
                    IntegrityMonitoringRuleWithOverrides.validateReadOnlyFields(integrityRule, requestIntegrityMonitoringRule);
                    IntegrityMonitoringRuleWithOverrides.validateRecommendationsMode(integrityRule, requestIntegrityMonitoringRule);
                }

                // Writes happen only when update reports that the request changed the override.
                if (updated) {
                    boolean changed = false;
                    try (TNTransaction tx = userContext.beginTransaction()) {
                        // Save the override, or delete it if it no longer has any effect
                        if (override.hasEffect()) {
                            // The override is validated before it is saved, inside the same
                            // transaction.
                            override.validate();
                            override.save(tx);
                            changed = true;
                        } else if (!override.isNew()) {
                            // An override that exists in the database but no longer has any effect
                            // is removed. A new override with no effect is neither saved nor
                            // deleted, so changed stays false and nothing is audited.
                            override.delete(tx);
                            changed = true;
                        }

                        // Auditing, flagging the host for update and committing happen only when a
                        // row was saved or deleted.
                        if (changed) {
                            host.auditUpdated(tx);
                            HostPeer.requireUpdateOnHost(computerID, tx);
                            // The commit comes before the host save and the scheduler poke, so
                            // both run after the override change is stored.
                            tx.commit();

                            // The host save runs inside the transaction's try block but after the
                            // commit.
                            new HostSaveCommand(host, userContext).execute();

                            // Wakes the host job scheduler for this tenant so the pending host
                            // update is picked up.
                            Scheduler.poke(JobScheduler.Type.HOST, null, userContext.getTenantInfo());
                        }
                    }
                }
            }
        }

        // Rereads the rule after any write and honours the caller's overrides flag. Passing true
        // makes an unassigned rule a NotFoundException.
        return getIntegrityMonitoringRuleOnComputer(request, computerID, integrityMonitoringRuleID, overrides, true);
    }

    @SuppressWarnings("Duplicates")
    @Override
    public IntegrityMonitoringRule resetIntegrityMonitoringRuleOnComputer(HttpServletRequest request, Integer computerID, Integer integrityMonitoringRuleID, Boolean overrides) throws Exception {

        // Reset removes only the host-level override; policy-level overrides on the chain are left
        // alone.
        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // Validate the computer ID and rights
        HostStatus hostStatus = ComputerUtil.validateComputerID(
                computerID, Rights.QualifiedRight.HOST_UPDATE, "IM", userContext);
        Host host = hostStatus.getHost();

        ComputerIntegrityMonitoringAPI computerIntegrityMonitoringAPI = new ComputerIntegrityMonitoringAPI();
        ModuleRuleIDs integrityMonitoringRuleIDs =
                computerIntegrityMonitoringAPI
                        .listIntegrityMonitoringRuleIDsOnComputer(request, computerID, Boolean.FALSE)
                        .getAssignedRuleIDs();

        if (integrityMonitoringRuleIDs != null) {
            // Check if computer has the rule assigned to it
            Integer ruleID = null;
            // The scan stops at the first match.
            for (Integer id : integrityMonitoringRuleIDs) {
                if (id.equals(integrityMonitoringRuleID)) {
                    ruleID = id;
                    break;
                }
            }

            if (ruleID != null) {

                // Check if override available for rule; if not it is already reset
                IntegrityRuleOverride integrityRuleOverride = null;
                // Looks for the host-level override row; if there is none, the rule already shows
                // its inherited values.
                try (TNConnection conn = userContext.beginConnection()) {
                    Criteria criteria = new Criteria();
                    criteria.and(new Where("HostID", computerID));
                    criteria.and(new Where("IntegrityRuleID", ruleID));

                    List<IntegrityRuleOverride> ruleOverrides = IntegrityRuleOverridePeer.doSelect(criteria, conn);
                    if (!ruleOverrides.isEmpty()) {
                        integrityRuleOverride = ruleOverrides.get(0);
                    }
                }

                // With no override there is nothing to delete, so there is no audit, no host save
                // and no scheduler poke.
                if (integrityRuleOverride != null) {
                    try (TNTransaction transaction = userContext.beginTransaction()) {
                        // The delete, the audit and the update flag share one transaction and are
                        // committed together.
                        integrityRuleOverride.delete(transaction);
                        host.auditUpdated(transaction);
                        HostPeer.requireUpdateOnHost(computerID, transaction);
                        transaction.commit();
                    }

                    // The host save and the poke run only after the transaction has closed.
                    new HostSaveCommand(host, userContext).execute();
                    Scheduler.poke(JobScheduler.Type.HOST, null, userContext.getTenantInfo());
                }
            }
        }

        // Return null instead of throwing if the rule is not assigned to the computer
        return getIntegrityMonitoringRuleOnComputer(request, computerID, integrityMonitoringRuleID, overrides, false);
    }

    /**
     * Shared read path for describe, modify and reset. It builds the merged wrapper for one
     * assigned rule. If the rule is not assigned, it throws NotFoundException when
     * throwNotFoundException is true and returns null when it is false.
     */
    private IntegrityMonitoringRule getIntegrityMonitoringRuleOnComputer(HttpServletRequest request, Integer computerID, Integer integrityMonitoringRuleID, Boolean overrides, boolean throwNotFoundException) throws Exception {

        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // A null value is treated like false.
        boolean overridesOnly = ((overrides != null) && overrides);

        // Validate the computer ID and rights
        HostStatus hostStatus = ComputerUtil.validateComputerID(
                computerID, Rights.QualifiedRight.HOST_UPDATE, "IM", userContext);
        Host host = hostStatus.getHost();

        ComputerIntegrityMonitoringAPI computerIntegrityMonitoringAPI = new ComputerIntegrityMonitoringAPI();
        ModuleRuleIDs integrityMonitoringRuleIDs =
                computerIntegrityMonitoringAPI
                        .listIntegrityMonitoringRuleIDsOnComputer(request, computerID, Boolean.FALSE)
                        .getAssignedRuleIDs();

        // A null ID list skips the lookup and goes straight to the not-found handling below.
        if (integrityMonitoringRuleIDs != null) {
            IntegrityMonitoringRuleWithOverrides wrapper = null;

            // Loop through available rules
            for (Integer ruleID : integrityMonitoringRuleIDs) {
                // A connection is opened only for the matching rule, so unassigned IDs cost no
                // database work.
                if (ruleID.equals(integrityMonitoringRuleID)) {
                    try (TNConnection conn = userContext.beginConnection()) {

                        // Retrieve the IntegrityMonitoringRuleWithOverrides object
                        // Start with list of policy IDs we want to inherit rules from
                        List<Integer> chain = new ArrayList<>();
                        if (!overridesOnly) {
                            chain = SecurityProfileChainUtils.getProfileInheritanceChain(host.getSecurityProfileID(), conn);
                        }
                        // The chain is empty when overridesOnly is true, the same as in the list
                        // call.
                        wrapper = getWrapper(computerID, chain, ruleID, overridesOnly, conn);
                    }
                }
            }

            // The wrapper is non-null only when the requested rule is among the assigned IDs.
            if (wrapper != null) {
                // Handle overridesOnly filtering
                if (overridesOnly && !wrapper.hasOverrides()) {
                    // An empty IntegrityMonitoringRule, not null or an error, is returned when
                    // only overrides are wanted and there are none.
                    return new IntegrityMonitoringRule();
                }

                return convert(wrapper, overridesOnly, userContext);
            }
        }

        // Sorts the failure into one of two errors: if the primary-key lookup throws, the rule is
        // reported as not found; if it succeeds, the rule exists but is reported as not assigned
        // to this computer.
        if (throwNotFoundException) {
            // Distinguish a missing rule from one that is not assigned to the computer
            try (TNConnection conn = userContext.beginConnection()) {
                IntegrityRulePeer.retrieveByPK(integrityMonitoringRuleID, conn);
            } catch (Exception e) {
                throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.integrityMonitoringRule.notFound", new Object[]{String.valueOf(integrityMonitoringRuleID)}));
            }

            throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.integrityMonitoringRule.notAssignedToComputer", new Object[]{String.valueOf(integrityMonitoringRuleID)}));
        }

        // Reached only when throwNotFoundException is false and the rule is not assigned.
        return null;
    }

    /**
     * Builds the merged rule view with the caller's open session. It loads the rule, applies the
     * host override, then each chain policy's override in chain order, and finally the rule's own
     * values unless overridesOnly is set. Which value wins depends on how applyOverride and
     * applyRule treat fields that are already set, and the call order here fixes that sequence.
     */
    private IntegrityMonitoringRuleWithOverrides getWrapper(Integer computerID, List<Integer> chain, Integer ruleID, boolean overridesOnly, TNSession conn) throws Exception {
        // The rule is kept on the wrapper so convert can later read its name, type, parameters and
        // flags.
        IntegrityRule rule = IntegrityRulePeer.retrieveByPK(ruleID, conn);
        IntegrityMonitoringRuleWithOverrides wrapper = new IntegrityMonitoringRuleWithOverrides();
        wrapper.setRule(rule);

        // Load up any host override for this rule
        {
            // Host-level overrides are matched by HostID and rule ID; if several rows match, only
            // the first is applied.
            Criteria hostCriteria = new Criteria();
            hostCriteria.and(new Where("HostID", computerID));
            hostCriteria.and(new Where("IntegrityRuleID", ruleID));
            List<IntegrityRuleOverride> overrideList = IntegrityRuleOverridePeer.doSelect(hostCriteria, conn);

            if (!overrideList.isEmpty()) {
                wrapper.applyOverride(overrideList.get(0));
            }
        }

        // Load up any profile overrides for this rule on any profile on the chain
        for (Integer policyID : chain) {
            // Policy-level overrides are matched by SecurityProfileID instead of HostID, once for
            // each policy in the chain, and only the first row per policy is applied.
            Criteria policyCriteria = new Criteria();
            policyCriteria.and(new Where("SecurityProfileID", policyID));
            policyCriteria.and(new Where("IntegrityRuleID", ruleID));
            List<IntegrityRuleOverride> overrideList = IntegrityRuleOverridePeer.doSelect(policyCriteria, conn);

            if (!overrideList.isEmpty()) {
                wrapper.applyOverride(overrideList.get(0));
            }
        }

        // Fill in the remaining values from the rule itself unless only overrides are wanted
        if (!overridesOnly) {
            // Applied last so it fills in whatever the overrides left unset. With overridesOnly
            // the wrapper keeps only override values.
            wrapper.applyRule(rule);
        }

        return wrapper;
    }


    /**
     * Turns a merged wrapper into the API object. With overridesOnly, every field that comes from
     * the rule itself stays null, leaving the ID, the alert and real-time flags from the wrapper,
     * and the recommendations mode.
     */
    @SuppressWarnings("Duplicates")
    private IntegrityMonitoringRule convert(IntegrityMonitoringRuleWithOverrides wrapper, boolean overridesOnly, UserContext userContext) {
        // Get the original rule from the wrapper
        IntegrityRule integrityRule = wrapper.getRule();
        // Must run before the getSummary calls below, which read the fields it fills in.
        integrityRule.populateSummaryFields(null, null, userContext);

        // Ignore hydrated properties if overridesOnly is true
        String name = overridesOnly ? null : integrityRule.getName();
        String description = overridesOnly ? null : integrityRule.getDescription();
        String minimumAgentVersion = overridesOnly ? null : integrityRule.getSummaryMinimumAgentVersion();
        String minimumManagerVersion = overridesOnly ? null : integrityRule.getSummaryMinimumManagerVersion();
        // Severity is mapped from the rule's stored value through forValue.
        IntegrityMonitoringRule.Severity severity = overridesOnly ? null : IntegrityMonitoringRule.Severity.forValue(integrityRule.getSeverity());

        // Ignore properties if overridesOnly is true
        String type = null;
        // Each field starts as null and is filled only by the branch below that applies to the
        // rule.
        Long originalIssue = null;
        Long lastUpdated = null;
        String identifier = null;

        IntegrityMonitoringRule.Template template = null;
        String registryKeyRoot = null;
        String registryKeyValue = null;
        Boolean registryIncludeSubKeys = null;
        String[] registryIncludedValues = null;
        Boolean registryIncludeDefaultValue = null;
        String[] registryExcludedValues = null;
        String[] registryAttributes = null;
        String fileBaseDirectory = null;
        Boolean fileIncludeSubDirectories = null;
        String[] fileIncludedValues = null;
        String[] fileExcludedValues = null;
        String[] fileAttributes = null;
        String customXML = null;

        if (!overridesOnly) {
            // Authoritative rules report their type, issue dates and identifier. All other rules
            // report the fields of their template instead.
            if (integrityRule.isAuthoritative()) {
                type = integrityRule.getSummaryType();
                if (integrityRule.getOriginalIssue() != null) {
                    // Sent as the long returned by getTime; a missing date leaves the field null.
                    originalIssue = integrityRule.getOriginalIssue().getTime();
                }
                if (integrityRule.getIssued() != null) {
                    lastUpdated = integrityRule.getIssued().getTime();
                }
                identifier = integrityRule.getIdentifier();
            }
            // Populate these fields if it's a rule created by a user
            else {
                // Get the rule parameters, check the template parameter then parse the details from the rule
                ParametersImpl additionalParameters = IntegrityRule.getAdditionalParameters(integrityRule.getRuleXML(userContext));
                // The template number comes from the rule's additional parameters and decides
                // which group of fields is filled in.
                template = IntegrityMonitoringRule.Template.forValue(additionalParameters.getParameterAsInt("template"));

                switch (template) {
                    case CUSTOM:
                        // The full rule XML is sent Base64-encoded. The no-argument getBytes uses
                        // the platform default charset.
                        customXML = Base64.getEncoder().encodeToString(integrityRule.getRuleXML(userContext).getBytes());
                        break;
                    case FILE:
                        fileBaseDirectory = additionalParameters.getParameterAsString("baseDirectory");
                        fileIncludeSubDirectories = additionalParameters.getParameterAsBoolean("includeSubDirectories");
                        // Pattern lists are stored one per line. The regex splits on each newline
                        // together with the spaces around it, so "*.log \n  *.tmp " becomes
                        // ["*.log", "*.tmp "]; spaces at the very start or end remain.
                        fileIncludedValues = additionalParameters.getParameterAsString("includePatterns").split("\\s*\n\\s*");
                        fileExcludedValues = additionalParameters.getParameterAsString("excludePatterns").split("\\s*\n\\s*");
                        fileAttributes = additionalParameters.getParameterAsString("attributesToMonitor").split("\\s*\n\\s*");
                        break;
                    case REGISTRY:
                        // The registry template fills only the registry fields and leaves the file
                        // fields null, and the file template does the reverse.
                        registryKeyRoot = additionalParameters.getParameterAsString("baseKeyRoot");
                        registryKeyValue = additionalParameters.getParameterAsString("baseKey");
                        registryIncludeSubKeys = additionalParameters.getParameterAsBoolean("includeSubKeys");
                        registryIncludedValues = additionalParameters.getParameterAsString("registryIncludePatterns").split("\\s*\n\\s*");
                        registryIncludeDefaultValue = additionalParameters.getParameterAsBoolean("includeDefaultValue");
                        registryExcludedValues = additionalParameters.getParameterAsString("registryExcludePatterns").split("\\s*\n\\s*");
                        registryAttributes = additionalParameters.getParameterAsString("registryAttributesToMonitor").split("\\s*\n\\s*");
                        break;
                    // Any other template leaves every template-specific field null, but the
                    // template value itself is still reported.
                    default:
                        break;
                }
            }
        }

        // Populate IntegrityMonitoringRule object
        IntegrityMonitoringRule.RecommendationsMode recommendationsMode = null;
        // The mode is reported only for rules whose recommendations can be ignored and whose
        // wrapper has a value; otherwise it stays null.
        if (integrityRule.isRecommendationsIgnorable()) {
            if (wrapper.getRecommendationsMode() != null) {
                recommendationsMode = IntegrityMonitoringRule.RecommendationsMode.forValue(wrapper.getRecommendationsMode());
            }
        }

        // The ID, the alert flag, the real-time flag and the recommendations mode are set in both
        // modes, and the alert and real-time values come from the merged wrapper rather than from
        // the rule.
        return new IntegrityMonitoringRule()
                .withID(integrityRule.getIntegrityRuleID())
                .withName(name)
                .withDescription(description)
                .withMinimumAgentVersion(minimumAgentVersion)
                .withMinimumManagerVersion(minimumManagerVersion)
                .withSeverity(severity)
                .withType(type)
                .withOriginalIssue(originalIssue)
                .withLastUpdated(lastUpdated)
                .withIdentifier(identifier)
                .withTemplate(template)
                .withRegistryKeyRoot(registryKeyRoot)
                .withRegistryKeyValue(registryKeyValue)
                .withRegistryIncludeSubKeys(registryIncludeSubKeys)
                .withRegistryIncludedValues(registryIncludedValues)
                .withRegistryIncludeDefaultValue(registryIncludeDefaultValue)
                .withRegistryExcludedValues(registryExcludedValues)
                .withRegistryAttributes(registryAttributes)
                .withFileBaseDirectory(fileBaseDirectory)
                .withFileIncludeSubDirectories(fileIncludeSubDirectories)
                .withFileIncludedValues(fileIncludedValues)
                .withFileExcludedValues(fileExcludedValues)
                .withFileAttributes(fileAttributes)
                .withCustomXML(customXML)
                .withAlertEnabled(wrapper.getAlertEnabled())
                .withRealTimeMonitoringEnabled(wrapper.getRealTimeEnabled())
                .withRecommendationsMode(recommendationsMode);
    }
}
