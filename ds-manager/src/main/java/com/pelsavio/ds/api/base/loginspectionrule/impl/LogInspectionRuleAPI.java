/*
 * Serves the REST operations for log inspection rules: listing and searching, creating,
 * describing, modifying and deleting. Each operation reads the caller's UserContext from a request
 * attribute that must already be set. Reads go through LogInspectionRulePeer and writes through
 * the save and delete commands. Every result is turned into the API object by convert, which needs
 * the rule's dependency set to fill dependency fields for authoritative rules. Authoritative rules
 * accept only alert settings and a recommendations mode, while user-defined rules keep their
 * editable values as named parameters parsed from the stored rule XML and applied back through
 * readParameters.
 */
package com.pelsavio.ds.api.base.loginspectionrule.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.ParametersImpl;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.util.DependencyUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;
import com.pelsavio.ds.api.base.loginspectionrule.contract.ILogInspectionRuleAPI;
import com.pelsavio.ds.api.base.loginspectionrule.objects.LogFile;
import com.pelsavio.ds.api.base.loginspectionrule.objects.LogFiles;
import com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRules;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.api.utils.RecommendationsModeUtility;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.core.command.LogInspectionRuleDeleteCommand;
import com.pelsavio.ds.loginspection.core.command.LogInspectionRuleSaveCommand;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Rule IDs are Integer keys throughout, matching the type argument given to API; describe, modify
 * and delete take that key straight from the caller.
 */
public class LogInspectionRuleAPI extends API<Integer> implements ILogInspectionRuleAPI
{
	public LogInspectionRuleAPI()
	{
		// Binds the base API to the log inspection rule table; the calls below then register which
		// fields a SearchFilter may name, each with the kind of value it compares: string, date,
		// boolean, number or choice.
		super(LogInspectionRule.getSchemaTableStatic());
		addStringSearchColumn("name", "Name");
		addStringSearchColumn("description", "Description");
		addStringSearchColumn("minimumAgentVersion", "MinimumAgentVersion");
		addStringSearchColumn("minimumManagerVersion", "MinimumManagerVersion");
		addStringSearchColumn("type", "Type");
		addDateSearchColumn("originalIssue", "OriginalIssue");
		// The search field lastUpdated is paired with Issued, matching convert, which fills
		// lastUpdated from the rule's issued date.
		addDateSearchColumn("lastUpdated", "Issued");
		addStringSearchColumn("identifier", "Identifier");
		addBooleanSearchColumn("alertEnabled", "Alert");
		addNumericSearchColumn("alertMinimumSeverity", "AlertMinSeverity");
		// recommendationsMode accepts only the choices in the RecommendationsMode enum's value
		// map.
		addChoiceSearchColumn("recommendationsMode", "RecommendationsMode", APIEnum.getValueMap(com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule.RecommendationsMode.class));
	}

	@Override
	public LogInspectionRules listLogInspectionRules(HttpServletRequest request)
		throws Exception
	{
		// Listing is a search with a null filter, so both endpoints share one retrieval and
		// conversion path.
		return searchLogInspectionRules(request, null);
	}

