/*
 * Serves list, search, describe, create, modify and delete requests for intrusion prevention
 * rules, each stored as a PayloadFilter2 row. Every request method reads the UserContext from a
 * request attribute and opens a TNConnection in try-with-resources to read rows and the "dpi"
 * dependency set. Create and modify both hand off to save, which copies only non-null request
 * fields onto the row, rebuilds the rule XML of user-defined rules from their template, and
 * persists through PayloadFilter2SaveCommand. The static convert reverses the mapping and is also
 * used to build every response.
 */
package com.pelsavio.ds.api.base.intrusionpreventionrule.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.ParametersImpl;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.util.DependencyUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.SearchCriteria;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;
import com.pelsavio.ds.api.base.intrusionpreventionrule.contract.IIntrusionPreventionRuleAPI;
import com.pelsavio.ds.api.base.intrusionpreventionrule.objects.IntrusionPreventionRule;
import com.pelsavio.ds.api.base.intrusionpreventionrule.objects.IntrusionPreventionRules;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.api.utils.RecommendationsModeUtility;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.core.command.PayloadFilter2DeleteCommand;
import com.pelsavio.ds.network.core.command.PayloadFilter2SaveCommand;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

/**
 * REST resource for intrusion prevention rules keyed by Integer ID; authoritative rows accept only
 * a subset of changes, while user-defined rows keep their matching content in template parameters
 * parsed from the rule XML.
 */
@SuppressWarnings({ "deprecation", "SpellCheckingInspection" })
public class IntrusionPreventionRuleAPI extends API<Integer> implements IIntrusionPreventionRuleAPI {
	// Maps each API field name to a PayloadFilter2 column for search; several differ, e.g.
	// applicationTypeID searches ConnectionTypeID, CVE searches CVECacheClob, lastUpdated searches
	// Issued and contextID searches RuleContextID. Choice columns take the enum's value map to
	// translate the API values.
	public IntrusionPreventionRuleAPI() {
		super(PayloadFilter2.getSchemaTableStatic());
		addStringSearchColumn("name", "Name");
		addStringSearchColumn("description", "Description");
		addStringSearchColumn("minimumAgentVersion", "MinimumAgentVersion");
		addNumericSearchColumn("applicationTypeID", "ConnectionTypeID");
		addChoiceSearchColumn("priority", "Priority", APIEnum.getValueMap(IntrusionPreventionRule.Priority.class));
		addChoiceSearchColumn("severity", "Severity", APIEnum.getValueMap(IntrusionPreventionRule.Severity.class));
		// Registered as numeric, so cvssScoreSearchCheck must turn string criteria on this field
		// into numeric ones before the criteria are built.
		addNumericSearchColumn("CVSSScore", "CvssScore");
		addStringSearchColumn("CVE", "CVECacheClob");
		addBooleanSearchColumn("eventLoggingDisabled", "DisableLog");
		addBooleanSearchColumn("generateEventOnPacketDrop", "LogPacketDrop");
		addBooleanSearchColumn("alwaysIncludePacketData", "IncludePacketData");
		addBooleanSearchColumn("debugModeEnabled", "DebugMode");
		addChoiceSearchColumn("type", "Type", APIEnum.getValueMap(IntrusionPreventionRule.Type.class));
		addDateSearchColumn("originalIssue", "OriginalIssue");
		addDateSearchColumn("lastUpdated", "Issued");
		addStringSearchColumn("identifier", "Identifier");
		addBooleanSearchColumn("alertEnabled", "Alert");
		addNumericSearchColumn("scheduleID", "ScheduleID");
		addNumericSearchColumn("contextID", "RuleContextID");
		addChoiceSearchColumn("recommendationsMode", "RecommendationsMode", APIEnum.getValueMap(IntrusionPreventionRule.RecommendationsMode.class));
	}

	@Override
	public IntrusionPreventionRules listIntrusionPreventionRules(HttpServletRequest request) throws Exception {
		// A null filter makes cvssScoreSearchCheck return early and passes null on to
		// getFilteredCriteria.
		return searchIntrusionPreventionRules(request, null);
	}

