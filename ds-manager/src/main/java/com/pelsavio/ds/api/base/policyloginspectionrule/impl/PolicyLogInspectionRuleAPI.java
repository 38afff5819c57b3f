/*
 * Serves the read, modify and reset operations for log inspection rules assigned to a policy (a
 * security profile). Each public method takes the UserContext from a request attribute, checks the
 * policy with the HOST_UPDATE right, and gets the policy's assigned rule IDs from
 * PolicyLogInspectionAPI. Reads build a LogInspectionRuleWithOverrides by applying stored
 * overrides for each policy in a chain, then convert it into the API object. Modify and reset
 * change only the override row that belongs to this policy. They do it in one transaction that
 * audits the profile, flags hosts for update and commits, and then they poke the host scheduler.
 * Both end by re-reading the rule through getLogInspectionRuleOnPolicy, so the caller gets the
 * merged result.
 */
package com.pelsavio.ds.api.base.policyloginspectionrule.impl;

import com.dranotix.commoncore.general.ParametersImpl;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.screens.objects.SecurityProfileStatus;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;
import com.pelsavio.ds.api.base.loginspectionrule.objects.LogFile;
import com.pelsavio.ds.api.base.loginspectionrule.objects.LogFiles;
import com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule;
import com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRuleWithOverrides;
import com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRules;
import com.pelsavio.ds.api.base.policy.impl.PolicyUtil;
import com.pelsavio.ds.api.base.policyloginspection.impl.PolicyLogInspectionAPI;
import com.pelsavio.ds.api.base.policyloginspectionrule.contract.IPolicyLogInspectionRuleAPI;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverride;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverridePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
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

public class PolicyLogInspectionRuleAPI implements IPolicyLogInspectionRuleAPI {
    static final Log log = LogFactory.getLog(PolicyLogInspectionRuleAPI.class);

    @Override
    public LogInspectionRules listLogInspectionRulesOnPolicy(HttpServletRequest request, Integer policyID, Boolean overrides) throws Exception {
        UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
        // A null flag counts as false, so callers that omit the parameter get the full merged
        // view.
        boolean overridesOnly = overrides != null && overrides;

        PolicyUtil.validatePolicyID(policyID, Rights.QualifiedRight.HOST_UPDATE, "LI", context);

        PolicyLogInspectionAPI computerLogInspectionAPI = new PolicyLogInspectionAPI();
        ModuleRuleIDs logInspectionRuleIDs = computerLogInspectionAPI.listLogInspectionRuleIDsOnPolicy(request, policyID, false).getAssignedRuleIDs();

        LogInspectionRules logInspectionRules = new LogInspectionRules();
        if (logInspectionRuleIDs != null) {
            List<LogInspectionRuleWithOverrides> wrapperList = new ArrayList<>();
            try (TNConnection connection = context.beginConnection()) {
                // This list is only used as is in overrides-only mode; otherwise it is replaced by
                // the chain from SecurityProfileChainUtils.
                List<Integer> chain = new ArrayList<>();
                if (overridesOnly) {
                    chain.add(policyID);
                } else {
                    chain = SecurityProfileChainUtils.getProfileInheritanceChain(policyID, connection);
                }
                for (Integer ruleID : logInspectionRuleIDs) {
                    wrapperList.add(getWrapper(chain, ruleID, overridesOnly, connection));
                }
            }
            for (LogInspectionRuleWithOverrides wrapper : wrapperList) {
                // In full mode every rule is kept; in overrides-only mode a rule with no override
                // anywhere in the one-element chain is skipped.
                if (!overridesOnly || wrapper.hasOverrides()) {
                    logInspectionRules.add(convert(wrapper, overridesOnly, context));
                }
            }
        }

        // The count matches the filtered collection, not the number of assigned IDs.
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", logInspectionRules.size());
        return logInspectionRules;
    }

    @Override
    public LogInspectionRule describeLogInspectionRuleOnPolicy(HttpServletRequest request, Integer policyID, Integer logInspectionRuleID, Boolean overrides) throws Exception {
        // Passes throwNotFoundException=true, so an unknown or unassigned rule ID becomes a
        // NotFoundException instead of null.
        return getLogInspectionRuleOnPolicy(request, policyID, logInspectionRuleID, overrides, true);
    }

