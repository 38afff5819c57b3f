/*
 * Serves the computer-level log inspection rule operations: list the rules assigned to one
 * computer, describe one, modify its per-computer override, or reset that override. Every public
 * operation checks the computer ID with the HOST_UPDATE right and gets the assigned rule IDs from
 * ComputerLogInspectionAPI before doing anything else. Reads build a
 * LogInspectionRuleWithOverrides through getWrapper (host override, then policy chain overrides,
 * then the base rule) and turn it into the API object with convert. Writes save or delete the
 * host's LogInspectionRuleOverride row in one transaction, mark the host for update, run a
 * HostSaveCommand and poke the host job scheduler, then re-read the rule so the caller gets the
 * result after the change.
 */
package com.pelsavio.ds.api.base.computerloginspectionrule.impl;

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
import com.pelsavio.ds.api.base.computerloginspection.impl.ComputerLogInspectionAPI;
import com.pelsavio.ds.api.base.computerloginspectionrule.contract.IComputerLogInspectionRuleAPI;
import com.pelsavio.ds.api.base.loginspectionrule.objects.LogFile;
import com.pelsavio.ds.api.base.loginspectionrule.objects.LogFiles;
import com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule;
import com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRuleWithOverrides;
import com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRules;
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

public class ComputerLogInspectionRuleAPI implements IComputerLogInspectionRuleAPI {
    static final Log log = LogFactory.getLog(ComputerLogInspectionRuleAPI.class);

    /*
     * Lists the log inspection rules assigned to the computer, with the computer
     * and policy chain overrides applied.
    */
    @Override
	public LogInspectionRules listLogInspectionRulesOnComputer(
			HttpServletRequest request, Integer computerID,
			Boolean overrides) throws Exception {
		// The user context is put on the request under this attribute name before the API method
		// runs; each operation here reads it this way and uses it for every connection and
		// transaction it opens.
		UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // A null overrides flag counts as false, so callers get the full effective rule unless
        // they ask for overrides only.
        final boolean overridesOnly = overrides == null ? false : overrides;

        // Validation runs before any rule lookup, so a bad or inaccessible computer ID fails here
        // and no rule data is read.
        HostStatus hostStatus = ComputerUtil.validateComputerID(computerID, Rights.QualifiedRight.HOST_UPDATE, "LI", context);
        Host host = hostStatus.getHost();
        
        ComputerLogInspectionAPI computerLogInspectionAPI = new ComputerLogInspectionAPI();
        // Only the assigned IDs are used. A null result skips the whole block below and yields an
        // empty LogInspectionRules with a count of zero.
        ModuleRuleIDs logInspectionRuleIDs = computerLogInspectionAPI.listLogInspectionRuleIDsOnComputer(request, computerID, false).getAssignedRuleIDs();
        LogInspectionRules logInspectionRules = new LogInspectionRules();
        
        if (logInspectionRuleIDs != null) {
        	List<LogInspectionRuleWithOverrides> wrapperList = new ArrayList<>();
        	try (TNConnection connection = context.beginConnection()) {
        		List<Integer> chain = new ArrayList<>();
                // In overrides-only mode the chain stays an empty list, so getWrapper applies only
                // the host's own override and skips policy overrides.
                if (overridesOnly == false) {
                	// Get the chain of profiles to apply properties
                    chain = SecurityProfileChainUtils.getProfileInheritanceChain(host.getSecurityProfileID(), connection);
                }
            	
            	// Build the wrapper
            	for (Integer ruleID : logInspectionRuleIDs) {
            		// All wrappers are built on this one connection. It closes before conversion
            		// starts, and convert opens its own connections when it needs the rule XML.
            		wrapperList.add(getWrapper(computerID, chain, ruleID, overridesOnly, connection));
            	}
        	}
            // Convert the list of wrappers into a list of LogInspectionRules
        	for (LogInspectionRuleWithOverrides wrapper : wrapperList) { 
            	// In overrides-only mode, rules with no override at any level are left out. With
            	// five assigned rules of which two have overrides, the response holds two entries.
            	if (overridesOnly && !wrapper.hasOverrides()) {
                    continue;
                }
                logInspectionRules.add(convert(wrapper, overridesOnly, context));
            }
        }

        // The count is taken after filtering, so it matches the returned list and not the number
        // of assigned rules.
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", logInspectionRules.size());
        return logInspectionRules;
	}