	/**
	 * Works in two phases: one connection loads the matching rows and the dependency set, then,
	 * after it closes, each row is converted; convert may open further connections for
	 * user-defined rules.
	 */
	@Override
	public LogInspectionRules searchLogInspectionRules(HttpServletRequest request, SearchFilter searchFilter)
		throws Exception
	{
		// get the current context //
		UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");

		/**@@ Database Retrieval */

		// retrieve available database objects //
		List<LogInspectionRule> dbLogInspectionRuleList = new ArrayList<LogInspectionRule>();
		// Declared outside the try so the dependency set outlives the connection and can be handed
		// to convert for every rule.
		DependencyUtilities.DependencySet dependencySet = null;
		try (TNConnection connection = context.beginConnection()) 
		{
			Criteria criteria = getFilteredCriteria(searchFilter, context);
			dbLogInspectionRuleList.addAll(LogInspectionRulePeer.doSelect(criteria, connection));
			// This count is taken before filterPostProcess runs, so it can differ from the
			// ResponseItemCount set at the end.
			request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", Integer.valueOf(dbLogInspectionRuleList.size()));

			// this filter should be passed to the below post processing method but it processes a different list of objects
			filterPostProcess(searchFilter, (List)dbLogInspectionRuleList);
			
			// get the analysis engine dependency set
			dependencySet = DependencyUtilities.getDependencySet("logInspection", connection);
		}

		/**@@ Response Creation */

		// create response list //
		LogInspectionRules responseList = new LogInspectionRules();

		// create each response object (verify success of some operations) //
		for (LogInspectionRule dbLogInspectionRule : dbLogInspectionRuleList) {
			// Rules are converted in the order the select returned them, so the response keeps
			// that ordering.
			responseList.add(convert(dbLogInspectionRule, dependencySet, context));
		}

		// finalize //
		request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
		return responseList;
	}

	/**
	 * A null body is rejected before any database work; otherwise a blank rule object goes to
	 * save, so save's new-rule checks apply, such as the template requirement for user-defined
	 * rules.
	 */
	@Override
	public com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule createLogInspectionRule(HttpServletRequest request, com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule requestLogInspectionRule)
		throws Exception
	{
		// get the current context //
		UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");

		/**@@ Validation */

		// assure required parameters have been provided //
		if (requestLogInspectionRule == null) throw new BadRequestException();
		
		/**@@ Logic */

		return save(new LogInspectionRule(), requestLogInspectionRule, context);
	}

	/**
	 * The rule and the dependency set are read on one connection, and the set is always passed to
	 * convert, which uses it only for authoritative rules.
	 */
	@Override
	public com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule describeLogInspectionRule(HttpServletRequest request, Integer logInspectionRuleID)
		throws Exception
	{
		// get the current context //
		UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");

		/**@@ Validation */

		// verifying single item exists //
		DependencyUtilities.DependencySet dependencySet = null;
		LogInspectionRule dbLogInspectionRule;
		try (TNConnection connection = context.beginConnection()) {
			dbLogInspectionRule = LogInspectionRulePeer.retrieveByPK(logInspectionRuleID, connection);
			dependencySet = DependencyUtilities.getDependencySet("logInspection", connection);
		}
		return convert(dbLogInspectionRule, dependencySet, context);
	}
	
	/**
	 * The stored rule is loaded before the body is checked, so an unknown ID fails on lookup even
	 * when the body is missing; save then merges the body onto that stored rule.
	 */
	@Override
	public com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule modifyLogInspectionRule(HttpServletRequest request, Integer logInspectionRuleID, com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule requestLogInspectionRule)
		throws Exception
	{
		// get the current context //
		UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");

		/**@@ Validation */

		// verifying single item exists //
		LogInspectionRule dbLogInspectionRule;
		try (TNConnection connection = context.beginConnection()) {
			dbLogInspectionRule = LogInspectionRulePeer.retrieveByPK(logInspectionRuleID, connection);
		}

		// assure required parameters have been provided //
		if (requestLogInspectionRule == null) throw new BadRequestException();
		
		/**@@ Logic */

		return save(dbLogInspectionRule, requestLogInspectionRule, context);
	}

	/**
	 * A null ID is a bad request, a missing rule is treated as already deleted, and a rule still
	 * referenced elsewhere is reported as a validation error rather than a database failure.
	 */
	@Override
	public void deleteLogInspectionRule(HttpServletRequest request, Integer logInspectionRuleID)
		throws Exception
	{
		// get the current context //
		UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");

		/**@@ Validation */

		// assure required parameters have been provided //
		if (logInspectionRuleID == null) throw new BadRequestException();

		/**@@ Logic */

		// execute command (verify success of some operations) //
		try {
			// The command receives only the ID and no lookup happens here, so existence is learned
			// from the ObjectNotFoundSQLException it can throw.
			new LogInspectionRuleDeleteCommand(logInspectionRuleID, context).execute();
		} catch (ObjectNotFoundSQLException ex) {
			// limited support for DELETE [null-op if non-existent]
		} catch (Exception ex) {
			// Any other exception is tested for an integrity constraint violation, meaning other
			// data still points at the rule; the error.logInspectionRuleInUse message reports
			// that.
			if (ExceptionUtilities.isIntegrityConstraintViolation(ex)) {
				throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.logInspectionRuleInUse"));
			} else {
				// Everything else propagates unchanged.
				throw ex;
			}
		}
	}

