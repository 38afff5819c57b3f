/*
 * Serves the list, describe, modify and reset operations for integrity monitoring rule settings on
 * a policy (security profile). Each public method first validates the policy ID with the
 * security-profile update right for "IM", then gets the policy's assigned rule IDs from
 * PolicyIntegrityMonitoringAPI and acts only on rules in that set. Reads build a wrapper per rule
 * with getWrapper, which applies override rows along a chain of policies, and turn it into the API
 * object with convert. Writes save or delete one IntegrityRuleOverride row in a transaction, audit
 * the profile, flag its hosts for update, commit and poke the host scheduler. Both writes then
 * return the rule re-read through getIntegrityMonitoringRuleOnPolicy.
 */
package com.pelsavio.ds.api.base.policyintegritymonitoringrule.impl;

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
import com.pelsavio.ds.api.base.integritymonitoringrule.objects.IntegrityMonitoringRule;
import com.pelsavio.ds.api.base.integritymonitoringrule.objects.IntegrityMonitoringRuleWithOverrides;
import com.pelsavio.ds.api.base.integritymonitoringrule.objects.IntegrityMonitoringRules;
import com.pelsavio.ds.api.base.policy.impl.PolicyUtil;
import com.pelsavio.ds.api.base.policyintegritymonitoring.impl.PolicyIntegrityMonitoringAPI;
import com.pelsavio.ds.api.base.policyintegritymonitoringrule.contract.IPolicyIntegrityMonitoringRuleAPI;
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

public class PolicyIntegrityMonitoringRuleAPI implements IPolicyIntegrityMonitoringRuleAPI {
    @SuppressWarnings("unused")
    static final Log log = LogFactory.getLog(PolicyIntegrityMonitoringRuleAPI.class);

    @Override
    public IntegrityMonitoringRules listIntegrityMonitoringRulesOnPolicy(HttpServletRequest request,
            Integer policyID, Boolean overrides) throws Exception {
        // Every method needs the request to carry the UserContext under this attribute key,
        // because that context supplies the connections, transactions and tenant info used below.
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // A null flag counts as false, so by default callers get the full effective view rather
        // than only this policy's own overrides.
        boolean overridesOnly = (overrides != null) && overrides.booleanValue();

        // The update right is required even for this read, so list callers need the same right as
        // callers that modify.
        SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(policyID, Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, "IM", context);
        SecurityProfile securityProfile = securityProfileStatus.getSecurityProfile();

        PolicyIntegrityMonitoringAPI policyIntegrityMonitoringAPI = new PolicyIntegrityMonitoringAPI();
        // Only rules assigned to the policy are reported. When the ID set is null, the result
        // stays empty and the item count is 0.
        ModuleRuleIDs integrityMonitoringRuleIDs = policyIntegrityMonitoringAPI.listIntegrityMonitoringRuleIDsOnPolicy(request, policyID, false).getAssignedRuleIDs();
        IntegrityMonitoringRules integrityMonitoringRules = new IntegrityMonitoringRules();
        if (integrityMonitoringRuleIDs != null) {
            List<IntegrityMonitoringRuleWithOverrides> wrapperList = new ArrayList<IntegrityMonitoringRuleWithOverrides>();
            // All wrappers are built inside one connection, which is closed before conversion,
            // because convert works from the context and the loaded rule objects, not from the
            // connection.
            try (TNConnection connection = context.beginConnection()) {
                // The chain sets which policies' override rows getWrapper applies and in what
                // order. Overrides-only mode looks at this policy alone, and otherwise the
                // profile's inheritance chain is used.
                List<Integer> chain = new ArrayList<Integer>();
                if (overridesOnly) {
                    chain.add(policyID);
                } else {
                    chain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfile, connection);
                }
                for (Integer ruleID : integrityMonitoringRuleIDs) {
                    IntegrityMonitoringRuleWithOverrides wrapper = getWrapper(chain, ruleID, overridesOnly, connection);
                    wrapperList.add(wrapper);
                }
            }
            for (IntegrityMonitoringRuleWithOverrides wrapper : wrapperList) {
                // In overrides-only mode, rules with no override set are dropped, so the list
                // shows only rules this policy changes.
                if (overridesOnly && !wrapper.hasOverrides()) {
                    continue;
                }
                integrityMonitoringRules.add(convert(wrapper, overridesOnly, context));
            }
        }

