/*
 * Serves the REST operations that list, describe, modify and reset intrusion prevention rules as
 * they apply to one policy, using each rule together with any per-policy override rows. Every
 * public method first checks the caller's HOST_UPDATE right on the policy and keeps only rule IDs
 * that the sibling policy intrusion prevention API reports as assigned to that policy. Reads build
 * a wrapper per rule by layering override rows from a chain of policies onto the base rule, then
 * flatten it into the API object. Writes change only the override row of the given policy inside a
 * transaction, then mark affected hosts for update and poke the host scheduler. Modify and reset
 * end by re-reading the rule through the same shared lookup, so their responses match what
 * describe returns.
 */
package com.pelsavio.ds.api.base.policyintrusionpreventionrule.impl;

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
import com.pelsavio.ds.api.base.intrusionpreventionrule.objects.IntrusionPreventionRule;
import com.pelsavio.ds.api.base.intrusionpreventionrule.objects.IntrusionPreventionRuleWithOverrides;
import com.pelsavio.ds.api.base.intrusionpreventionrule.objects.IntrusionPreventionRules;
import com.pelsavio.ds.api.base.policy.impl.PolicyUtil;
import com.pelsavio.ds.api.base.policyintrusionprevention.impl.PolicyIntrusionPreventionAPI;
import com.pelsavio.ds.api.base.policyintrusionpreventionrule.contract.IPolicyIntrusionPreventionRuleAPI;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Override;
import com.pelsavio.ds.network.db.PayloadFilter2OverridePeer;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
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
 * Stateless: every call pulls its UserContext from a request attribute and opens its own
 * connections or transactions, so one instance can serve concurrent requests.
 */
public class PolicyIntrusionPreventionRuleAPI implements IPolicyIntrusionPreventionRuleAPI {
    static final Log log = LogFactory.getLog(PolicyIntrusionPreventionRuleAPI.class);

    @Override
    public IntrusionPreventionRules listIntrusionPreventionRulesOnPolicy(HttpServletRequest request, Integer policyID, Boolean overrides) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // A null query flag is treated as false, so the default response carries full effective
        // values rather than only this policy's overrides.
        boolean overridesOnly = overrides != null && overrides;

        PolicyUtil.validatePolicyID(policyID, Rights.QualifiedRight.HOST_UPDATE, "DPI", context);

        PolicyIntrusionPreventionAPI computerIntrusionPreventionAPI = new PolicyIntrusionPreventionAPI();

        // The assigned-ID list acts as the filter: rules that exist but are not assigned to this
        // policy never appear in the result.
        ModuleRuleIDs intrusionPreventionRuleIDs = computerIntrusionPreventionAPI.listIntrusionPreventionRuleIDsOnPolicy(request, policyID, false).getAssignedRuleIDs();

        IntrusionPreventionRules intrusionPreventionRules = new IntrusionPreventionRules();

        // When the sibling API reports no assigned IDs, the loop is skipped and an empty
        // collection with a count of zero is returned.
        if (intrusionPreventionRuleIDs != null) {
            List<IntrusionPreventionRuleWithOverrides> wrapperList = new ArrayList<>();

            try (TNConnection connection = context.beginConnection()) {
                // With overridesOnly the chain holds just this policy, so parent policies'
                // overrides are not merged; otherwise the full inheritance chain supplies every
                // level's override.
                List<Integer> chain = new ArrayList<>();

                if (overridesOnly) {
                    chain.add(policyID);
                }
                else {
                    chain = SecurityProfileChainUtils.getProfileInheritanceChain(policyID, connection);
                }

                // Each wrapper is built in the one shared connection, so a rule list costs one
                // base-rule lookup plus one override query per chain entry for every assigned
                // rule.
                for (Integer ruleID : intrusionPreventionRuleIDs) {
                    wrapperList.add(getWrapper(chain, ruleID, overridesOnly, connection));
                }
            }

            // Conversion runs after the connection is closed because it only reads the
            // already-loaded rule and wrapper, apart from calls made through the user context.
            for (IntrusionPreventionRuleWithOverrides wrapper : wrapperList) {
                // In overridesOnly mode, rules that this policy does not override are dropped, so
                // the list can be shorter than the assigned-ID list.
                if (!overridesOnly || wrapper.hasOverrides()) {
                    intrusionPreventionRules.add(convert(wrapper, overridesOnly, context));
                }
            }
        }