	@Override
	public LogInspectionRule describeLogInspectionRuleOnComputer(HttpServletRequest request, Integer computerID,
			Integer logInspectionRuleID, Boolean overrides) throws Exception {
		// Describe passes true so that an unassigned or unknown rule ID produces a
		// NotFoundException instead of a null body.
		return getLogInspectionRuleOnComputer(request, computerID, logInspectionRuleID, overrides, true);
	}

	@Override
	public LogInspectionRule modifyLogInspectionRuleOnComputer(HttpServletRequest request, Integer computerID,
			Integer logInspectionRuleID, LogInspectionRule requestLogInspectionRule, Boolean overrides) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // A missing request body is rejected before the computer is validated or anything is read.
        if (requestLogInspectionRule == null) {
            throw new BadRequestException();
        }

        HostStatus hostStatus = ComputerUtil.validateComputerID(computerID, Rights.QualifiedRight.HOST_UPDATE, "LI", context);
        Host host = hostStatus.getHost();

        ComputerLogInspectionAPI computerLogInspectionAPI = new ComputerLogInspectionAPI();
        // The requested ID must appear among the assigned IDs. If it does not, no override is
        // written and the final re-read reports the rule as not found or not assigned.
        ModuleRuleIDs logInspectionRuleIDs = computerLogInspectionAPI.listLogInspectionRuleIDsOnComputer(request, computerID, false).getAssignedRuleIDs();
        