        // The count is taken after filtering, so it matches the number of rules actually returned.
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", Integer.valueOf(integrityMonitoringRules.size()));
        return integrityMonitoringRules;
    }

    @Override
    public IntegrityMonitoringRule describeIntegrityMonitoringRuleOnPolicy(HttpServletRequest request, Integer policyID,
            Integer integrityMonitoringRuleID, Boolean overrides) throws Exception {
        // Passing true makes an unknown or unassigned rule ID raise NotFoundException instead of
        // returning null.
        return getIntegrityMonitoringRuleOnPolicy(request, policyID, integrityMonitoringRuleID, overrides, true);
    }

    @Override
    public IntegrityMonitoringRule modifyIntegrityMonitoringRuleOnPolicy(HttpServletRequest request, Integer policyID,
            Integer integrityMonitoringRuleID, IntegrityMonitoringRule requestIntegrityMonitoringRule,
            Boolean overrides) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // A missing body is rejected before the policy is looked up or anything is read.
        if (requestIntegrityMonitoringRule == null) {
            throw new BadRequestException();
        }

        SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(policyID, Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, "IM", context);
        SecurityProfile securityProfile = securityProfileStatus.getSecurityProfile();

        PolicyIntegrityMonitoringAPI policyIntegrityMonitoringAPI = new PolicyIntegrityMonitoringAPI();
        ModuleRuleIDs integrityMonitoringRuleIDs = policyIntegrityMonitoringAPI.listIntegrityMonitoringRuleIDsOnPolicy(request, policyID, false).getAssignedRuleIDs();
        if (integrityMonitoringRuleIDs != null) {
            Integer ruleID = null;
            // A null or unassigned rule ID leaves ruleID null, so nothing is written and the final
            // re-read raises NotFoundException.
            for (Integer id : integrityMonitoringRuleIDs) {
                if (id.equals(integrityMonitoringRuleID)) {
                    ruleID = id;
                }
            }

            if (ruleID != null) {
                IntegrityRuleOverride override = null;

                try (TNConnection connection = context.beginConnection()) {
                    Criteria criteria = new Criteria();

                    // Only this policy's own override row is edited, never a row inherited from a
                    // parent profile. If several rows match, the first one returned is used.
                    criteria.and(new Where("SecurityProfileID", policyID));
                    criteria.and(new Where("IntegrityRuleID", ruleID));

                    List<IntegrityRuleOverride> ruleOverrides = IntegrityRuleOverridePeer.doSelect(criteria, connection);
                    if (!ruleOverrides.isEmpty()) {
                        override = ruleOverrides.get(0);
                    }
                }

                // When no row exists, an unsaved override keyed to this policy and rule is
                // created, and it is persisted only if it ends up having an effect.
                if (override == null) {
                    override = new IntegrityRuleOverride();
                    override.setSecurityProfileID(policyID);
                    override.setIntegrityRuleID(ruleID);
                }

                // The request's values are copied into the override in memory. The flag reports
                // whether anything changed, and it decides whether a transaction is opened at all.
                boolean updated = IntegrityMonitoringRuleWithOverrides.update(override, requestIntegrityMonitoringRule);
                try (TNConnection connection = context.beginConnection()) {
                    IntegrityRule integrityRule = IntegrityRulePeer.retrieveByPK(ruleID, connection);
                    // Fills the rule's summary fields with the caller's context before the rule is
                    // checked against the request.
                    integrityRule.populateSummaryFields(null, null, context);

                    // These checks run before the transaction below, so a request that breaks a
                    // rule constraint throws before any row is saved or deleted.
                    IntegrityMonitoringRuleWithOverrides.validateReadOnlyFields(integrityRule, requestIntegrityMonitoringRule);
                    IntegrityMonitoringRuleWithOverrides.validateRecommendationsMode(integrityRule, requestIntegrityMonitoringRule);
                }

                if (updated) {
                    boolean changed = false;
                    try (TNTransaction transaction = context.beginTransaction()) {
                        // An override that still changes something is validated and saved. One
                        // that no longer has any effect is deleted if it is already stored. A new
                        // override with no effect is never written, so no empty row is created.
                        if (override.hasEffect()) {
                            override.validate();
                            override.save(transaction);
                            changed = true;
                        } else if (!override.isNew()) {
                            override.delete(transaction);
                            changed = true;
                        }
                        // Audit, host update flags and commit happen only when a row was actually
                        // saved or deleted. Otherwise the transaction closes without a commit.
                        if (changed) {
                            securityProfile.auditUpdated(transaction);
                            HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(policyID, transaction);
                            transaction.commit();

                            // The scheduler is poked only after the commit, so host jobs can run
                            // against the saved policy change.
                            Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
                        }
                    }
                }
            }
        }

        // The response is built fresh from the database, so it reflects the stored state after the
        // save or delete rather than the request body.
        return getIntegrityMonitoringRuleOnPolicy(request, policyID, integrityMonitoringRuleID, overrides, true);
    }

    @Override
    public IntegrityMonitoringRule resetIntegrityMonitoringRuleOnPolicy(HttpServletRequest request, Integer policyID,
            Integer integrityMonitoringRuleID, Boolean overrides) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // Reset goes through the same validation and assignment checks as modify, but it needs no
        // request body.
        SecurityProfileStatus securityProfileStatus = PolicyUtil.validatePolicyID(policyID, Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, "IM", context);
        SecurityProfile securityProfile = securityProfileStatus.getSecurityProfile();

        PolicyIntegrityMonitoringAPI policyIntegrityMonitoringAPI = new PolicyIntegrityMonitoringAPI();
        ModuleRuleIDs integrityMonitoringRuleIDs = policyIntegrityMonitoringAPI.listIntegrityMonitoringRuleIDsOnPolicy(request, policyID, false).getAssignedRuleIDs();
        if (integrityMonitoringRuleIDs != null) {
            Integer ruleID = null;
            for (Integer id : integrityMonitoringRuleIDs) {
                if (id.equals(integrityMonitoringRuleID)) {
                    ruleID = id;
                    // The scan stops at the first match. A null or unassigned ID leaves ruleID
                    // null and the method skips straight to the final read.
                    break;
                }
            }

            if (ruleID != null) {
                IntegrityRuleOverride override = null;
                try (TNConnection connection = context.beginConnection()) {
                    Criteria criteria = new Criteria();

                    criteria.and(new Where("SecurityProfileID", policyID));
                    criteria.and(new Where("IntegrityRuleID", ruleID));

                    List<IntegrityRuleOverride> ruleOverrides = IntegrityRuleOverridePeer.doSelect(criteria, connection);
                    if (!ruleOverrides.isEmpty()) {
                        override = ruleOverrides.get(0);
                    }
                }

                // Only an existing row is deleted. With no override present, nothing is written,
                // audited or scheduled, and the current view is just returned.
                if (override != null) {
                    try (TNTransaction transaction = context.beginTransaction()) {
                        override.delete(transaction);
                        securityProfile.auditUpdated(transaction);
                        HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(policyID, transaction);
                        transaction.commit();
                    }

                    // The poke runs after the transaction block has closed, so it follows the
                    // committed delete.
                    Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
                }
            }
        }

        // False makes this return null instead of throwing when the rule is not assigned to the
        // policy.
        return getIntegrityMonitoringRuleOnPolicy(request, policyID, integrityMonitoringRuleID, overrides, false);
    }

    /**
     * Shared read path behind describe, modify and reset. It returns the converted rule when the
     * ID is assigned to the policy. In overrides-only mode it returns an empty rule when this
     * policy sets no override. Otherwise it either throws NotFoundException or returns null,
     * depending on throwNotFoundException.
     */
    private IntegrityMonitoringRule getIntegrityMonitoringRuleOnPolicy(HttpServletRequest request, Integer policyID,
            Integer integrityMonitoringRuleID, Boolean overrides, boolean throwNotFoundException) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        boolean overridesOnly = (overrides != null) && overrides.booleanValue();

        // The returned status is not needed here. The call is made only for its checks on the
        // policy ID and the caller's right.
        PolicyUtil.validatePolicyID(policyID, Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, "IM", context);

        PolicyIntegrityMonitoringAPI policyIntegrityMonitoringAPI = new PolicyIntegrityMonitoringAPI();
        ModuleRuleIDs integrityMonitoringRuleIDs = policyIntegrityMonitoringAPI.listIntegrityMonitoringRuleIDsOnPolicy(request, policyID, false).getAssignedRuleIDs();
        if (integrityMonitoringRuleIDs != null) {
            IntegrityMonitoringRuleWithOverrides wrapper = null;

            // The scan does not break, but only an ID equal to the requested one builds a wrapper,
            // so at most one assigned entry matches.
            for (Integer ruleID : integrityMonitoringRuleIDs) {
                if (ruleID.equals(integrityMonitoringRuleID)) {
                    try (TNConnection connection = context.beginConnection()) {
                        List<Integer> chain = new ArrayList<Integer>();
                        if (overridesOnly) {
                            chain.add(policyID);
                        } else {
                            // This uses the policy-ID form of the chain lookup, while the list
                            // method passes the loaded SecurityProfile.
                            chain = SecurityProfileChainUtils.getProfileInheritanceChain(policyID, connection);
                        }
                        wrapper = getWrapper(chain, ruleID, overridesOnly, connection);
                    }
                }
            }

            if (wrapper != null) {
                if (overridesOnly && !wrapper.hasOverrides()) {
                    // An assigned rule with no override on this policy gives an empty object here,
                    // not a not-found error.
                    return new IntegrityMonitoringRule();
                }
                return convert(wrapper, overridesOnly, context);
            }
        }

        // The two cases are told apart by loading the rule. Any exception from that lookup is
        // reported as rule-not-found, while a successful load means the rule exists but is not
        // assigned to this policy.
        if (throwNotFoundException) {
            try (TNConnection connection = context.beginConnection()) {
                IntegrityRulePeer.retrieveByPK(integrityMonitoringRuleID, connection);
            } catch (Exception ex) {
                throw new NotFoundException(new Resource(APIPlugin.NAMESPACE,
                        "error.integrityMonitoringRule.notFound",
                        new Object[] { String.valueOf(integrityMonitoringRuleID) }));
            }

            // This throw sits outside the try, so the catch above never turns it into the
            // not-found message.
            throw new NotFoundException(new Resource(APIPlugin.NAMESPACE,
                    "error.integrityMonitoringRule.notAssignedToPolicy",
                    new Object[] { String.valueOf(integrityMonitoringRuleID) }));
        }

        return null;
    }

    /**
     * Loads the rule, then walks the chain in list order and applies the first override row found
     * for each policy. For example, with chain [5, 12] and rows on both, applyOverride runs for
     * policy 5 and then for 12, and applyOverride decides how the later row combines with the
     * earlier one. Policies without a row are skipped.
     */
    private IntegrityMonitoringRuleWithOverrides getWrapper(List<Integer> chain, Integer ruleID,
            boolean overridesOnly, TNSession session) throws Exception {
        IntegrityRule rule = IntegrityRulePeer.retrieveByPK(ruleID, session);

        IntegrityMonitoringRuleWithOverrides wrapper = new IntegrityMonitoringRuleWithOverrides();
        wrapper.setRule(rule);

        for (Integer policyID : chain) {
            Criteria criteria = new Criteria();

            criteria.and(new Where("SecurityProfileID", policyID));
            criteria.and(new Where("IntegrityRuleID", ruleID));

            List<IntegrityRuleOverride> overrideList = IntegrityRuleOverridePeer.doSelect(criteria, session);
            if (!overrideList.isEmpty()) {
                wrapper.applyOverride(overrideList.get(0));
            }
        }

        // In overrides-only mode the rule's own values are not applied, so the wrapper holds only
        // what the override rows set.
        if (!overridesOnly) {
            wrapper.applyRule(rule);
        }

        return wrapper;
    }

    /**
     * Builds the API object from the wrapper. In overrides-only mode the descriptive and template
     * fields stay null. Otherwise authoritative rules supply type, dates and identifier, and other
     * rules supply their template settings parsed from the rule XML.
     */
    private IntegrityMonitoringRule convert(IntegrityMonitoringRuleWithOverrides wrapper, boolean overridesOnly,
            UserContext context) {
        IntegrityRule integrityRule = wrapper.getRule();

        // Summary fields must be filled before the summary version and type getters below are
        // read.
        integrityRule.populateSummaryFields(null, null, context);

        String name = overridesOnly ? null : integrityRule.getName();
        String description = overridesOnly ? null : integrityRule.getDescription();
        String minimumAgentVersion = overridesOnly ? null : integrityRule.getSummaryMinimumAgentVersion();
        String minimumManagerVersion = overridesOnly ? null : integrityRule.getSummaryMinimumManagerVersion();
        IntegrityMonitoringRule.Severity severity = overridesOnly ? null : IntegrityMonitoringRule.Severity.forValue(integrityRule.getSeverity());
        String type = null;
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
            if (integrityRule.isAuthoritative()) {
                // Authoritative rules report type, issue dates and identifier, and they leave all
                // template fields null.
                type = integrityRule.getSummaryType();
                if (integrityRule.getOriginalIssue() != null) {
                    // Dates are returned as epoch milliseconds from Date.getTime, and a missing
                    // date stays null.
                    originalIssue = Long.valueOf(integrityRule.getOriginalIssue().getTime());
                }
                if (integrityRule.getIssued() != null) {
                    lastUpdated = Long.valueOf(integrityRule.getIssued().getTime());
                }
                identifier = integrityRule.getIdentifier();
            } else {
                // Non-authoritative rules keep their template choice and settings as additional
                // parameters inside the rule XML.
                ParametersImpl additionalParameters = IntegrityRule.getAdditionalParameters(integrityRule.getRuleXML(context));
                template = IntegrityMonitoringRule.Template.forValue(additionalParameters.getParameterAsInt("template"));

                switch (template) {
                case CUSTOM:
                    // The custom template returns the whole rule XML Base64-encoded.
                    // String.getBytes() here uses the platform default charset.
                    customXML = Base64.getEncoder().encodeToString(integrityRule.getRuleXML(context).getBytes());
                    break;
                case FILE:
                    fileBaseDirectory = additionalParameters.getParameterAsString("baseDirectory");
                    fileIncludeSubDirectories = additionalParameters.getParameterAsBoolean("includeSubDirectories");
                    // Multi-line pattern text is split on newlines, with the whitespace around
                    // each newline trimmed. For example, "*.log \n  *.txt" becomes ["*.log",
                    // "*.txt"]. String.split drops trailing empty strings, and empty text gives
                    // [""].
                    fileIncludedValues = additionalParameters.getParameterAsString("includePatterns").split("\\s*\n\\s*");
                    fileExcludedValues = additionalParameters.getParameterAsString("excludePatterns").split("\\s*\n\\s*");
                    fileAttributes = additionalParameters.getParameterAsString("attributesToMonitor").split("\\s*\n\\s*");
                    break;
                case REGISTRY:
                    registryKeyRoot = additionalParameters.getParameterAsString("baseKeyRoot");
                    registryKeyValue = additionalParameters.getParameterAsString("baseKey");
                    registryIncludeSubKeys = additionalParameters.getParameterAsBoolean("includeSubKeys");
                    // Registry patterns and attributes use the same newline split as the file
                    // template, but they are read from the registry-specific parameter names.
                    registryIncludedValues = additionalParameters.getParameterAsString("registryIncludePatterns").split("\\s*\n\\s*");
                    registryIncludeDefaultValue = additionalParameters.getParameterAsBoolean("includeDefaultValue");
                    registryExcludedValues = additionalParameters.getParameterAsString("registryExcludePatterns").split("\\s*\n\\s*");
                    registryAttributes = additionalParameters.getParameterAsString("registryAttributesToMonitor").split("\\s*\n\\s*");
                    break;
                // Any other template value leaves every file, registry and custom field null,
                // while the template itself is still reported.
                default:
                    break;
                }
            }
        }

        IntegrityMonitoringRule.RecommendationsMode recommendationsMode = null;
        // A recommendations mode is reported only when the rule allows recommendations to be
        // ignored and the wrapper carries a value. Otherwise the field stays null.
        if (integrityRule.isRecommendationsIgnorable() && wrapper.getRecommendationsMode() != null) {
            recommendationsMode = IntegrityMonitoringRule.RecommendationsMode.forValue(wrapper.getRecommendationsMode());
        }

        // The ID, alert flag and real-time flag are set in both modes. The two flags come from the
        // wrapper, so they hold effective values in the full view and only override values in
        // overrides-only mode.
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
