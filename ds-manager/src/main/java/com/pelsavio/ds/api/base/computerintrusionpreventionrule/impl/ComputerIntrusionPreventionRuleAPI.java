/*
 * Lets a caller view, change and reset the intrusion prevention rules assigned to one computer.
 * Each public method takes the user context from a request attribute, validates the computer with
 * the HOST_UPDATE right, and fetches the computer's assigned rule IDs from
 * ComputerIntrusionPreventionAPI. It acts only on rules in that set. Reads use getWrapper to build
 * an IntrusionPreventionRuleWithOverrides, applying the computer's own override, then each policy
 * override along the security profile inheritance chain, then the base rule. convert flattens that
 * wrapper into an IntrusionPreventionRule. Writes save or delete the computer's
 * PayloadFilter2Override row, then audit the host, flag it for update, run HostSaveCommand and
 * poke the host scheduler; both writes end by re-reading the rule.
 */
package com.pelsavio.ds.api.base.computerintrusionpreventionrule.impl;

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
import com.pelsavio.ds.api.base.computerintrusionprevention.impl.ComputerIntrusionPreventionAPI;
import com.pelsavio.ds.api.base.computerintrusionpreventionrule.contract.IComputerIntrusionPreventionRuleAPI;
import com.pelsavio.ds.api.base.intrusionpreventionrule.objects.IntrusionPreventionRule;
import com.pelsavio.ds.api.base.intrusionpreventionrule.objects.IntrusionPreventionRuleWithOverrides;
import com.pelsavio.ds.api.base.intrusionpreventionrule.objects.IntrusionPreventionRules;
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

public class ComputerIntrusionPreventionRuleAPI implements IComputerIntrusionPreventionRuleAPI {

    static final Log log = LogFactory.getLog(ComputerIntrusionPreventionRuleAPI.class);

    /**
     * Builds the list in two phases. First it builds every wrapper inside one shared connection.
     * Then it converts the wrappers after that connection is closed, dropping any without
     * overrides when only overrides were asked for.
     */
    @Override
    public IntrusionPreventionRules listIntrusionPreventionRulesOnComputer(HttpServletRequest request, Integer computerID, Boolean overrides) throws Exception {
        // The user context is read from a request attribute that must be set before this API is
        // called; every method here reads it the same way.
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // A null overrides flag counts as false, so the full rule view is the default.
        boolean overridesOnly = (overrides != null) && overrides;
        // Checks the computer ID against the HOST_UPDATE right with the "DPI" argument and returns
        // the status object that supplies the Host.
        HostStatus hostStatus = ComputerUtil.validateComputerID(computerID, Rights.QualifiedRight.HOST_UPDATE, "DPI", context);
        Host host = hostStatus.getHost();
        ComputerIntrusionPreventionAPI computerIntrusionPreventionAPI = new ComputerIntrusionPreventionAPI();
        // Only rules assigned to this computer are listed. The false argument is passed through to
        // the rule ID listing unchanged.
        ModuleRuleIDs intrusionPreventionRuleIDs = computerIntrusionPreventionAPI.listIntrusionPreventionRuleIDsOnComputer(request, computerID, false).getAssignedRuleIDs();
        IntrusionPreventionRules intrusionPreventionRules = new IntrusionPreventionRules();
        // When there are no assigned IDs, the result is an empty list and the item count is 0.
        if (intrusionPreventionRuleIDs != null) {
            List<IntrusionPreventionRuleWithOverrides> wrapperList = new ArrayList<>();
            try (TNConnection connection = context.beginConnection()) {
                List<Integer> chain = new ArrayList<>();
                // In overrides-only mode the chain stays empty, so getWrapper looks only at the
                // computer's own override and skips policy overrides and the base rule.
                if (!overridesOnly) {
                    // The inheritance chain is read once per request and reused for every rule,
                    // rather than once per rule.
                    chain = SecurityProfileChainUtils.getProfileInheritanceChain(host.getSecurityProfileID(), connection);
                }
                for (Integer ruleID : intrusionPreventionRuleIDs) {
                    wrapperList.add(getWrapper(computerID, chain, ruleID, overridesOnly, connection));
                }
            }
            for (IntrusionPreventionRuleWithOverrides wrapper : wrapperList) {
                // In overrides-only mode, a rule with no override is left out of the list entirely
                // rather than returned as an empty object.
                if (overridesOnly) {
                    if (!wrapper.hasOverrides()) {
                        continue;
                    }
                }
                intrusionPreventionRules.add(convert(wrapper, overridesOnly, context));
            }
        }
        // Sets the response item count attribute to the number of rules actually returned, after
        // filtering.
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", intrusionPreventionRules.size());
        return intrusionPreventionRules;
    }