    @Override
    public LogInspectionRule modifyLogInspectionRuleOnPolicy(HttpServletRequest request, Integer policyID, Integer logInspectionRuleID, LogInspectionRule requestLogInspectionRule, Boolean overrides) throws Exception {
        UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");

        // A missing body is rejected before any permission check or database access.
        if (requestLogInspectionRule == null) {
            throw new BadRequestException();
        }

        // The SecurityProfile is kept for the auditUpdated call once an override has changed.
        SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(policyID, Rights.QualifiedRight.HOST_UPDATE, "LI", context);
        SecurityProfile securityProfile = securityProfileStatus.getSecurityProfile();

        PolicyLogInspectionAPI computerLogInspectionAPI = new PolicyLogInspectionAPI();
        ModuleRuleIDs logInspectionRuleIDs = computerLogInspectionAPI.listLogInspectionRuleIDsOnPolicy(request, policyID, false).getAssignedRuleIDs();

        if (logInspectionRuleIDs != null) {
            Integer ruleID = null;
            // Scans the whole list without breaking. Duplicate IDs would give the same value, so
            // the result is only whether the requested ID is assigned.
            for (Integer id : logInspectionRuleIDs) {
                if (id.equals(logInspectionRuleID)) {
                    ruleID = id;
                }
            }
            if (ruleID != null) {
                LogInspectionRuleOverride override = null;
                try (TNConnection connection = context.beginConnection()) {
                    Criteria criteria = new Criteria();
                    // Filters on this policy alone, so overrides held by other policies in an
                    // inheritance chain are never read or changed here.
                    criteria.and(new Where("SecurityProfileID", policyID));
                    criteria.and(new Where("LogInspectionRuleID", ruleID));
                    List<LogInspectionRuleOverride> ruleOverrides = LogInspectionRuleOverridePeer.doSelect(criteria, connection);
                    if (!ruleOverrides.isEmpty()) {
                        // Only the first matching row is used; any further rows for the same
                        // policy and rule are ignored.
                        override = ruleOverrides.get(0);
                    }
                }
                if (override == null) {
                    // A new, unsaved override is tied to the policy and rule so that save() can
                    // insert it if the request gives it an effect.
                    override = new LogInspectionRuleOverride();
                    override.setSecurityProfileID(policyID);
                    override.setLogInspectionRuleID(ruleID);
                }
                // The result says whether the request changed the override in memory; nothing is
                // persisted yet.
                boolean updated = LogInspectionRuleWithOverrides.update(override, requestLogInspectionRule);
                try (TNConnection connection = context.beginConnection()) {
                    // The validations run against the stored rule after populateSummaryFields and
                    // before any transaction opens. An exception here therefore leaves the
                    // database as it was, even though the in-memory override has already been
                    // updated.
                    com.pelsavio.ds.loginspection.db.LogInspectionRule logInspectionRule = LogInspectionRulePeer.retrieveByPK(ruleID, connection);
                    logInspectionRule.populateSummaryFields(null, null, context);
                    LogInspectionRuleWithOverrides.validateReadOnlyFields(logInspectionRule, requestLogInspectionRule);
                    LogInspectionRuleWithOverrides.validateRecommendationsMode(logInspectionRule, requestLogInspectionRule);
                }
                if (updated) {
                    boolean changed = false;
                    try (TNTransaction transaction = context.beginTransaction()) {
                        // An override that still has an effect is validated and saved. One that no
                        // longer has an effect is deleted if it already exists, rather than kept
                        // as an empty row. A new override with no effect is never written, so
                        // changed stays false and nothing is audited.
                        if (override.hasEffect()) {
                            override.validate();
                            override.save(transaction);
                            changed = true;
                        } else if (!override.isNew()) {
                            override.delete(transaction);
                            changed = true;
                        }

                        if (changed) {
                            // The audit entry and the host update flags are written in the same
                            // transaction as the override change, so they commit or roll back
                            // together.
                            securityProfile.auditUpdated(transaction);
                            HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(policyID, transaction);
                            transaction.commit();
                            // The scheduler is poked only after commit, so host jobs that it
                            // starts see the new override.
                            Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
                        }
                    }
                }
            }
        }

        // Always re-reads with throwNotFoundException=true. The response reflects the state after
        // the change, and an unassigned rule ID ends up as a NotFoundException.
        return getLogInspectionRuleOnPolicy(request, policyID, logInspectionRuleID, overrides, true);
    }