	@Override
	public IntrusionPreventionRules searchIntrusionPreventionRules(HttpServletRequest request, SearchFilter searchFilter) throws Exception {
		// The UserContext attribute must be present, since beginConnection is called on it with no
		// check.
		UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		List<PayloadFilter2> filterList = new ArrayList<>();
		DependencyUtilities.DependencySet dependencySet = null;
		try (TNConnection connection = userContext.beginConnection()) {
			// Must run before getFilteredCriteria so the built criteria compare CVSSScore
			// numerically.
			cvssScoreSearchCheck(searchFilter);//turn CVSS score criteria into numeric criteria
			Criteria criteria = this.getFilteredCriteria(searchFilter, userContext);
			filterList.addAll(PayloadFilter2Peer.doSelect(criteria, connection));
			// Records the row count as selected, before filterPostProcess works on the list.
			request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", filterList.size());

			filterPostProcess(searchFilter, filterList);
			// Loaded once and shared by every conversion below; the connection closes before
			// conversion begins.
			dependencySet = DependencyUtilities.getDependencySet("dpi", connection);
		}
		IntrusionPreventionRules list = new IntrusionPreventionRules();

		for(PayloadFilter2 x : filterList) {
			list.add(convert(x, dependencySet, userContext));
		}
		// The response count is taken after conversion, so it can differ from
		// DATABASE_ITEMS_PULLED.
		request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", list.size());
		return list;
	}

	// Changes the matching SearchCriteria objects in place; a missing filter or criteria array is
	// a no-op, and criteria with a null field name are skipped.
	private void cvssScoreSearchCheck(SearchFilter searchFilter){
		if(searchFilter == null || searchFilter.getSearchCriteria() == null){
			return;
		}
		Arrays.stream(searchFilter.getSearchCriteria())
				.filter(f -> f.getFieldName() != null && f.getFieldName().equals("CVSSScore"))
				.forEach(SearchCriteria::stringCriteriaToNumericCriteria);
	}

	@Override
	public IntrusionPreventionRule createIntrusionPreventionRule(HttpServletRequest request, IntrusionPreventionRule requestIntrusionPreventionRule) throws Exception {
		UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		// A missing body is rejected before any row is built; save then requires a template for
		// the new row.
		if (requestIntrusionPreventionRule == null) {
			throw new BadRequestException();
		}

		PayloadFilter2 filter = new PayloadFilter2();
		return save(filter, requestIntrusionPreventionRule, userContext);
	}

	@Override
	public IntrusionPreventionRule describeIntrusionPreventionRule(HttpServletRequest request, Integer intrusionPreventionRuleID) throws Exception {
		UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

		PayloadFilter2 filter;
		DependencyUtilities.DependencySet dependencySet = null;
		try (TNConnection connection = userContext.beginConnection()) {
			// Loads the dependency set in the same connection so convert can report dependencies
			// for authoritative rules.
			filter = PayloadFilter2Peer.retrieveByPK(intrusionPreventionRuleID, connection);
			dependencySet = DependencyUtilities.getDependencySet("dpi", connection);
		}

		return convert(filter, dependencySet, userContext);
	}

	@Override
	@SuppressWarnings("ThrowableNotThrown")
	public IntrusionPreventionRule modifyIntrusionPreventionRule(HttpServletRequest request, Integer intrusionPreventionRuleID, IntrusionPreventionRule requestIntrusionPreventionRule) throws Exception {
		UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

		PayloadFilter2 filter;
		try (TNConnection connection = userContext.beginConnection()) {
			// The row is loaded before the body is checked, and the connection is closed before
			// save runs its own connections and commands.
			filter = PayloadFilter2Peer.retrieveByPK(intrusionPreventionRuleID, connection);
		}
		if (requestIntrusionPreventionRule == null) {
			throw new BadRequestException();
		}
		return save(filter, requestIntrusionPreventionRule, userContext);
	}