        if (logInspectionRuleIDs != null) {
        	Integer ruleID = null;
        	for (Integer id : logInspectionRuleIDs) {
        		if (id.equals(logInspectionRuleID)) {
        			ruleID = id;
        		}
        	}
        	if (ruleID != null) {
        		LogInspectionRuleOverride override = null;
            	try (TNConnection connection = context.beginConnection()) {
                    Criteria criteria = new Criteria();
                    criteria.and(new Where("HostID", computerID));
                    criteria.and(new Where("LogInspectionRuleID", ruleID));
                    // Overrides are keyed by host and rule; only the first matching row is used if
                    // several come back.
                    List<LogInspectionRuleOverride> ruleOverrides = LogInspectionRuleOverridePeer.doSelect(criteria, connection);
                    if (!ruleOverrides.isEmpty()) {
                    	override = ruleOverrides.get(0);
                    }
            	}
            	boolean changed = false;
            	// With no stored override, a new unsaved one is built for this host and rule. It
            	// is written only if the request gives it some effect.
            	if (override == null) {
            		override = new LogInspectionRuleOverride();
            		override.setHostID(computerID);
            		override.setLogInspectionRuleID(ruleID);
            	}
                // The request's override fields are copied onto the override object in memory. The
                // boolean result decides whether the save step below runs at all.
                boolean updated = LogInspectionRuleWithOverrides.update(override, requestLogInspectionRule);
                // Rule specific validation
            	try (TNConnection connection = context.beginConnection()) {
            		// The stored rule is loaded and its summary fields filled so the validators
            		// can compare the request with it. Both checks run before any write, so if
            		// either throws, the database is left unchanged.
            		com.pelsavio.ds.loginspection.db.LogInspectionRule logInspectionRule = LogInspectionRulePeer.retrieveByPK(ruleID, connection);
            		logInspectionRule.populateSummaryFields(null, null, context);
                    LogInspectionRuleWithOverrides.validateReadOnlyFields(logInspectionRule, requestLogInspectionRule);
            		LogInspectionRuleWithOverrides.validateRecommendationsMode(logInspectionRule, requestLogInspectionRule);
                }
                if (updated) {
	                try (TNTransaction transaction = context.beginTransaction()) {
	                    // An override that still changes something is validated and saved. An
	                    // override left with no effect is deleted if it already exists. A new one
	                    // with no effect is dropped without a write.
	                    if (override.hasEffect()) {
	                    	override.validate();
	                    	override.save(transaction);
	                        changed = true;
	                    } else if (!override.isNew()) {
	                    	override.delete(transaction);
	                        changed = true;
	                    }
	
	                    // The audit entry, the host update flag and the override change are
	                    // committed together. If nothing changed, the transaction is never
	                    // committed.
	                    if (changed) {
	                    	// This is a direct change to the host
	                        host.auditUpdated(transaction);
	                        HostPeer.requireUpdateOnHost(computerID, transaction);	
	                        transaction.commit();
	                        
	                        // The host save command and the scheduler poke run only after a
	                        // successful commit, so the host is never pushed a change that was
	                        // rolled back.
	                        new HostSaveCommand(host, context).execute();
	                        // Poke the host job scheduler
	                        Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
	                    }
	                }
                }
        	}
        }
        // The response is always freshly computed from the database. It also supplies the
        // not-found error when the rule was not assigned.
        return getLogInspectionRuleOnComputer(request, computerID, logInspectionRuleID, overrides, true);
	}	

	@Override
	public LogInspectionRule resetLogInspectionRuleOnComputer(HttpServletRequest request, Integer computerID,
			Integer logInspectionRuleID, Boolean overrides) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        HostStatus hostStatus = ComputerUtil.validateComputerID(computerID, Rights.QualifiedRight.HOST_UPDATE, "LI", context);
        Host host = hostStatus.getHost();
        
        ComputerLogInspectionAPI computerLogInspectionAPI = new ComputerLogInspectionAPI();
        ModuleRuleIDs logInspectionRuleIDs = computerLogInspectionAPI.listLogInspectionRuleIDsOnComputer(request, computerID, false).getAssignedRuleIDs();
        
        if (logInspectionRuleIDs != null) {
        	Integer ruleID = null;
        	// This loop stops at the first match. The result is the same as in modify, since IDs
        	// are compared by value.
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
                    criteria.and(new Where("HostID", computerID));
                    criteria.and(new Where("LogInspectionRuleID", ruleID));
                    List<LogInspectionRuleOverride> ruleOverrides = LogInspectionRuleOverridePeer.doSelect(criteria, connection);
                    if (!ruleOverrides.isEmpty()) {
                    	override = ruleOverrides.get(0);
                    }
            	}

            	// Resetting a rule that has no host override writes nothing and skips the host
            	// save and scheduler poke.
            	if (override != null) {
            		try (TNTransaction transaction = context.beginTransaction()) {
	                	override.delete(transaction);
	                    // This is a direct change to the host
	                    host.auditUpdated(transaction);
	                    // The override delete, the audit entry and the host update flag commit as
	                    // one unit. The host save command runs after the transaction has closed.
	                    HostPeer.requireUpdateOnHost(computerID, transaction);
	                    transaction.commit();
	                }
	                // Send the host save command
                	new HostSaveCommand(host, context).execute();
	                // Poke the host job scheduler
	                Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
            	}
        	}
        }
        // Passing false means an unassigned rule ID returns null instead of throwing.
        return getLogInspectionRuleOnComputer(request, computerID, logInspectionRuleID, overrides, false);
	}

	/**
	 * Shared lookup for describe, modify and reset. It returns the converted rule if the ID is
	 * assigned to the computer; otherwise it either throws a NotFoundException or returns null,
	 * depending on the last argument.
	 */
	private LogInspectionRule getLogInspectionRuleOnComputer(HttpServletRequest request, Integer computerID,
			Integer logInspectionRuleID, Boolean overrides, boolean throwNotFoundException) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
    	final boolean overridesOnly = overrides == null ? false : overrides;

        HostStatus hostStatus = ComputerUtil.validateComputerID(computerID, Rights.QualifiedRight.HOST_UPDATE, "LI", context);
        Host host = hostStatus.getHost();
        
        ComputerLogInspectionAPI computerLogInspectionAPI = new ComputerLogInspectionAPI();
        ModuleRuleIDs logInspectionRuleIDs = computerLogInspectionAPI.listLogInspectionRuleIDsOnComputer(request, computerID, false).getAssignedRuleIDs();
        
        if (logInspectionRuleIDs != null) {
        	LogInspectionRuleWithOverrides wrapper = null;
        	for (Integer ruleID : logInspectionRuleIDs) {
        		// A connection is opened and a wrapper built only for the assigned ID that equals
        		// the requested one.
        		if (ruleID.equals(logInspectionRuleID)) {
        			try (TNConnection connection = context.beginConnection()) {
            			List<Integer> chain = new ArrayList<>();
                        if (overridesOnly == false) {
                        	// Get the chain of profiles to apply properties
                            chain = SecurityProfileChainUtils.getProfileInheritanceChain(host.getSecurityProfileID(), connection);
                        }
                    	// Build the wrapper
            			wrapper = getWrapper(computerID, chain, ruleID, overridesOnly, connection);
            		}
        		}
        	}
        	// Convert the LogInspectionRuleWithOverrides object into a LogInspectionRule object
        	if (wrapper != null) {
            	// Unlike the list operation, which omits such rules, a single rule with no
            	// overrides in overrides-only mode comes back as an empty LogInspectionRule
            	// object.
            	if (overridesOnly && !wrapper.hasOverrides()) {
                    return new LogInspectionRule();
                }
        		return convert(wrapper, overridesOnly, context);
        	}
        }
        // Two different errors are told apart. If loading the rule by key throws, the rule is
        // reported as not found. If it loads, the rule exists but is not assigned to this
        // computer.
        if (throwNotFoundException) {
        	// Rule either doesn't exist, or isn't assigned to this computer
        	try (TNConnection connection = context.beginConnection()) {
        		LogInspectionRulePeer.retrieveByPK(logInspectionRuleID, connection);
        	} catch (Exception e) {
        		throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.logInspectionRule.notFound", new Object[]{String.valueOf(logInspectionRuleID)}));
        	}
        	// Reached only when the rule lookup above did not throw.
        	throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.logInspectionRule.notAssignedToComputer", new Object[]{String.valueOf(logInspectionRuleID)}));
        } else {
        	// Only reset takes this path, for a rule ID that is not assigned to the computer.
        	return null;
        }
	}
	
	/**
	 * Builds the layered settings for one rule. The host's override goes in first, then each
	 * policy in the chain in list order, then the rule's own settings unless only overrides are
	 * wanted. With a chain of [7, 3], the host row, then the row for policy 7, then the row for
	 * policy 3 are applied, and finally the rule itself. How overlapping values combine is decided
	 * inside applyOverride and applyRule.
	 */
	private LogInspectionRuleWithOverrides getWrapper(Integer computerID, List<Integer> chain, Integer ruleID, boolean overridesOnly, 
			TNSession session) throws Exception {
		// Retrieve the rule
		com.pelsavio.ds.loginspection.db.LogInspectionRule rule = LogInspectionRulePeer.retrieveByPK(ruleID, session);
		LogInspectionRuleWithOverrides wrapper = new LogInspectionRuleWithOverrides();
		wrapper.setRule(rule);
		// Check if there are any host overrides (for this computer)
		Criteria criteria = new Criteria();
		// This query matches the host's own override row; the policy rows below are matched by
		// SecurityProfileID instead.
		criteria.and(new Where("HostID", computerID));
		criteria.and(new Where("LogInspectionRuleID", ruleID));
		List<LogInspectionRuleOverride> overrideList = LogInspectionRuleOverridePeer.doSelect(criteria, session);
		if (!overrideList.isEmpty()) {
			// Apply the rule overrides for this host to the wrapper
			wrapper.applyOverride(overrideList.get(0));
		}
		// Apply the inheritance parent chain of overrides
		for (Integer policyID : chain) {
			// A fresh Criteria is needed for each policy so the HostID condition and earlier
			// policy IDs are not carried into this query.
			criteria = new Criteria();
			criteria.and(new Where("SecurityProfileID", policyID));
			criteria.and(new Where("LogInspectionRuleID", ruleID));	
			List<LogInspectionRuleOverride> policyOverrideList = LogInspectionRuleOverridePeer.doSelect(criteria, session);
			if (!policyOverrideList.isEmpty()) {
				wrapper.applyOverride(policyOverrideList.get(0));
			}
		}
		// Apply the rule's own settings for the full response
		if (!overridesOnly) {
			// Skipped in overrides-only mode so the wrapper holds only values that some override
			// set.
			wrapper.applyRule(rule);
		}
		return wrapper;
	}

	/**
	 * Turns a wrapper into the API object. In overrides-only mode every descriptive field stays
	 * null and only the ID, the alert settings and the recommendations mode can be filled.
	 */
	private LogInspectionRule convert(LogInspectionRuleWithOverrides wrapper, boolean overridesOnly, UserContext context) throws Exception {
        com.pelsavio.ds.loginspection.db.LogInspectionRule dbLogInspectionRule = wrapper.getRule();
        // This must run before the summary getters below (type and minimum versions), which read
        // the fields it fills.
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
            // Authoritative rules report type, issue dates and identifier. The others report
            // template details, log files and sort order instead, so the two sets never appear
            // together.
            if (dbLogInspectionRule.isAuthoritative()) {
                type = dbLogInspectionRule.getSummaryType();
                if (dbLogInspectionRule.getOriginalIssue() != null) {
                	// Dates are returned as epoch milliseconds. A null date leaves the field null
                	// instead of failing.
                	originalIssue = dbLogInspectionRule.getOriginalIssue().getTime();
                }
                if (dbLogInspectionRule.getIssued() != null) {
                    lastUpdated = dbLogInspectionRule.getIssued().getTime();
                }
                identifier = dbLogInspectionRule.getIdentifier();
            } else {
                // Template settings are not stored as fields on the rule. They are parsed out of
                // the rule XML into named parameters on a short-lived connection.
                ParametersImpl additionalParameters = null;
                try (TNConnection connection = context.beginConnection()) {
                	additionalParameters = com.pelsavio.ds.loginspection.db.LogInspectionRule.getAdditionalParameters(dbLogInspectionRule.getRuleXML(context), connection);

                }
                template = LogInspectionRule.Template.forValue(additionalParameters.getParameterAsInt("template"));
                switch (template) {
                	case CUSTOM:
                		// Custom rules return their full XML Base64-encoded. The bytes come from
                		// the platform default charset.
                		ruleXML = Base64.getEncoder().encodeToString(dbLogInspectionRule.getRuleXML(context).getBytes());
                		break;
                	case BASIC_RULE:
                		// Basic-rule parameters are stored as strings and parsed here, so a value
                		// that is not a number makes this conversion throw.
                		ruleID = Integer.valueOf(additionalParameters.getParameterAsString("ruleID"));
                		level = Integer.valueOf(additionalParameters.getParameterAsString("level"));
                		// The group list is split on bare commas with no trimming. "web,auth"
                		// gives ["web", "auth"], while "web, auth" gives ["web", " auth"].
                		groups = additionalParameters.getParameterAsString("group").split(",");
                		ruleDescription = additionalParameters.getParameterAsString("ruleDescription");
                		pattern = additionalParameters.getParameterAsString("patterns");
                		patternType = LogInspectionRule.PatternType.forValue(Integer.parseInt(additionalParameters.getParameterAsString("patternType")));
                		dependency = LogInspectionRule.Dependency.forValue(Integer.parseInt(additionalParameters.getParameterAsString("dependency")));
                		// Only one dependency target is filled: a rule ID for RULE, a group name
                		// for GROUP, and neither for any other dependency.
                		if (dependency == LogInspectionRule.Dependency.RULE) {
                			dependencyRuleID =  Integer.valueOf(additionalParameters.getParameterAsString("dependencyRuleID"));
                		} else if (dependency == LogInspectionRule.Dependency.GROUP) {
                    		dependencyGroup = additionalParameters.getParameterAsString("dependencyGroupName");
                		}
                		// An empty string means no frequency was set, so "" leaves frequency null
                		// while "120" gives 120. The time frame below follows the same rule.
                		String frequencyString = additionalParameters.getParameterAsString("frequency");
                		if (!frequencyString.isEmpty()) {
                			frequency = Integer.valueOf(frequencyString);
                		}
                		String timeFrameString = additionalParameters.getParameterAsString("timeFrame");
                		if (!timeFrameString.isEmpty()) {
                			timeFrame = Integer.valueOf(timeFrameString);
                		}
                		break;
            		default:
            			break;
                }
                // An empty file list leaves logFiles null, not an empty collection. Each file's
                // format string is mapped through LogFile.Format.forString.
                List<com.pelsavio.ds.loginspection.db.LogInspectionRule.LocalFile> localFiles = dbLogInspectionRule.getFiles(context);
                if (!localFiles.isEmpty()) {
                	logFiles = new LogFiles();
                	for (com.pelsavio.ds.loginspection.db.LogInspectionRule.LocalFile localFile : localFiles) {
                		logFiles.add(new LogFile().withLocation(localFile.getLocation()).withFormat(LogFile.Format.forString(localFile.getLogFormat())));
                	}
                }
                sortOrder = dbLogInspectionRule.getSortOrder();
            }
        }
        LogInspectionRule.RecommendationsMode recommendationsMode = null;
        // The recommendations mode is reported in both modes, but only for rules that allow
        // recommendations to be ignored and only when the wrapper holds a value.
        if (dbLogInspectionRule.isRecommendationsIgnorable() && wrapper.getRecommendationsMode() != null) {
        	recommendationsMode = LogInspectionRule.RecommendationsMode.forValue(wrapper.getRecommendationsMode());
        }
        // canBeAssignedAlone and dependsOnRuleIDs are null on every path through this method, so
        // the response never carries them from here.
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