    @Override
    public LogInspectionRule resetLogInspectionRuleOnPolicy(HttpServletRequest request, Integer policyID, Integer logInspectionRuleID, Boolean overrides) throws Exception {
        UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");

        SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(policyID, Rights.QualifiedRight.HOST_UPDATE, "LI", context);
        SecurityProfile securityProfile = securityProfileStatus.getSecurityProfile();

        PolicyLogInspectionAPI computerLogInspectionAPI = new PolicyLogInspectionAPI();
        ModuleRuleIDs logInspectionRuleIDs = computerLogInspectionAPI.listLogInspectionRuleIDsOnPolicy(request, policyID, false).getAssignedRuleIDs();

        if (logInspectionRuleIDs != null) {
            Integer ruleID = null;
            for (Integer id : logInspectionRuleIDs) {
                if (id.equals(logInspectionRuleID)) {
                    ruleID = id;
                    break;
                }
            }
            if (ruleID != null) {
                LogInspectionRuleOverride override = null;
                try (TNConnection connection = context.beginConnection()) {
                    Criteria criteria = new Criteria();
                    criteria.and(new Where("SecurityProfileID", policyID));
                    criteria.and(new Where("LogInspectionRuleID", ruleID));
                    List<LogInspectionRuleOverride> ruleOverrides = LogInspectionRuleOverridePeer.doSelect(criteria, connection);
                    if (!ruleOverrides.isEmpty()) {
                        override = ruleOverrides.get(0);
                    }
                }
                if (override != null) {
                    try (TNTransaction transaction = context.beginTransaction()) {
                        // Only this policy's row is deleted, so overrides stored on other policies
                        // of the chain still apply in the full view.
                        override.delete(transaction);
                        securityProfile.auditUpdated(transaction);
                        HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(policyID, transaction);
                        transaction.commit();
                    }
                    // The poke happens after the transaction has been committed and closed.
                    Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
                }
            }
        }

        // Passes throwNotFoundException=false, so resetting a rule that is not assigned returns
        // null instead of throwing.
        return getLogInspectionRuleOnPolicy(request, policyID, logInspectionRuleID, overrides, false);
    }

    /**
     * Shared lookup behind describe, modify and reset. It validates the policy again, finds the
     * requested ID among the assigned ones and builds its wrapper from the same chain choice as
     * the list call. When the rule is not assigned, throwNotFoundException decides between
     * throwing and returning null.
     */
    private LogInspectionRule getLogInspectionRuleOnPolicy(HttpServletRequest request, Integer policyID, Integer logInspectionRuleID, Boolean overrides, boolean throwNotFoundException) throws Exception {
        UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
        boolean overridesOnly = overrides != null && overrides;

        PolicyUtil.validatePolicyID(policyID, Rights.QualifiedRight.HOST_UPDATE, "LI", context);

        PolicyLogInspectionAPI computerLogInspectionAPI = new PolicyLogInspectionAPI();
        ModuleRuleIDs logInspectionRuleIDs = computerLogInspectionAPI.listLogInspectionRuleIDsOnPolicy(request, policyID, false).getAssignedRuleIDs();

        if (logInspectionRuleIDs != null) {
            LogInspectionRuleWithOverrides wrapper = null;
            for (Integer ruleID : logInspectionRuleIDs) {
                if (ruleID.equals(logInspectionRuleID)) {
                    // A connection is opened only for the matching ID, so non-matching entries
                    // cost no database work.
                    try (TNConnection connection = context.beginConnection()) {
                        List<Integer> chain = new ArrayList<>();
                        if (overridesOnly) {
                            chain.add(policyID);
                        } else {
                            chain = SecurityProfileChainUtils.getProfileInheritanceChain(policyID, connection);
                        }
                        wrapper = getWrapper(chain, ruleID, overridesOnly, connection);
                    }
                }
            }
            if (wrapper != null) {
                // In overrides-only mode, a rule with no override on this policy yields an empty
                // LogInspectionRule with every field null, not a NotFoundException.
                if (overridesOnly && !wrapper.hasOverrides()) {
                    return new LogInspectionRule();
                }
                return convert(wrapper, overridesOnly, context);
            }
        }

        if (throwNotFoundException) {
            // Distinguish a rule that does not exist from one that is not assigned to the policy
            try (TNConnection connection = context.beginConnection()) {
                // If retrieveByPK throws, the rule is treated as nonexistent and the ID is
                // reported as not found. If it returns, the rule exists but is not assigned to
                // this policy.
                LogInspectionRulePeer.retrieveByPK(logInspectionRuleID, connection);
            } catch (Exception ex) {
                throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.logInspectionRule.notFound", new Object[]{String.valueOf(logInspectionRuleID)}));
            }
            // This throw sits outside the try, so the catch above does not turn it into the
            // not-found error.
            throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.logInspectionRule.notAssignedToPolicy", new Object[]{String.valueOf(logInspectionRuleID)}));
        }

        return null;
    }