    /**
     * Passes true to the shared reader, so a rule that does not exist or is not assigned produces
     * a NotFoundException instead of null.
     */
    @Override
    public IntrusionPreventionRule describeIntrusionPreventionRuleOnComputer(HttpServletRequest request, Integer computerID, Integer intrusionPreventionRuleID, Boolean overrides) throws Exception {
        return getIntrusionPreventionRuleOnComputer(request, computerID, intrusionPreventionRuleID, overrides, true);
    }

    @Override
    public IntrusionPreventionRule modifyIntrusionPreventionRuleOnComputer(HttpServletRequest request, Integer computerID, Integer intrusionPreventionRuleID, IntrusionPreventionRule requestIntrusionPreventionRule, Boolean overrides) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // A missing request body is rejected before the computer is validated or any database work
        // is done.
        if (requestIntrusionPreventionRule == null) {
            throw new BadRequestException();
        }
        HostStatus hostStatus = ComputerUtil.validateComputerID(computerID, Rights.QualifiedRight.HOST_UPDATE, "DPI", context);
        Host host = hostStatus.getHost();
        ComputerIntrusionPreventionAPI computerIntrusionPreventionAPI = new ComputerIntrusionPreventionAPI();
        ModuleRuleIDs intrusionPreventionRuleIDs = computerIntrusionPreventionAPI.listIntrusionPreventionRuleIDsOnComputer(request, computerID, false).getAssignedRuleIDs();
        if (intrusionPreventionRuleIDs != null) {
            Integer ruleID = null;
            // Finds the requested ID among the assigned IDs. If it is not there, ruleID stays
            // null, nothing is written, and the final re-read reports the rule as not found or not
            // assigned.
            for (Integer id : intrusionPreventionRuleIDs) {
                if (id.equals(intrusionPreventionRuleID)) {
                    ruleID = id;
                }
            }
            if (ruleID != null) {
                // Takes the first existing override row for this computer and rule, if there is
                // one. Otherwise a new, unsaved override keyed by host and rule is created below.
                PayloadFilter2Override override = null;
                try (TNConnection connection = context.beginConnection()) {
                    Criteria criteria = new Criteria();
                    criteria.and(new Where("HostID", computerID));
                    criteria.and(new Where("PayloadFilter2ID", ruleID));
                    List<PayloadFilter2Override> ruleOverrides = PayloadFilter2OverridePeer.doSelect(criteria, connection);
                    if (!ruleOverrides.isEmpty()) {
                        override = ruleOverrides.get(0);
                    }
                }
                if (override == null) {
                    override = new PayloadFilter2Override();
                    override.setHostID(computerID);
                    override.setPayloadFilter2ID(ruleID);
                }
                boolean updated;
                // Merges the request into the override and then runs the checks against the merged
                // override and the base rule. A validation exception stops the method before any
                // transaction is opened.
                try (TNConnection connection = context.beginConnection()) {
                    PayloadFilter2 payloadFilter = PayloadFilter2Peer.retrieveByPK(ruleID, connection);
                    updated = IntrusionPreventionRuleWithOverrides.update(override, requestIntrusionPreventionRule, payloadFilter);
                    IntrusionPreventionRuleWithOverrides.validateOverride(payloadFilter, override);
                    IntrusionPreventionRuleWithOverrides.validateReadOnlyFields(payloadFilter, requestIntrusionPreventionRule);
                    IntrusionPreventionRuleWithOverrides.validateRecommendationsMode(payloadFilter, requestIntrusionPreventionRule);
                }
                // When update reports that no change was made, nothing is written and the rule is
                // simply re-read.
                if (updated) {
                    boolean changed = false;
                    try (TNTransaction transaction = context.beginTransaction()) {
                        // An override that still has an effect is validated and saved. A stored
                        // override that no longer changes anything is deleted instead. A new
                        // override with no effect is never persisted.
                        if (override.hasEffect()) {
                            override.validate();
                            override.save(transaction);
                            changed = true;
                        } else if (!override.isNew()) {
                            override.delete(transaction);
                            changed = true;
                        }
                        // The host is audited and flagged for update only when the override row
                        // was saved or deleted. The commit happens before HostSaveCommand runs and
                        // the HOST scheduler is poked.
                        if (changed) {
                            host.auditUpdated(transaction);
                            HostPeer.requireUpdateOnHost(computerID, transaction);
                            transaction.commit();
                            new HostSaveCommand(host, context).execute();
                            Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
                        }
                    }
                }
            }
        }
        // Returns the rule as it now stands on the computer, using the caller's overrides flag.
        return getIntrusionPreventionRuleOnComputer(request, computerID, intrusionPreventionRuleID, overrides, true);
    }

    /**
     * Resetting removes the computer's own override row for the rule. The result is re-read with
     * throwNotFoundException set to false, so an unassigned rule returns null instead of throwing.
     */
    @Override
    public IntrusionPreventionRule resetIntrusionPreventionRuleOnComputer(HttpServletRequest request, Integer computerID, Integer intrusionPreventionRuleID, Boolean overrides) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        HostStatus hostStatus = ComputerUtil.validateComputerID(computerID, Rights.QualifiedRight.HOST_UPDATE, "DPI", context);
        Host host = hostStatus.getHost();
        ComputerIntrusionPreventionAPI computerIntrusionPreventionAPI = new ComputerIntrusionPreventionAPI();
        ModuleRuleIDs intrusionPreventionRuleIDs = computerIntrusionPreventionAPI.listIntrusionPreventionRuleIDsOnComputer(request, computerID, false).getAssignedRuleIDs();
        if (intrusionPreventionRuleIDs != null) {
            Integer ruleID = null;
            for (Integer id : intrusionPreventionRuleIDs) {
                if (id.equals(intrusionPreventionRuleID)) {
                    ruleID = id;
                    // Stops at the first match, because only one assigned ID can equal the
                    // requested one.
                    break;
                }
            }
            if (ruleID != null) {
                PayloadFilter2Override override = null;
                try (TNConnection connection = context.beginConnection()) {
                    Criteria criteria = new Criteria();
                    criteria.and(new Where("HostID", computerID));
                    criteria.and(new Where("PayloadFilter2ID", ruleID));
                    List<PayloadFilter2Override> ruleOverrides = PayloadFilter2OverridePeer.doSelect(criteria, connection);
                    if (!ruleOverrides.isEmpty()) {
                        override = ruleOverrides.get(0);
                    }
                }
                // When there is no override to remove, the host is not audited, saved or
                // rescheduled.
                if (override != null) {
                    try (TNTransaction transaction = context.beginTransaction()) {
                        override.delete(transaction);
                        host.auditUpdated(transaction);
                        HostPeer.requireUpdateOnHost(computerID, transaction);
                        // The delete, the audit and the update flag are committed together before
                        // the host save command and scheduler poke run outside the transaction.
                        transaction.commit();
                    }
                    new HostSaveCommand(host, context).execute();
                    Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
                }
            }
        }
        return getIntrusionPreventionRuleOnComputer(request, computerID, intrusionPreventionRuleID, overrides, false);
    }

    /**
     * Shared reader for describe, modify and reset. It returns the converted rule when the ID is
     * assigned to the computer. Otherwise it either throws NotFoundException or returns null,
     * depending on throwNotFoundException.
     */
    private IntrusionPreventionRule getIntrusionPreventionRuleOnComputer(HttpServletRequest request, Integer computerID, Integer intrusionPreventionRuleID, Boolean overrides, boolean throwNotFoundException) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        boolean overridesOnly = (overrides != null) && overrides;
        HostStatus hostStatus = ComputerUtil.validateComputerID(computerID, Rights.QualifiedRight.HOST_UPDATE, "DPI", context);
        Host host = hostStatus.getHost();
        ComputerIntrusionPreventionAPI computerIntrusionPreventionAPI = new ComputerIntrusionPreventionAPI();
        ModuleRuleIDs intrusionPreventionRuleIDs = computerIntrusionPreventionAPI.listIntrusionPreventionRuleIDsOnComputer(request, computerID, false).getAssignedRuleIDs();
        if (intrusionPreventionRuleIDs != null) {
            IntrusionPreventionRuleWithOverrides wrapper = null;
            // Scans the whole assigned list and opens a connection only for the matching ID, where
            // the wrapper is built the same way as in listing.
            for (Integer ruleID : intrusionPreventionRuleIDs) {
                if (ruleID.equals(intrusionPreventionRuleID)) {
                    try (TNConnection connection = context.beginConnection()) {
                        List<Integer> chain = new ArrayList<>();
                        if (!overridesOnly) {
                            chain = SecurityProfileChainUtils.getProfileInheritanceChain(host.getSecurityProfileID(), connection);
                        }
                        wrapper = getWrapper(computerID, chain, ruleID, overridesOnly, connection);
                    }
                }
            }
            if (wrapper != null) {
                // In overrides-only mode, an assigned rule with no overrides produces an
                // IntrusionPreventionRule with every field unset, not an error.
                if (overridesOnly) {
                    if (!wrapper.hasOverrides()) {
                        return new IntrusionPreventionRule();
                    }
                }
                return convert(wrapper, overridesOnly, context);
            }
        }
        // Tells apart two failures. If looking up the rule by primary key throws any exception,
        // the rule is reported as not found. If the lookup returns normally, the rule exists but
        // is not assigned to this computer.
        if (throwNotFoundException) {
            try {
                try (TNConnection connection = context.beginConnection()) {
                    PayloadFilter2Peer.retrieveByPK(intrusionPreventionRuleID, connection);
                }
            } catch (Exception ex) {
                throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.intrusionPreventionRule.notFound", new Object[]{String.valueOf(intrusionPreventionRuleID)}));
            }
            throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.intrusionPreventionRule.notAssignedToComputer", new Object[]{String.valueOf(intrusionPreventionRuleID)}));
        } else {
            return null;
        }
    }

    /**
     * Loads the base rule and gives it to the wrapper, then applies overrides in order. The
     * computer's override comes first, then one override per policy in chain order, and the base
     * rule values are applied last unless only overrides were requested. Only the first row of
     * each override query is used.
     */
    private IntrusionPreventionRuleWithOverrides getWrapper(Integer computerID, List<Integer> chain, Integer ruleID, boolean overridesOnly, TNSession session) throws Exception {
        PayloadFilter2 rule = PayloadFilter2Peer.retrieveByPK(ruleID, session);
        IntrusionPreventionRuleWithOverrides wrapper = new IntrusionPreventionRuleWithOverrides();
        wrapper.setRule(rule);
        Criteria criteria = new Criteria();
        criteria.and(new Where("HostID", computerID));
        criteria.and(new Where("PayloadFilter2ID", ruleID));
        // The computer-level override is matched by HostID, while the policy overrides below are
        // matched by SecurityProfileID. Both are matched with the rule ID as well.
        List<PayloadFilter2Override> overrideList = PayloadFilter2OverridePeer.doSelect(criteria, session);
        if (!overrideList.isEmpty()) {
            wrapper.applyOverride(overrideList.get(0));
        }
        // An empty chain, as passed in overrides-only mode, skips every policy lookup.
        for (Integer policyID : chain) {
            Criteria policyCriteria = new Criteria();
            policyCriteria.and(new Where("SecurityProfileID", policyID));
            policyCriteria.and(new Where("PayloadFilter2ID", ruleID));
            List<PayloadFilter2Override> policyOverrideList = PayloadFilter2OverridePeer.doSelect(policyCriteria, session);
            if (!policyOverrideList.isEmpty()) {
                wrapper.applyOverride(policyOverrideList.get(0));
            }
        }
        if (!overridesOnly) {
            // Base rule values are applied only in full mode, so an overrides-only wrapper carries
            // just the values set by overrides.
            wrapper.applyRule(rule);
        }
        return wrapper;
    }

    /**
     * Turns a wrapper into the API object. Definition fields come from the base rule, and only in
     * full mode. Behavioral fields such as mode, logging, alert, schedule and context come from
     * the wrapper in both modes. canBeAssignedAlone and dependsOnRuleIDs are left null on every
     * path.
     */
    private IntrusionPreventionRule convert(IntrusionPreventionRuleWithOverrides wrapper, boolean overridesOnly, UserContext context) {
        PayloadFilter2 payloadFilter = wrapper.getRule();
        // Name
        String name = overridesOnly ? null : payloadFilter.getName();
        // Description
        String description = overridesOnly ? null : payloadFilter.getDescription();
        // APPLICATION TYPE ID
        Integer connectionTypeID = null;
        // PRIORITY
        IntrusionPreventionRule.Priority priority = null;
        // SEVERITY
        IntrusionPreventionRule.Severity severity = null;
        // CVSS SCORE
        String cvssScore = null;
        // CVE
        String[] cve = null;
        // TYPE
        IntrusionPreventionRule.Type type = null;
        // ORIGINAL ISSUE
        Long originalIssue = null;
        // LAST UPDATED
        Long lastUpdated = null;
        // IDENTIFIER
        String identifier = null;
        // TEMPLATE
        IntrusionPreventionRule.Template template = null;
        // SIGNATURE
        String signature = null;
        // START
        String start = null;
        // PATTERNS
        String[] patterns = null;
        // END
        String end = null;
        // CASE SENSITIVE
        Boolean caseSensitive = null;
        // CONDITION
        IntrusionPreventionRule.Condition condition = null;
        // ACTION
        IntrusionPreventionRule.Action action = null;
        // CUSTOM XML
        String customXML = null;
        // CAN BE ASSIGNED ALONE
        Boolean canBeAssignedAlone = null;
        // DEPENDS ON RULE IDS
        ModuleRuleIDs dependsOnRuleIDs = null;
        // In overrides-only mode this whole block is skipped, so the result carries the rule ID
        // plus the fields the wrapper can override.
        if (!overridesOnly) {
            // Application type ID
            connectionTypeID = payloadFilter.getConnectionTypeID();
            // Priority
            priority = IntrusionPreventionRule.Priority.forValue(payloadFilter.getPriority());
            // Severity
            severity = IntrusionPreventionRule.Severity.forValue(payloadFilter.getSeverity());
            // Authoritative rules report their CVSS score, CVE list, type, dates and identifier.
            // Other rules report template-based fields parsed from the rule XML instead.
            if (payloadFilter.isAuthoritative()) {
                // CVSS score
                cvssScore = payloadFilter.getCvssScore().toString();
                // CVE
                String cveString = payloadFilter.getCVECache();
                // An empty CVE cache leaves cve null rather than a one-element array holding an
                // empty string.
                if (!cveString.isEmpty()) {
                    // Splits on commas and trims the whitespace around them. For example, "A ,
                    // B,C" becomes ["A", "B", "C"].
                    cve = cveString.split("\\s*,\\s*");
                }
                // Type
                type = IntrusionPreventionRule.Type.forValue(payloadFilter.getType());
                // Original issue
                originalIssue = (payloadFilter.getOriginalIssue() != null) ? payloadFilter.getOriginalIssue().getTime() : null;
                // Last updated
                lastUpdated = (payloadFilter.getIssued() != null) ? payloadFilter.getIssued().getTime() : null;
                // Identifier
                identifier = payloadFilter.getIdentifier();
            } else {
                // Non-authoritative rules keep their template settings as additional parameters
                // inside the rule XML. The template number chooses which of those parameters are
                // read below.
                ParametersImpl additionalParameters = PayloadFilter2.getAdditionalParameters(payloadFilter.getRuleXML(context));
                // Template
                template = IntrusionPreventionRule.Template.forValue(additionalParameters.getParameterAsInt("template"));
                switch (template) {
                    case CUSTOM:
                        // Custom XML
                        customXML = Base64.getEncoder().encodeToString(payloadFilter.getRuleXML(context).getBytes());
                        break;
                    case SIGNATURE:
                        // Signature
                        signature = additionalParameters.getParameterAsString("template1Signature");
                        // Case sensitive
                        caseSensitive = additionalParameters.getParameterAsBoolean("template1CaseSensitive");
                        // Action
                        action = IntrusionPreventionRule.Action.forValue(additionalParameters.getParameterAsString("template1Action"));
                        break;
                    case START_END_PATTERNS:
                        // Start
                        start = additionalParameters.getParameterAsString("template2Start");
                        // Patterns
                        patterns = additionalParameters.getParameterAsString("template2Patterns").split("\\s*\n\\s*");
                        // End
                        end = additionalParameters.getParameterAsString("template2End");
                        // Case sensitive
                        caseSensitive = additionalParameters.getParameterAsBoolean("template2CaseSensitive");
                        // Condition
                        condition = IntrusionPreventionRule.Condition.forValue(additionalParameters.getParameterAsString("template2If"));
                        // Action
                        action = IntrusionPreventionRule.Action.forValue(additionalParameters.getParameterAsString("template2Action"));
                        break;
                    // Any other template value leaves every template-specific field null.
                    default:
                        break;
                }
            }
        }
        // Detect only (mode 1 means detect)
        Boolean detectOnly = null;
        // Mode 1 maps to detectOnly true, and any other non-null mode maps to false. A null mode
        // leaves detectOnly null, as in an overrides-only view with no mode override.
        if (wrapper.getMode() != null) {
            detectOnly = wrapper.getMode().intValue() == 1;
        }
        // Recommendations mode
        IntrusionPreventionRule.RecommendationsMode recommendationsMode = null;
        // The recommendations mode is reported only for rules whose recommendations can be
        // ignored; for other rules it stays null even if the wrapper holds a value.
        if (payloadFilter.isRecommendationsIgnorable() && wrapper.getRecommendationsMode() != null) {
            recommendationsMode = IntrusionPreventionRule.RecommendationsMode.forValue(wrapper.getRecommendationsMode());
        }
        // Generate event on packet drop, Always include packet data, Debug mode enabled
        Boolean generateEventOnPacketDrop = null;
        Boolean alwaysIncludePacketData = null;
        Boolean debugModeEnabled = null;
        // The three logging sub-settings are reported only when event logging is explicitly not
        // disabled. When it is null or true, all three stay null, while the loggingDisabled value
        // itself is still returned.
        if (wrapper.getLoggingDisabled() != null && wrapper.getLoggingDisabled() == false) {
            generateEventOnPacketDrop = wrapper.getGenerateEventOnPacketDrop();
            alwaysIncludePacketData = wrapper.getAlwaysIncludePacketData();
            debugModeEnabled = wrapper.getDebugModeEnabled();
        }
        // create object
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