	@Override
	public void deleteIntrusionPreventionRule(HttpServletRequest request, Integer intrusionPreventionRuleID) throws Exception {
		UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		
		// A null ID is rejected before any command runs.
		if (intrusionPreventionRuleID == null) {
			throw new BadRequestException();
		}

		try {
			// Deleting an ID that is already gone returns normally, as the not-found catch below
			// swallows the error.
			new PayloadFilter2DeleteCommand(intrusionPreventionRuleID, userContext).execute();
		} catch (ObjectNotFoundSQLException nf) {
			//Don't raise error if it has been deleted by someone else
		} catch (Exception e) {
			// A row still referenced elsewhere makes the delete fail with an integrity violation,
			// reported as the payloadFilter2InUse validation error; any other failure is rethrown
			// unchanged.
			if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
				throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.payloadFilter2InUse"));
			}
			throw e;
		}
	}

	// Applies the request as a partial update: a null request field leaves the stored value as it
	// is. Authoritative rows skip name, description, type, priority, severity and template
	// content, and only load the dependency set for the response; user-defined rows get those
	// fields and leave dependencySet null.
	private IntrusionPreventionRule save(PayloadFilter2 payloadFilter2, IntrusionPreventionRule requestIntrusionPreventionRule, UserContext userContext) throws Exception {
		DependencyUtilities.DependencySet dependencySet = null;
		if(payloadFilter2.isAuthoritative()) {
			try (TNConnection connection = userContext.beginConnection()) {
				dependencySet = DependencyUtilities.getDependencySet("dpi", connection);
			}
		}
		else {
			if(requestIntrusionPreventionRule.getName() != null) {
				payloadFilter2.setName(requestIntrusionPreventionRule.getName());
			}
			if(requestIntrusionPreventionRule.getDescription() != null) {
				payloadFilter2.setDescription(requestIntrusionPreventionRule.getDescription());
			}

			// The API's applicationTypeID is stored in the ConnectionTypeID column.
			if(requestIntrusionPreventionRule.getApplicationTypeID() != null) {
				payloadFilter2.setConnectionTypeID(requestIntrusionPreventionRule.getApplicationTypeID());
			}
			if(requestIntrusionPreventionRule.getPriority() != null) {
				payloadFilter2.setPriority(requestIntrusionPreventionRule.getPriority().getValue());
			}
			if(requestIntrusionPreventionRule.getSeverity() != null) {
				payloadFilter2.setSeverity(requestIntrusionPreventionRule.getSeverity().getValue());
			}

			// Set when any template input comes from the request; the XML is rebuilt only then, so
			// a change to priority alone on a SIGNATURE rule keeps the stored XML as it is.
			boolean xmlChanged = false;

			// Stored template parameters give the default for every template field the request
			// leaves null.
			ParametersImpl additionalParameters = PayloadFilter2.getAdditionalParameters(payloadFilter2.getRuleXML(userContext));
			// Existing rules keep their stored template unless the request names one; new rules must name one
			IntrusionPreventionRule.Template template = IntrusionPreventionRule.Template.forValue(additionalParameters.getParameterAsInt("template"));
			// Naming a template marks the XML as changed, so switching to SIGNATURE with no other
			// fields rebuilds the XML from the stored template1 values.
			if(requestIntrusionPreventionRule.getTemplate() != null){
				template = requestIntrusionPreventionRule.getTemplate();
				xmlChanged = true;
			}
			else if(payloadFilter2.isNew()) {
				throw new ValidationException(PlatformResources.ERROR_MISSING_TEMPLATE_PARAMETER);
			}

			switch(template) {
				case CUSTOM:
					// CUSTOM ignores xmlChanged: the XML is replaced only when customXML is sent,
					// decoded from Base64 and turned into a String with the platform default
					// charset.
					if(requestIntrusionPreventionRule.getCustomXML() != null) {
						try {
							byte[] arr = Base64.getDecoder().decode(requestIntrusionPreventionRule.getCustomXML());
							payloadFilter2.setRuleXML(new String(arr), userContext);
						} catch(IllegalArgumentException ex) {
							// Input that is not valid Base64 makes the decoder throw
							// IllegalArgumentException, reported as a validation error with
							// nothing changed in the XML.
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidPayloadFilterContentInvalid"));
						}
					}
					break;
				case SIGNATURE:
					// Signature, case sensitivity and action each fall back to their stored
					// template1 values; any one supplied marks the whole XML for rebuild from all
					// three.
					String signature = additionalParameters.getParameterAsString("template1Signature");
					if(requestIntrusionPreventionRule.getSignature() != null) {
						signature = requestIntrusionPreventionRule.getSignature();
						xmlChanged = true;
					}
					boolean isCaseSensitive = additionalParameters.getParameterAsBoolean("template1CaseSensitive");
					// The request's caseSensitive field serves both templates, mapped to
					// template1CaseSensitive here and template2CaseSensitive below.
					if(requestIntrusionPreventionRule.isCaseSensitive() != null) {
						isCaseSensitive = requestIntrusionPreventionRule.isCaseSensitive();
						xmlChanged = true;
					}
					String action = additionalParameters.getParameterAsString("template1Action");
					if(requestIntrusionPreventionRule.getAction() != null) {
						action = requestIntrusionPreventionRule.getAction().getValue();
						xmlChanged = true;
					}
					if(xmlChanged) {
						String replacementXML = PayloadFilter2.getSignatureXML(signature, isCaseSensitive, action);
						payloadFilter2.setRuleXML(replacementXML, userContext);
					}
					break;
				case START_END_PATTERNS:
					// Same fallback rule as SIGNATURE, over the six template2 parameters.
					String start = additionalParameters.getParameterAsString("template2Start");
					if(requestIntrusionPreventionRule.getStart() != null) {
						start = requestIntrusionPreventionRule.getStart();
						xmlChanged = true;
					}
					String patterns = additionalParameters.getParameterAsString("template2Patterns");
					if(requestIntrusionPreventionRule.getPatterns() != null) {
						// Null and empty entries are dropped and the rest joined with newlines,
						// e.g. ["GET", "", null, "POST"] is stored as "GET\nPOST"; convert splits
						// on newlines and gives back ["GET", "POST"]. An empty array is stored as
						// an empty string, which convert reads back as one empty pattern.
						patterns = Stream.of(requestIntrusionPreventionRule.getPatterns())
								.filter(s -> s != null && !s.isEmpty())
								.collect(Collectors.joining("\n"));
						xmlChanged = true;
					}
					String end = additionalParameters.getParameterAsString("template2End");
					if(requestIntrusionPreventionRule.getEnd() != null) {
						end = requestIntrusionPreventionRule.getEnd();
						xmlChanged = true;
					}
					boolean isStartEndPatternCaseSensitive = additionalParameters.getParameterAsBoolean("template2CaseSensitive");
					if(requestIntrusionPreventionRule.isCaseSensitive() != null) {
						isStartEndPatternCaseSensitive = requestIntrusionPreventionRule.isCaseSensitive();
						xmlChanged = true;
					}
					String condition = additionalParameters.getParameterAsString("template2If");
					if(requestIntrusionPreventionRule.getCondition() != null) {
						condition = requestIntrusionPreventionRule.getCondition().getValue();
						xmlChanged = true;
					}
					String startEndPatternAction = additionalParameters.getParameterAsString("template2Action");
					if(requestIntrusionPreventionRule.getAction() != null) {
						startEndPatternAction = requestIntrusionPreventionRule.getAction().getValue();
						xmlChanged = true;
					}

					if(xmlChanged) {
						// All six values go into the rebuilt XML, so fields not sent keep their
						// stored values.
						String replacementXML = PayloadFilter2.getStartEndPatternXML(start, patterns, end, isStartEndPatternCaseSensitive, condition, startEndPatternAction);
						payloadFilter2.setRuleXML(replacementXML, userContext);
					}

					break;
				// Any other template leaves the rule XML untouched.
				default:
					break;
			}
		}
		// From here the fields apply to authoritative and user-defined rows alike. detectOnly is
		// stored as mode 1 and false as mode 0; convert reports detectOnly only when mode is
		// exactly 1.
		if(requestIntrusionPreventionRule.isDetectOnly() != null) {
			payloadFilter2.setMode(requestIntrusionPreventionRule.isDetectOnly() ? 0x1 : 0x0);
		}
		if(requestIntrusionPreventionRule.isEventLoggingDisabled() != null) {
			payloadFilter2.setDisableLog(requestIntrusionPreventionRule.isEventLoggingDisabled());
		}
		if(requestIntrusionPreventionRule.isGenerateEventOnPacketDrop() != null) {
			payloadFilter2.setLogPacketDrop(requestIntrusionPreventionRule.isGenerateEventOnPacketDrop());
		}
		if(requestIntrusionPreventionRule.isAlwaysIncludePacketData() != null) {
			payloadFilter2.setIncludePacketData(requestIntrusionPreventionRule.isAlwaysIncludePacketData());
		}
		if(requestIntrusionPreventionRule.isDebugModeEnabled() != null) {
			payloadFilter2.setDebugMode(requestIntrusionPreventionRule.isDebugModeEnabled());
		}
		if(requestIntrusionPreventionRule.isAlertEnabled() != null) {
			payloadFilter2.setAlert(requestIntrusionPreventionRule.isAlertEnabled());
		}
		if(requestIntrusionPreventionRule.getScheduleID() != null) {
			// A scheduleID of 0 clears the schedule (stored as null); any other value is stored as
			// given.
			if(requestIntrusionPreventionRule.getScheduleID() == 0) {
				payloadFilter2.setScheduleID(null);
			} else {
				payloadFilter2.setScheduleID(requestIntrusionPreventionRule.getScheduleID());
			}
		}
		if(requestIntrusionPreventionRule.getContextID() != null) {
			// Same rule as scheduleID: 0 clears the rule context.
			if(requestIntrusionPreventionRule.getContextID() == 0) {
				payloadFilter2.setRuleContextID(null);
			} else {
				payloadFilter2.setRuleContextID(requestIntrusionPreventionRule.getContextID());
			}
		}

		if(requestIntrusionPreventionRule.getRecommendationsMode() != null) {
			// A recommendations mode is refused on new rows and on user-defined rows, even when
			// sent with other valid fields.
			if(payloadFilter2.isNew() || !payloadFilter2.isAuthoritative()) {
				throw new ValidationException(PlatformResources.ERROR_USER_DEFINED_RULE_RECOMMENDATIONSMODE);
			}

			// On rows that are not recommendations-ignorable the requested mode is dropped with no
			// error.
			if(payloadFilter2.isRecommendationsIgnorable()) {
				if (! RecommendationsModeUtility.isValidMode(requestIntrusionPreventionRule.getRecommendationsMode().getValue())) {
					// The error names the requested mode in lower case together with the list of
					// valid modes.
					throw new ValidationException(PlatformResources.ERROR_INVALID_RECOMMENDATIONSMODE.setFormatObjects(
							requestIntrusionPreventionRule.getRecommendationsMode().toString().toLowerCase(),
							RecommendationsModeUtility.getValidModesString())
					);
				}

				payloadFilter2.setRecommendationsMode(requestIntrusionPreventionRule.getRecommendationsMode().getValue());
			}
		}

		try {
			// An AuthorizationException becomes ForbiddenException; every other failure propagates
			// as thrown.
			new PayloadFilter2SaveCommand(payloadFilter2, false, userContext).execute();
		} catch (AuthorizationException ae) {
			throw new ForbiddenException();
		}

		// The response reflects the row after the save command has run.
		return convert(payloadFilter2, dependencySet, userContext);
	}

	// Builds the API object from a row; the fields that only apply to the other kind of rule are
	// left null. For authoritative rows it exposes CVSS, CVE, type, dates, identifier and
	// dependencies, and for user-defined rows the template and its parameters.
	public static IntrusionPreventionRule convert(PayloadFilter2 payloadFilter2, DependencyUtilities.DependencySet dependencySet, UserContext userContext) {
		String cvssScore = null;
		String[] cve = null;
		IntrusionPreventionRule.Type type = null;
		Long originalIssue = null, lastUpdated = null;
		String identifier = null;
		IntrusionPreventionRule.Template template = null;
		String signature = null, start = null;
		String[] patterns = null;
		String end = null;
		Boolean isCaseSensitive = null;
		IntrusionPreventionRule.Condition condition = null;
		IntrusionPreventionRule.Action action = null;
		String customXML = null;
		Boolean canBeAssignedAlone = null;
		ModuleRuleIDs dependsOnRuleIDs = null;
		if(payloadFilter2.isAuthoritative()) {
			// The CVSS score is sent as a string and the CVE cache is split on commas with
			// surrounding spaces, e.g. "CVE-A , CVE-B" gives ["CVE-A", "CVE-B"]; an empty cache
			// leaves cve null.
			cvssScore = payloadFilter2.getCvssScore().toString();
			String cveString = payloadFilter2.getCVECache();
			if(! cveString.isEmpty()) {
				cve = cveString.split("\\s*,\\s*");
			}
			type = IntrusionPreventionRule.Type.forValue(payloadFilter2.getType());

			// Dates are sent as the Long from getTime; a null stored date stays null.
			originalIssue = payloadFilter2.getOriginalIssue() != null ? payloadFilter2.getOriginalIssue().getTime() : null;
			lastUpdated = payloadFilter2.getIssued() != null ? payloadFilter2.getIssued().getTime() : null;
			identifier = payloadFilter2.getIdentifier();
			// Without a dependency set, both dependsOnRuleIDs and canBeAssignedAlone stay null.
			// IDs are copied and sorted ascending, e.g. [42, 7] becomes [7, 42]; an empty list
			// leaves dependsOnRuleIDs null.
			if(dependencySet != null) {
				List<Integer> dependsOn = dependencySet.getDependency(payloadFilter2.getPayloadFilter2ID());
				if(dependsOn != null && ! dependsOn.isEmpty()) {
					dependsOnRuleIDs = new ModuleRuleIDs();
					dependsOnRuleIDs.addAll(dependsOn);
					Collections.sort(dependsOnRuleIDs);
				}
				canBeAssignedAlone = dependencySet.canAssignAlone(payloadFilter2.getPayloadFilter2ID());
			}
		}
		else {
			ParametersImpl additionalParameters = PayloadFilter2.getAdditionalParameters(payloadFilter2.getRuleXML(userContext));
			template = IntrusionPreventionRule.Template.forValue(additionalParameters.getParameterAsInt("template"));
			switch(template) {
				case CUSTOM:
					// Returns the whole stored XML as Base64 of its platform-default bytes, the
					// reverse of the decode in save.
					customXML = Base64.getEncoder().encodeToString(payloadFilter2.getRuleXML(userContext).getBytes());
					break;
				case SIGNATURE:
					signature = additionalParameters.getParameterAsString("template1Signature");
					isCaseSensitive = additionalParameters.getParameterAsBoolean("template1CaseSensitive");
					action = IntrusionPreventionRule.Action.forValue(additionalParameters.getParameterAsString("template1Action"));
					break;
				case START_END_PATTERNS:
					start = additionalParameters.getParameterAsString("template2Start");
					// Splits on newlines and trims the spaces around each, undoing the join in
					// save.
					patterns = additionalParameters.getParameterAsString("template2Patterns").split("\\s*\n\\s*");
					end = additionalParameters.getParameterAsString("template2End");
					isCaseSensitive = additionalParameters.getParameterAsBoolean("template2CaseSensitive");
					condition = IntrusionPreventionRule.Condition.forValue(additionalParameters.getParameterAsString("template2If"));
					action = IntrusionPreventionRule.Action.forValue(additionalParameters.getParameterAsString("template2Action"));
					break;
				default:
					break;
			}
		}

		IntrusionPreventionRule.RecommendationsMode recommendationsMode = null;
		// The mode is reported only for ignorable rules, the same case in which save accepts one.
		if(payloadFilter2.isRecommendationsIgnorable()) {
			recommendationsMode = IntrusionPreventionRule.RecommendationsMode.forValue(payloadFilter2.getRecommendationsMode());
		}

		Boolean generateEventOnPacketDrop = null;
		Boolean alwaysIncludePacketData = null;
		Boolean debugModeEnabled = null;
		// With event logging disabled, the packet-drop, packet-data and debug flags are sent as
		// null whatever is stored.
		if (! payloadFilter2.getDisableLog()) {
			generateEventOnPacketDrop = payloadFilter2.getLogPacketDrop();
			alwaysIncludePacketData = payloadFilter2.getIncludePacketData();
			debugModeEnabled = payloadFilter2.getDebugMode();
		}

		// detectOnly is true only for mode 1, and a cleared schedule or context is sent as null.
		return new IntrusionPreventionRule()
				.withID(payloadFilter2.getPayloadFilter2ID())
				.withName(payloadFilter2.getName())
				.withDescription(payloadFilter2.getDescription())
				.withApplicationTypeID(payloadFilter2.getConnectionTypeID())
				.withPriority(IntrusionPreventionRule.Priority.forValue(payloadFilter2.getPriority()))
				.withSeverity(IntrusionPreventionRule.Severity.forValue(payloadFilter2.getSeverity()))
				.withCVSSScore(cvssScore)
				.withCVE(cve)
				.withDetectOnly(payloadFilter2.getMode() == 0x1)
				.withEventLoggingDisabled(payloadFilter2.getDisableLog())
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
				.withCaseSensitive(isCaseSensitive)
				.withCondition(condition)
				.withAction(action)
				.withCustomXML(customXML)
				.withAlertEnabled(payloadFilter2.getAlert())
				.withScheduleID(payloadFilter2.getScheduleID())
				.withContextID(payloadFilter2.getRuleContextID())
				.withRecommendationsMode(recommendationsMode)
				.withCanBeAssignedAlone(canBeAssignedAlone)
				.withDependsOnRuleIDs(dependsOnRuleIDs);
	}
}