    /**
     * Loads the rule, then applies the first override row, if any, for each policy ID in chain
     * order. The rule's own values are applied last, and only in full mode, so an overrides-only
     * wrapper carries just the override values. Each step queries once per policy in the chain,
     * all on the caller's session.
     */
    private LogInspectionRuleWithOverrides getWrapper(List<Integer> chain, Integer ruleID, boolean overridesOnly, TNSession session) throws Exception {
        com.pelsavio.ds.loginspection.db.LogInspectionRule rule = LogInspectionRulePeer.retrieveByPK(ruleID, session);
        LogInspectionRuleWithOverrides wrapper = new LogInspectionRuleWithOverrides();
        wrapper.setRule(rule);

        for (Integer policyID : chain) {
            Criteria criteria = new Criteria();
            criteria.and(new Where("SecurityProfileID", policyID));
            criteria.and(new Where("LogInspectionRuleID", ruleID));
            List<LogInspectionRuleOverride> overrideList = LogInspectionRuleOverridePeer.doSelect(criteria, session);
            if (!overrideList.isEmpty()) {
                wrapper.applyOverride(overrideList.get(0));
            }
        }
        if (!overridesOnly) {
            // Skipped in overrides-only mode so that fields with no override stay unset.
            wrapper.applyRule(rule);
        }

        return wrapper;
    }