        // The item count is published on the request, presumably for a response header or wrapper,
        // and equals the number of rules actually returned after filtering.
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", intrusionPreventionRules.size());

        return intrusionPreventionRules;
    }

    @Override
    public IntrusionPreventionRule describeIntrusionPreventionRuleOnPolicy(HttpServletRequest request, Integer policyID, Integer intrusionPreventionRuleID, Boolean overrides) throws Exception {
        // Describe is a plain read that raises NotFoundException when the rule is missing or
        // unassigned, unlike reset, which passes false.
        return getIntrusionPreventionRuleOnPolicy(request, policyID, intrusionPreventionRuleID, overrides, true);
    }

    @Override
    public IntrusionPreventionRule modifyIntrusionPreventionRuleOnPolicy(HttpServletRequest request, Integer policyID, Integer intrusionPreventionRuleID, IntrusionPreventionRule requestIntrusionPreventionRule, Boolean overrides) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // A missing body is rejected before any rights check or database work.
        if (requestIntrusionPreventionRule == null) {
            throw new BadRequestException();
        }

        SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(policyID, Rights.QualifiedRight.HOST_UPDATE, "DPI", context);
        SecurityProfile securityProfile = securityProfileStatus.getSecurityProfile();

        PolicyIntrusionPreventionAPI computerIntrusionPreventionAPI = new PolicyIntrusionPreventionAPI();

        ModuleRuleIDs intrusionPreventionRuleIDs = computerIntrusionPreventionAPI.listIntrusionPreventionRuleIDsOnPolicy(request, policyID, false).getAssignedRuleIDs();

        if (intrusionPreventionRuleIDs != null) {
            Integer ruleID = null;

            // The scan has no break, but the IDs compared are equal, so the matched value is the
            // same whichever occurrence is kept.
            for (Integer id : intrusionPreventionRuleIDs) {
                if (id.equals(intrusionPreventionRuleID)) {
                    ruleID = id;
                }
            }

            // If the rule is not assigned, nothing is written and the final re-read raises the
            // not-found or not-assigned error.
            if (ruleID != null) {
                PayloadFilter2Override override = null;

                // Only the override row of this exact policy is looked up; inherited overrides
                // from parent policies are never edited here.
                try (TNConnection connection = context.beginConnection()) {
                    Criteria crit = new Criteria();

                    crit.and(new Where("SecurityProfileID", policyID));
                    crit.and(new Where("PayloadFilter2ID", ruleID));

                    List<PayloadFilter2Override> ruleOverrides = PayloadFilter2OverridePeer.doSelect(crit, connection);

                    if (!ruleOverrides.isEmpty()) {
                        override = ruleOverrides.get(0);
                    }
                }

                // A fresh, unsaved override keyed to this policy and rule is built when none
                // exists; it is persisted only if the request gives it an effect.
                if (override == null) {
                    override = new PayloadFilter2Override();

                    override.setSecurityProfileID(policyID);
                    override.setPayloadFilter2ID(ruleID);
                }

                boolean updated;

                try (TNConnection connection = context.beginConnection()) {
                    // The base rule is loaded so the request can be compared with it and the
                    // override checked against it.
                    PayloadFilter2 payloadFilter = PayloadFilter2Peer.retrieveByPK(ruleID, connection);

                    // The update returns whether the request changed the override at all; when it
                    // is false the transaction, audit and scheduler poke are all skipped.
                    updated = IntrusionPreventionRuleWithOverrides.update(override, requestIntrusionPreventionRule, payloadFilter);

                    // These checks run after the request values have been copied into the
                    // in-memory override; whether they reject anything depends on
                    // IntrusionPreventionRuleWithOverrides.
                    IntrusionPreventionRuleWithOverrides.validateOverride(payloadFilter, override);
                    IntrusionPreventionRuleWithOverrides.validateReadOnlyFields(payloadFilter, requestIntrusionPreventionRule);
                    IntrusionPreventionRuleWithOverrides.validateRecommendationsMode(payloadFilter, requestIntrusionPreventionRule);
                }

                if (updated) {
                    boolean changed = false;

                    try (TNTransaction transaction = context.beginTransaction()) {
                        // An override that still changes something is validated and saved; one
                        // that no longer changes anything is deleted if it exists in the database,
                        // and an unsaved one is simply dropped.
                        if (override.hasEffect()) {
                            override.validate();
                            override.save(transaction);
                            changed = true;
                        }
                        else if (!override.isNew()) {
                            override.delete(transaction);
                            changed = true;
                        }

                        // Audit, host marking and commit happen only when a row was saved or
                        // deleted, so a request that leaves a new override empty touches no state.
                        if (changed) {
                            securityProfile.auditUpdated(transaction);
                            HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(policyID, transaction);

                            transaction.commit();

                            // The scheduler is poked after commit, so host jobs pick up the
                            // committed override rather than an uncommitted one.
                            Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
                        }
                    }
                }
            }
        }

        // The response is re-read with throwNotFoundException true, giving the effective or
        // override-only view the caller asked for.
        return getIntrusionPreventionRuleOnPolicy(request, policyID, intrusionPreventionRuleID, overrides, true);
    }

    @Override
    public IntrusionPreventionRule resetIntrusionPreventionRuleOnPolicy(HttpServletRequest request, Integer policyID, Integer intrusionPreventionRuleID, Boolean overrides) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(policyID, Rights.QualifiedRight.HOST_UPDATE, "DPI", context);
        SecurityProfile securityProfile = securityProfileStatus.getSecurityProfile();

        PolicyIntrusionPreventionAPI computerIntrusionPreventionAPI = new PolicyIntrusionPreventionAPI();

        ModuleRuleIDs intrusionPreventionRuleIDs = computerIntrusionPreventionAPI.listIntrusionPreventionRuleIDsOnPolicy(request, policyID, false).getAssignedRuleIDs();

        if (intrusionPreventionRuleIDs != null) {
            Integer ruleID = null;

            // Unlike modify, this scan stops at the first match.
            for (Integer id : intrusionPreventionRuleIDs) {
                if (id.equals(intrusionPreventionRuleID)) {
                    ruleID = id;

                    break;
                }
            }

            if (ruleID != null) {
                PayloadFilter2Override override = null;

                try (TNConnection connection = context.beginConnection()) {
                    Criteria crit = new Criteria();

                    crit.and(new Where("SecurityProfileID", policyID));
                    crit.and(new Where("PayloadFilter2ID", ruleID));

                    List<PayloadFilter2Override> ruleOverrides = PayloadFilter2OverridePeer.doSelect(crit, connection);

                    // Only the first matching row is taken; if none exists the reset is a no-op
                    // apart from the final re-read.
                    if (!ruleOverrides.isEmpty()) {
                        override = ruleOverrides.get(0);
                    }
                }

                // Reset deletes this policy's override outright, so the rule falls back to
                // whatever the inherited chain and base rule give.
                if (override != null) {
                    try (TNTransaction transaction = context.beginTransaction()) {
                        override.delete(transaction);

                        securityProfile.auditUpdated(transaction);
                        HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(policyID, transaction);

                        transaction.commit();
                    }

                    // The poke follows the closed transaction, after the delete has been
                    // committed.
                    Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
                }
            }
        }

        // throwNotFoundException is false here, so resetting a rule not assigned to the policy
        // returns null instead of raising an error.
        return getIntrusionPreventionRuleOnPolicy(request, policyID, intrusionPreventionRuleID, overrides, false);
    }

    /**
     * Shared single-rule read behind describe, modify and reset; the flag picks between raising
     * NotFoundException and returning null when the rule is not assigned.
     */
    private IntrusionPreventionRule getIntrusionPreventionRuleOnPolicy(HttpServletRequest request, Integer policyID, Integer intrusionPreventionRuleID, Boolean overrides, boolean throwNotFoundException) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        boolean overridesOnly = overrides != null && overrides;

        PolicyUtil.validatePolicyID(policyID, Rights.QualifiedRight.HOST_UPDATE, "DPI", context);

        PolicyIntrusionPreventionAPI computerIntrusionPreventionAPI = new PolicyIntrusionPreventionAPI();

        ModuleRuleIDs intrusionPreventionRuleIDs = computerIntrusionPreventionAPI.listIntrusionPreventionRuleIDsOnPolicy(request, policyID, false).getAssignedRuleIDs();

        if (intrusionPreventionRuleIDs != null) {
            IntrusionPreventionRuleWithOverrides wrapper = null;

            // A connection is opened only for the matching ID, so a request for an unassigned rule
            // does no rule or override queries here.
            for (Integer ruleID : intrusionPreventionRuleIDs) {
                if (ruleID.equals(intrusionPreventionRuleID)) {
                    try (TNConnection connection = context.beginConnection()) {
                        List<Integer> chain = new ArrayList<>();

                        if (overridesOnly) {
                            chain.add(policyID);
                        }
                        else {
                            chain = SecurityProfileChainUtils.getProfileInheritanceChain(policyID, connection);
                        }

                        wrapper = getWrapper(chain, ruleID, overridesOnly, connection);
                    }
                }
            }

            if (wrapper != null) {
                // In overridesOnly mode a rule with no override for this policy is returned as an
                // empty object rather than null or an error.
                if (overridesOnly && !wrapper.hasOverrides()) {
                    return new IntrusionPreventionRule();
                }

                return convert(wrapper, overridesOnly, context);
            }
        }

        if (throwNotFoundException) {
            // Any exception from loading the rule by key is reported as "not found"; a successful
            // load means the rule exists but is not assigned to this policy.
            try (TNConnection connection = context.beginConnection()) {
                PayloadFilter2Peer.retrieveByPK(intrusionPreventionRuleID, connection);
            }
            catch (Exception ignored) {
                throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.intrusionPreventionRule.notFound", new Object[] { String.valueOf(intrusionPreventionRuleID) }));
            }

            throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.intrusionPreventionRule.notAssignedToPolicy", new Object[] { String.valueOf(intrusionPreventionRuleID) }));
        }

        // Reached only when throwNotFoundException is false and the rule is not assigned.
        return null;
    }

    /**
     * Builds one rule's wrapper by applying, in list order, the first override row found for each
     * policy in the chain, then the base rule itself unless only overrides are wanted.
     */
    private IntrusionPreventionRuleWithOverrides getWrapper(List<Integer> chain, Integer ruleID, boolean overridesOnly, TNSession session) throws Exception {
        PayloadFilter2 rule = PayloadFilter2Peer.retrieveByPK(ruleID, session);
        IntrusionPreventionRuleWithOverrides wrapper = new IntrusionPreventionRuleWithOverrides();

        // Setting the rule first gives later code, such as convert, access to the base definition
        // even in overridesOnly mode.
        wrapper.setRule(rule);

        for (Integer policyID : chain) {
            Criteria crit = new Criteria();

            crit.and(new Where("SecurityProfileID", policyID));
            crit.and(new Where("PayloadFilter2ID", ruleID));

            List<PayloadFilter2Override> overrideList = PayloadFilter2OverridePeer.doSelect(crit, session);

            // Policies in the chain without an override row for this rule are skipped, so they
            // leave earlier applied values in place.
            if (!overrideList.isEmpty()) {
                wrapper.applyOverride(overrideList.get(0));
            }
        }

        // Skipping the base rule in overridesOnly mode leaves unset fields null, which convert and
        // the overridesOnly filter rely on.
        if (!overridesOnly) {
            wrapper.applyRule(rule);
        }

        return wrapper;
    }

    /**
     * Flattens a wrapper into the API object; in overridesOnly mode only the ID and
     * override-driven fields are filled and all definition fields stay null.
     */
    private IntrusionPreventionRule convert(IntrusionPreventionRuleWithOverrides wrapper, boolean overridesOnly, UserContext context) {
        PayloadFilter2 payloadFilter = wrapper.getRule();
        String name = overridesOnly ? null : payloadFilter.getName();
        String description = overridesOnly ? null : payloadFilter.getDescription();
        Integer connectionTypeID = null;
        IntrusionPreventionRule.Priority priority = null;
        IntrusionPreventionRule.Severity severity = null;
        String cvssScore = null;
        String[] cve = null;
        IntrusionPreventionRule.Type type = null;
        Long originalIssue = null;
        Long lastUpdated = null;
        String identifier = null;
        IntrusionPreventionRule.Template template = null;
        String signature = null;
        String start = null;
        String[] patterns = null;
        String end = null;
        Boolean caseSensitive = null;
        IntrusionPreventionRule.Condition condition = null;
        IntrusionPreventionRule.Action action = null;
        String customXML = null;
        Boolean canBeAssignedAlone = null;
        ModuleRuleIDs dependsOnRuleIDs = null;

        // Definition fields come only from the base rule, and which ones are filled depends on
        // whether the rule is authoritative or user-defined.
        if (!overridesOnly) {
            connectionTypeID = payloadFilter.getConnectionTypeID();
            priority = IntrusionPreventionRule.Priority.forValue(payloadFilter.getPriority());
            severity = IntrusionPreventionRule.Severity.forValue(payloadFilter.getSeverity());

            if (payloadFilter.isAuthoritative()) {
                cvssScore = payloadFilter.getCvssScore().toString();

                String cveString = payloadFilter.getCVECache();

                // The cached CVE list is split on commas, trimming spaces around each, e.g.
                // "CVE-1, CVE-2" becomes ["CVE-1", "CVE-2"]; an empty cache leaves cve null
                // instead of a one-element array holding "".
                if (!cveString.isEmpty()) {
                    cve = cveString.split("\\s*,\\s*");
                }

                type = IntrusionPreventionRule.Type.forValue(payloadFilter.getType());
                // Dates are exposed as epoch milliseconds and stay null when the rule has no date.
                originalIssue = payloadFilter.getOriginalIssue() != null ? payloadFilter.getOriginalIssue().getTime() : null;
                lastUpdated = payloadFilter.getIssued() != null ? payloadFilter.getIssued().getTime() : null;
                identifier = payloadFilter.getIdentifier();
            }
            else {
                // Non-authoritative rules keep their editable form in additional parameters parsed
                // from the rule XML, and the template number picks which keys are read.
                ParametersImpl additionalParameters = PayloadFilter2.getAdditionalParameters(payloadFilter.getRuleXML(context));

                template = IntrusionPreventionRule.Template.forValue(additionalParameters.getParameterAsInt("template"));

                switch (template) {
                    case CUSTOM:
                        // Custom rules return their whole rule XML Base64-encoded from the
                        // platform default charset bytes, so special characters survive JSON
                        // transport.
                        customXML = Base64.getEncoder().encodeToString(payloadFilter.getRuleXML(context).getBytes());

                        break;

                    case SIGNATURE:
                        signature = additionalParameters.getParameterAsString("template1Signature");
                        caseSensitive = additionalParameters.getParameterAsBoolean("template1CaseSensitive");
                        action = IntrusionPreventionRule.Action.forValue(additionalParameters.getParameterAsString("template1Action"));

                        break;

                    case START_END_PATTERNS:
                        start = additionalParameters.getParameterAsString("template2Start");
                        // Patterns are stored as one newline-separated string; splitting trims
                        // whitespace around each line, e.g. "a \n b" gives ["a", "b"].
                        patterns = additionalParameters.getParameterAsString("template2Patterns").split("\\s*\n\\s*");
                        end = additionalParameters.getParameterAsString("template2End");
                        caseSensitive = additionalParameters.getParameterAsBoolean("template2CaseSensitive");
                        condition = IntrusionPreventionRule.Condition.forValue(additionalParameters.getParameterAsString("template2If"));
                        action = IntrusionPreventionRule.Action.forValue(additionalParameters.getParameterAsString("template2Action"));

                        break;
                }
            }
        }

        Boolean detectOnly = null;

        // detectOnly stays null when no mode was applied, and is true only when the effective mode
        // equals the passive mode constant.
        if (wrapper.getMode() != null) {
            detectOnly = wrapper.getMode() == PayloadFilter2.MODE_PASSIVE;
        }

        IntrusionPreventionRule.RecommendationsMode recommendationsMode = null;

        // Recommendations mode is reported only for rules that allow recommendations to be
        // ignored; for other rules it stays null even if a value was applied.
        if (payloadFilter.isRecommendationsIgnorable() && wrapper.getRecommendationsMode() != null) {
            recommendationsMode = IntrusionPreventionRule.RecommendationsMode.forValue(wrapper.getRecommendationsMode());
        }

        Boolean generateEventOnPacketDrop = null;
        Boolean alwaysIncludePacketData = null;
        Boolean debugModeEnabled = null;

        // The three logging-detail flags are reported only when logging is explicitly enabled,
        // i.e. loggingDisabled is false; when it is true or unknown they are null.
        if (wrapper.getLoggingDisabled() != null && !wrapper.getLoggingDisabled()) {
            generateEventOnPacketDrop = wrapper.getGenerateEventOnPacketDrop();
            alwaysIncludePacketData = wrapper.getAlwaysIncludePacketData();
            debugModeEnabled = wrapper.getDebugModeEnabled();
        }

        // canBeAssignedAlone and dependsOnRuleIDs are never set in this method, so the builder
        // always receives null for both.
        return new IntrusionPreventionRule()
                .withID(payloadFilter.getPayloadFilter2ID())
                .withName(name)
                .withDescription(description)
                .withApplicationTypeID(connectionTypeID)
                .withPriority(priority)
                .withSeverity(severity)
                .withCVSSScore(cvssScore)
                .withCVE(cve)
                .withDetectOnly(detectOnly)
                .withEventLoggingDisabled(wrapper.getLoggingDisabled())
                .withGenerateEventOnPacketDrop(generateEventOnPacketDrop)
                .withAlwaysIncludePacketData(alwaysIncludePacketData)
                .withDebugModeEnabled(debugModeEnabled)
                .withType(type)
                .withOriginalIssue(originalIssue)
                .withLastUpdated(lastUpdated)
                .withIdentifier(identifier)
                .withTemplate(template)
                .withSignature(signature)
                .withStart(start)
                .withPatterns(patterns)
                .withEnd(end)
                .withCaseSensitive(caseSensitive)
                .withCondition(condition)
                .withAction(action)
                .withCustomXML(customXML)
                .withAlertEnabled(wrapper.getAlertEnabled())
                .withScheduleID(wrapper.getScheduleID())
                .withContextID(wrapper.getContextID())
                .withRecommendationsMode(recommendationsMode)
                .withCanBeAssignedAlone(canBeAssignedAlone)
                .withDependsOnRuleIDs(dependsOnRuleIDs);
    }
}