	//-----------------------------------------------------------------------------
	// Utility Methods
	//-----------------------------------------------------------------------------
	private com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule save(LogInspectionRule dbLogInspectionRule, com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule logInspectionRule, UserContext context) throws Exception
	{
		// create and extract required parameters for the modify command //
		boolean modified = false;

		// get the additional parameters
		ParametersImpl additionalParameters = null;
		// save merges the request body onto the database rule as a parameter map. It starts from
		// the parameters parsed out of the stored rule XML and overwrites the entries the body
		// supplies. The map is applied only if something changed, but the save command always
		// runs, and the result is then converted.
		try (TNConnection connection = context.beginConnection()) {
			additionalParameters = LogInspectionRule.getAdditionalParameters(dbLogInspectionRule.getRuleXML(context), connection);
		}
		
		DependencyUtilities.DependencySet dependencySet = null;
		// The rule's own ID is always added, tying the parameter map to the record being saved.
		additionalParameters.put("logInspectionRuleID", dbLogInspectionRule.getLogInspectionRuleID());
		// Authoritative rules skip every content field below; only the alert settings and
		// recommendations mode further down can change them, and only they get a dependency set
		// for the response.
		if (dbLogInspectionRule.isAuthoritative())
		{
			try (TNConnection connection = context.beginConnection()) {
				dependencySet = DependencyUtilities.getDependencySet("logInspection", connection);
			}
		}
		else
		{
			// The template starts as the stored one and may be replaced by the request's; a new
			// rule with no template in the request is rejected just below.
			com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule.Template template = com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule.Template.forValue(additionalParameters.getParameterAsInt("template"));
			if (logInspectionRule.getTemplate() != null)
			{
				template = logInspectionRule.getTemplate();
				additionalParameters.put("template", template.getValue());
				modified = true;
			} else if (dbLogInspectionRule.isNew()) {
				throw new ValidationException(PlatformResources.ERROR_MISSING_TEMPLATE_PARAMETER);
			}
			
			// Name, description, sort order and log files fall back to the stored value when
			// absent, and a fallback doesn't set modified. For example, a body holding only a name
			// changes that entry, copies the other three from the rule and marks the rule
			// modified.
			if (logInspectionRule.getName() != null)
			{
				additionalParameters.put("name", logInspectionRule.getName());
				modified = true;
			} else {
				additionalParameters.put("name", dbLogInspectionRule.getName());
			}
			
			if (logInspectionRule.getDescription() != null)
			{
				additionalParameters.put("description", logInspectionRule.getDescription());
				modified = true;
			} else {
				additionalParameters.put("description", dbLogInspectionRule.getDescription());
			}
			
			if (logInspectionRule.getSortOrder() != null)
			{
				additionalParameters.put("sortOrder", logInspectionRule.getSortOrder());
				modified = true;
			} else {
				additionalParameters.put("sortOrder", dbLogInspectionRule.getSortOrder());
			}
			
			if (logInspectionRule.getLogFiles() != null)
			{
				// Supplying logFiles replaces the whole file list, not single entries; getFileXML
				// rejects the body if any entry lacks a location or format.
				additionalParameters.put("fileXML", getFileXML(logInspectionRule.getLogFiles()));
				modified = true;
			} else {
				additionalParameters.put("fileXML", dbLogInspectionRule.getFileXML(context));
			}
			
			// From here on, fields have no fallback: an absent value leaves the entry parsed from
			// the stored XML as it was.
			if (logInspectionRule.getRuleID() != null)
			{
				additionalParameters.put("ruleID", logInspectionRule.getRuleID().toString());
				modified = true;
			}
			
			if (logInspectionRule.getLevel() != null)
			{
				additionalParameters.put("level", logInspectionRule.getLevel().toString());
				modified = true;
			}
			
			if (logInspectionRule.getGroups() != null)
			{
				// Null and empty group names are dropped before joining, so ["a", "", null, "b"]
				// is stored as "a,b", the comma form that convert splits again.
				String groups = Stream.of(logInspectionRule.getGroups()).filter(s -> ( s != null && !s.isEmpty())).collect(Collectors.joining(","));
				additionalParameters.put("group", groups);
				modified = true;
			}
		
			if (logInspectionRule.getPattern() != null)
			{
				// Pattern, frequency and time frame are stored as strings, and the pattern type as
				// its numeric value, which convert parses back with Integer.parseInt.
				additionalParameters.put("patterns", logInspectionRule.getPattern().toString());
				modified = true;
			}

			if (logInspectionRule.getPatternType() != null)
			{
				additionalParameters.put("patternType", String.valueOf(logInspectionRule.getPatternType().getValue()));
				modified = true;
			}

			if (logInspectionRule.getFrequency() != null)
			{
				additionalParameters.put("frequency", logInspectionRule.getFrequency().toString());
				modified = true;
			}
			
			if (logInspectionRule.getTimeFrame() != null)
			{
				additionalParameters.put("timeFrame", logInspectionRule.getTimeFrame().toString());
				modified = true;
			}

			// get either the ruleXML or the template parameter
			switch (template)
			{
				// Only CUSTOM rules accept raw rule XML, sent Base64-encoded; when it is absent
				// the stored XML stays. The decoded bytes become a String in the platform default
				// charset, the same one convert uses when encoding it back.
				case CUSTOM:
					if (logInspectionRule.getRuleXML() != null)
					{
						try
						{
							byte[] decoded = Base64.getDecoder().decode(logInspectionRule.getRuleXML()); // throws an exception if not valid Base64 encoding
							additionalParameters.put("ruleXML", new String(decoded));
						} catch (IllegalArgumentException ex) {
							// Bad Base64 is reported as invalid rule content instead of letting
							// the decoder's IllegalArgumentException escape.
							throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionRuleContentInvalid"));
						}
					}
					break;
				case BASIC_RULE:
					// The effective dependency starts as the stored one and is replaced by the
					// request's, so the rule and group checks below use the value the rule will
					// end up with.
					int dependency = Integer.parseInt(additionalParameters.getParameterAsString("dependency"));
					
					if (logInspectionRule.getDependency() != null)
					{
						additionalParameters.put("dependency", String.valueOf(logInspectionRule.getDependency().getValue()));
						dependency = logInspectionRule.getDependency().getValue();
						modified = true;
					}
						
					// Rule and group dependencies exclude each other: setting one target blanks
					// the other entry, so switching to a rule dependency with dependencyRuleID 7
					// stores "7" and an empty group name. If the new target isn't supplied, the
					// old entries stay as they were.
					if (dependency == LogInspectionRule.TEMPLATE_DEPENDENCY_RULE)
					{
						if (logInspectionRule.getDependencyRuleID() != null)
						{
							additionalParameters.put("dependencyRuleID", logInspectionRule.getDependencyRuleID().toString());
							additionalParameters.put("dependencyGroupName", "");	
							modified = true;
						}
					}
					else if (dependency == LogInspectionRule.TEMPLATE_DEPENDENCY_GROUP)
					{
						if (logInspectionRule.getDependencyGroup() != null)
						{
							additionalParameters.put("dependencyGroupName", logInspectionRule.getDependencyGroup());
							additionalParameters.put("dependencyRuleID", "");	
							modified = true;
						}
					}
					
					if (logInspectionRule.getRuleDescription() != null)
					{
						additionalParameters.put("ruleDescription", logInspectionRule.getRuleDescription());
						modified = true;
					}
					break;
				// Other templates take only the shared fields set above.
				default:
					break;
			}
		}

		// Alert settings apply to every rule, authoritative or not, with the stored value as
		// fallback.
		if (logInspectionRule.isAlertEnabled() != null)
		{
			additionalParameters.put("alert", logInspectionRule.isAlertEnabled());
			modified = true;
		} else {
			additionalParameters.put("alert", dbLogInspectionRule.getAlert());
		}

		if (logInspectionRule.getAlertMinimumSeverity() != null)
		{
			additionalParameters.put("alertMinSeverity", logInspectionRule.getAlertMinimumSeverity());
			modified = true;
		} else {
			additionalParameters.put("alertMinSeverity", dbLogInspectionRule.getAlertMinSeverity());
		}

		if (logInspectionRule.getRecommendationsMode() != null)
		{
			// A recommendations mode is accepted only on an existing authoritative rule;
			// user-defined or unsaved rules reject it outright.
			if (dbLogInspectionRule.isNew() || !dbLogInspectionRule.isAuthoritative()) throw new ValidationException(PlatformResources.ERROR_USER_DEFINED_RULE_RECOMMENDATIONSMODE);
			// On a rule that isn't recommendations-ignorable, the requested mode is dropped
			// without error and doesn't count as a change.
			if (dbLogInspectionRule.isRecommendationsIgnorable()) {
				// The mode is checked against RecommendationsModeUtility, and the error names the
				// rejected mode in lower case along with the valid modes.
				if (!RecommendationsModeUtility.isValidMode(logInspectionRule.getRecommendationsMode().getValue())) {
					throw new ValidationException(
						PlatformResources.ERROR_INVALID_RECOMMENDATIONSMODE.setFormatObjects(
							logInspectionRule.getRecommendationsMode().toString().toLowerCase(),
							RecommendationsModeUtility.getValidModesString()
						)
					);
				}
				// mode value 2 means recommendations are ignored
				additionalParameters.put("ignoreRecommendations", Boolean.valueOf(logInspectionRule.getRecommendationsMode().getValue() == 2));
				modified = true;
			}
		}

		// modify the rule
		if (modified)
		{
			// readParameters applies the merged map to the record only when the body changed
			// something; returnParameters is created for the call and isn't read afterwards.
			ParametersImpl returnParameters = new ParametersImpl();
			try (TNConnection connection = context.beginConnection()) {
				dbLogInspectionRule.readParameters(additionalParameters, returnParameters, connection);
			}
		}
		
		// execute command (verify success of some operations) //
		try {
			// The save command runs even when nothing changed, so an empty body still goes through
			// it; an AuthorizationException from it becomes a ForbiddenException.
			new LogInspectionRuleSaveCommand(dbLogInspectionRule, false, context).execute();
		} catch (AuthorizationException ex) {
			throw new ForbiddenException();
		}

		// dependencySet is null for user-defined rules, and convert doesn't use it for them.
		return convert(dbLogInspectionRule, dependencySet, context);
	}
	