    /**
     * Builds the API object from the wrapper. In overrides-only mode every descriptive and
     * template field stays null, and only the ID, the alert settings and the recommendations mode
     * are filled. In full mode, authoritative rules report type, issue times and identifier, while
     * other rules report template details, log files and sort order.
     */
    private LogInspectionRule convert(LogInspectionRuleWithOverrides wrapper, boolean overridesOnly, UserContext context) throws Exception {
        com.pelsavio.ds.loginspection.db.LogInspectionRule dbLogInspectionRule = wrapper.getRule();
        // Summary fields must be populated before the summary getters below are read.
        dbLogInspectionRule.populateSummaryFields(null, null, context);

        String name = overridesOnly ? null : dbLogInspectionRule.getName();
        String description = overridesOnly ? null : dbLogInspectionRule.getDescription();
        String minimumAgentVersion = overridesOnly ? null : dbLogInspectionRule.getSummaryMinimumAgentVersion();
        String minimumManagerVersion = overridesOnly ? null : dbLogInspectionRule.getSummaryMinimumManagerVersion();
        String type = null;
        Long originalIssue = null;
        Long lastUpdated = null;
        String identifier = null;
        LogInspectionRule.Template template = null;
        Integer ruleID = null;
        Integer level = null;
        String[] groups = null;
        String ruleDescription = null;
        String pattern = null;
        LogInspectionRule.PatternType patternType = null;
        LogInspectionRule.Dependency dependency = null;
        Integer dependencyRuleID = null;
        String dependencyGroup = null;
        Integer frequency = null;
        Integer timeFrame = null;
        String ruleXML = null;
        LogFiles logFiles = null;
        Integer sortOrder = null;
        Boolean canBeAssignedAlone = null;
        ModuleRuleIDs dependsOnRuleIDs = null;

        if (!overridesOnly) {
            if (dbLogInspectionRule.isAuthoritative()) {
                type = dbLogInspectionRule.getSummaryType();
                if (dbLogInspectionRule.getOriginalIssue() != null) {
                    // Both timestamps are reported as getTime() values and stay null when the
                    // stored date is null.
                    originalIssue = dbLogInspectionRule.getOriginalIssue().getTime();
                }
                if (dbLogInspectionRule.getIssued() != null) {
                    lastUpdated = dbLogInspectionRule.getIssued().getTime();
                }
                identifier = dbLogInspectionRule.getIdentifier();
            } else {
                ParametersImpl additionalParameters = null;
                try (TNConnection connection = context.beginConnection()) {
                    // The template settings are parsed from the rule's XML, using a short-lived
                    // connection of its own.
                    additionalParameters = com.pelsavio.ds.loginspection.db.LogInspectionRule.getAdditionalParameters(dbLogInspectionRule.getRuleXML(context), connection);
                }

                template = LogInspectionRule.Template.forValue(additionalParameters.getParameterAsInt("template"));

                switch (template) {

                    case CUSTOM:
                        // The full rule XML is Base64-encoded from the string's bytes so it
                        // travels as a single opaque string field.
                        ruleXML = Base64.getEncoder().encodeToString(dbLogInspectionRule.getRuleXML(context).getBytes());
                        break;

                    case BASIC_RULE:
                        // Numeric parameters are stored as strings and parsed here, so a
                        // non-numeric value raises NumberFormatException out of the request.
                        ruleID = Integer.valueOf(additionalParameters.getParameterAsString("ruleID"));

                        level = Integer.valueOf(additionalParameters.getParameterAsString("level"));

                        // A comma-separated value such as "a,b" becomes ["a","b"]; no whitespace
                        // is trimmed.
                        groups = additionalParameters.getParameterAsString("group").split(",");

                        ruleDescription = additionalParameters.getParameterAsString("ruleDescription");

                        pattern = additionalParameters.getParameterAsString("patterns");

                        patternType = LogInspectionRule.PatternType.forValue(Integer.parseInt(additionalParameters.getParameterAsString("patternType")));

                        dependency = LogInspectionRule.Dependency.forValue(Integer.parseInt(additionalParameters.getParameterAsString("dependency")));

                        // Only one dependency target is filled: the rule ID for RULE, the group
                        // name for GROUP, and neither for any other value.
                        if (dependency == LogInspectionRule.Dependency.RULE) {
                            dependencyRuleID = Integer.valueOf(additionalParameters.getParameterAsString("dependencyRuleID"));
                        } else if (dependency == LogInspectionRule.Dependency.GROUP) {
                            dependencyGroup = additionalParameters.getParameterAsString("dependencyGroupName");
                        }

                        String frequencyString = additionalParameters.getParameterAsString("frequency");
                        // An empty string leaves the value null instead of failing to parse, so ""
                        // gives null and "5" gives 5. timeFrame below follows the same rule.
                        if (!frequencyString.isEmpty()) {
                            frequency = Integer.valueOf(frequencyString);
                        }

                        String timeFrameString = additionalParameters.getParameterAsString("timeFrame");
                        if (!timeFrameString.isEmpty()) {
                            timeFrame = Integer.valueOf(timeFrameString);
                        }
                        break;

                    // Other templates report only the template itself, with no parsed detail
                    // fields.
                    default:
                        break;

                }

                List<com.pelsavio.ds.loginspection.db.LogInspectionRule.LocalFile> localFiles = dbLogInspectionRule.getFiles(context);
                // With no local files, logFiles stays null rather than becoming an empty
                // collection.
                if (!localFiles.isEmpty()) {
                    logFiles = new LogFiles();
                    for (com.pelsavio.ds.loginspection.db.LogInspectionRule.LocalFile localFile : localFiles) {
                        logFiles.add(new LogFile()
                                .withLocation(localFile.getLocation())
                                .withFormat(LogFile.Format.forString(localFile.getLogFormat())));
                    }
                }

                sortOrder = dbLogInspectionRule.getSortOrder();
            }
        }

        LogInspectionRule.RecommendationsMode recommendationsMode = null;
        // The wrapper's recommendations mode is reported only when the rule allows recommendations
        // to be ignored and a value is set; otherwise it is null.
        if (dbLogInspectionRule.isRecommendationsIgnorable() && wrapper.getRecommendationsMode() != null) {
            recommendationsMode = LogInspectionRule.RecommendationsMode.forValue(wrapper.getRecommendationsMode());
        }

        // The alert fields come from the wrapper, so they show the merged override values, and in
        // full mode the rule's own values as well.
        return new LogInspectionRule()
                .withID(dbLogInspectionRule.getLogInspectionRuleID())
                .withName(name)
                .withDescription(description)
                .withMinimumAgentVersion(minimumAgentVersion)
                .withMinimumManagerVersion(minimumManagerVersion)
                .withType(type)
                .withOriginalIssue(originalIssue)
                .withLastUpdated(lastUpdated)
                .withIdentifier(identifier)
                .withTemplate(template)
                .withRuleID(ruleID)
                .withLevel(level)
                .withGroups(groups)
                .withRuleDescription(ruleDescription)
                .withPattern(pattern)
                .withPatternType(patternType)
                .withDependency(dependency)
                .withDependencyRuleID(dependencyRuleID)
                .withDependencyGroup(dependencyGroup)
                .withFrequency(frequency)
                .withTimeFrame(timeFrame)
                .withRuleXML(ruleXML)
                .withLogFiles(logFiles)
                .withAlertEnabled(wrapper.getAlertEnabled())
                .withAlertMinimumSeverity(wrapper.getAlertMinimumSeverity())
                .withRecommendationsMode(recommendationsMode)
                .withSortOrder(sortOrder)
                .withCanBeAssignedAlone(canBeAssignedAlone)
                .withDependsOnRuleIDs(dependsOnRuleIDs);
    }

}