	// uses the logFiles to create XML for the fileXML parameter
	private String getFileXML(LogFiles logFiles) throws ValidationException
	{
		// Each entry needs a non-blank location and a format, or the whole list is rejected. An
		// empty list gives an empty string. For a location of "/var/log/a&b" with a format string
		// "syslog", the output is "<localfile>\n  <location>/var/log/a&amp;b</location>\n
		// <log_format>syslog</log_format>\n</localfile>\n".
		StringBuilder fileXML = new StringBuilder();

		// Validation happens entry by entry while building, so one bad entry anywhere aborts the
		// whole list through the exception and no partial text is returned.
		for (LogFile logFile : logFiles.list()) {
			// validate the location & format
			if (StringUtils.isBlank(logFile.getLocation()) || (logFile.getFormat() == null)) {
				throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionRuleFileXMLInvalid"));
			}
			fileXML.append("<localfile>\n");
			// Only the location is escaped; the format text comes from the enum's getString.
			fileXML.append("  <location>").append(escapeXmlText(logFile.getLocation())).append("</location>\n");
			fileXML.append("  <log_format>").append(logFile.getFormat().getString()).append("</log_format>\n");
			fileXML.append("</localfile>\n");
		}
		return fileXML.toString();
	}

	// encodes the XML special characters of a text value
	private static String escapeXmlText(String value)
	{
		// Quotes are escaped too, so the result also fits inside an attribute value. For example,
		// "a<b & 'c'" becomes "a&lt;b &amp; &apos;c&apos;".
		StringBuilder escaped = new StringBuilder(value.length());
		// Callers must pass a non-null value, which getFileXML ensures by rejecting blank
		// locations first. Characters are handled one char at a time, so anything other than the
		// five special characters, including surrogate halves, is copied as is.
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&apos;"); break;
				default: escaped.append(c); break;
			}
		}
		return escaped.toString();
	}

	/**
	 * Builds the API view of a database rule. Authoritative rules expose their issue metadata,
	 * recommendations mode and dependency data, and user-defined rules expose the parameters of
	 * their template. Every field not filled for that kind stays null in the response.
	 */
	private com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule convert(LogInspectionRule dbLogInspectionRule, DependencyUtilities.DependencySet dependencySet, UserContext context)
		throws SQLException
	{
		// populate the summary fields
		dbLogInspectionRule.populateSummaryFields(null, null, context);
		
		// replacement object properties
		String  type = null;
		Long originalIssue = null;
		Long lastUpdated = null;
		String  identifier = null;
		com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule.Template template = null;
		Integer ruleID = null;
		Integer level = null;
		String[]  groups = null;
		String  ruleDescription = null;
		String  pattern = null;
		com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule.PatternType patternType = null;
		com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule.Dependency dependency = null;
		Integer dependencyRuleID = null;
		String  dependencyGroup = null;
		Integer frequency = null;
		Integer timeFrame = null;
		String  ruleXML = null;
		LogFiles logFiles = null;
		com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule.RecommendationsMode recommendationsMode = null;
		Integer sortOrder = null;
		Boolean canBeAssignedAlone = null;
		ModuleRuleIDs dependsOnRuleIDs = null;
	
		//* PROPERTIES UNIQUE TO AUTHORITATIVE *//
		if (dbLogInspectionRule.isAuthoritative()) {
	
			// get the type for authoritative rules only
			type = dbLogInspectionRule.getSummaryType();
	
			// Dates are sent as epoch milliseconds from Date.getTime and stay null when the rule
			// has no date.
			if (dbLogInspectionRule.getOriginalIssue() != null) originalIssue = Long.valueOf(dbLogInspectionRule.getOriginalIssue().getTime());
			if (dbLogInspectionRule.getIssued() != null) lastUpdated = Long.valueOf(dbLogInspectionRule.getIssued().getTime());
	
			identifier = dbLogInspectionRule.getIdentifier();
			recommendationsMode = com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule.RecommendationsMode.forValue(dbLogInspectionRule.getRecommendationsMode());
			
			// Dependency fields are filled only when a set is given; without one, dependsOnRuleIDs
			// and canBeAssignedAlone stay null.
			if (dependencySet != null)
			{
				List<Integer> dependsOn = dependencySet.getDependency(dbLogInspectionRule.getLogInspectionRuleID());
				// An empty dependency list is sent as null, not as an empty list; a non-empty one
				// is sorted ascending, so [12, 3] is returned as [3, 12].
				if (dependsOn != null && !dependsOn.isEmpty())
				{
					dependsOnRuleIDs = new ModuleRuleIDs();
					dependsOnRuleIDs.addAll(dependsOn);
					Collections.sort(dependsOnRuleIDs);
				}
				canBeAssignedAlone = Boolean.valueOf(dependencySet.canAssignAlone(dbLogInspectionRule.getLogInspectionRuleID()));
			}
		}
	
		//* PROPERTIES UNIQUE TO NON-AUTHORITATIVE *//
		else
		{
			// get the additional parameters
			ParametersImpl additionalParameters = null;
			// User-defined rules re-parse their parameters from the stored rule XML on a fresh
			// connection, the same source save starts from.
			try (TNConnection connection = context.beginConnection()) {
				additionalParameters = LogInspectionRule.getAdditionalParameters(dbLogInspectionRule.getRuleXML(context), connection);
			}
	
			template = com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule.Template.forValue(additionalParameters.getParameterAsInt("template"));
			switch (template)
			{
				case CUSTOM:
					// get the original ruleXML
					ruleXML = Base64.getEncoder().encodeToString(dbLogInspectionRule.getRuleXML(context).getBytes());
					break;
				case BASIC_RULE:
					//* use the additional parameters to get the wizard values
					ruleID = Integer.valueOf(additionalParameters.getParameterAsString("ruleID"));
					level = Integer.valueOf(additionalParameters.getParameterAsString("level"));
					// Groups are split on commas, so "a,b" gives ["a", "b"], and an empty stored
					// string gives a one-element array holding "".
					groups = additionalParameters.getParameterAsString("group").split(",");
					ruleDescription = additionalParameters.getParameterAsString("ruleDescription");
					pattern = additionalParameters.getParameterAsString("patterns");
					patternType = com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule.PatternType.forValue(Integer.parseInt(additionalParameters.getParameterAsString("patternType")));
					dependency = com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule.Dependency.forValue(Integer.parseInt(additionalParameters.getParameterAsString("dependency")));
					// Only the target matching the dependency kind is read; the other stays null.
					if (dependency == com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule.Dependency.RULE)
					{
						dependencyRuleID = Integer.valueOf(additionalParameters.getParameterAsString("dependencyRuleID"));	
					}
					else if (dependency == com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule.Dependency.GROUP)
					{
						dependencyGroup = additionalParameters.getParameterAsString("dependencyGroupName");	
					}
					String frequencyString = additionalParameters.getParameterAsString("frequency");
					// An empty frequency or time frame means none and is returned as null instead
					// of being parsed.
					if (!frequencyString.isEmpty()) frequency = Integer.valueOf(frequencyString);
					
					String timeFrameString = additionalParameters.getParameterAsString("timeFrame");
					if (!timeFrameString.isEmpty()) timeFrame = Integer.valueOf(timeFrameString);
					break;
				default:
					break;
			}
			
			//* get LogFiles wrapper *//
			List<LogInspectionRule.LocalFile> localFiles = dbLogInspectionRule.getFiles(context);
			// A rule with no files leaves logFiles null rather than an empty wrapper; each file's
			// format is mapped back through LogFile.Format.forString.
			if (!localFiles.isEmpty())
			{
				logFiles = new LogFiles();
				for (LogInspectionRule.LocalFile localFile : localFiles)
				{
					logFiles.add(new LogFile().withLocation(localFile.getLocation()).withFormat(LogFile.Format.forString(localFile.getLogFormat())));
				}
			}
	
			// Sort order is reported only for user-defined rules.
			sortOrder = dbLogInspectionRule.getSortOrder();
		}
	
		// create the object and assign properties //
		return new com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule()
			.withID(dbLogInspectionRule.getLogInspectionRuleID())
			.withName(dbLogInspectionRule.getName())
			.withDescription(dbLogInspectionRule.getDescription())
			.withMinimumAgentVersion(dbLogInspectionRule.getSummaryMinimumAgentVersion())
			.withMinimumManagerVersion(dbLogInspectionRule.getSummaryMinimumManagerVersion())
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
			.withAlertEnabled(dbLogInspectionRule.getAlert())
			.withAlertMinimumSeverity(dbLogInspectionRule.getAlertMinSeverity())
			.withRecommendationsMode(recommendationsMode)
			.withSortOrder(sortOrder)
			.withCanBeAssignedAlone(canBeAssignedAlone)
			.withDependsOnRuleIDs(dependsOnRuleIDs)
		;
	}
}
