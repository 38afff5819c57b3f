package com.pelsavio.ds.loginspection.core.protocol.objects;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.util.PipeSeparatedStringBuilder;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.db.IEnhancedRuleScript;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.enhancedrulescript.EnhancedRulescriptProcessor;
import com.dranotix.manager.core.protocol.objects.Feature;
import com.dranotix.manager.core.protocol.objects.ProtocolObjectFactory;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderMetadata;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadata;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadataOverride;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadataOverridePeer;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRule;
import com.pelsavio.ds.loginspection.db.settings.LogInspectionSettingEditable;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.jobs.IHostUpdaterJob;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.protocol.AgentConfigurationSet;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationElement;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationInnerList;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationSet;
import com.pelsavio.ds.platform.objects.protocol.SecurityConfigurationComponents;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.nio.charset.CharacterCodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers that turn log inspection database rows into the protocol objects sent to the
 * agent. None of the methods keep state between calls.
 */
public class LogInspectionProtocolObjectFactory {
	
	private static final Log log = LogFactory.getLog(LogInspectionProtocolObjectFactory.class);

	/**
	 * Determines which rules, decoders, and assigments, if any, are contained in this configuration.
	 * 
	 * @param configurationComponentsOut
	 * @param logInspectionRules
	 * @param logInspectionDecoders
	 * @param hostLogInspectionRules
	 * @param agentVersion
	 * @param job
	 * @param logInspectionRuleMetadatas
	 * @param logInspectionRuleMetadataOverrides
	 * @param logInspectionDecoderMetadatas
	 * @param logInspectionRulesWithoutFilesList
	 * @param profileChain
	 * @param context
	 * @throws ValidationException
	 */
	public static void setSecurityConfigurationComponents(SecurityConfigurationComponents configurationComponentsOut,
																	Collection<com.pelsavio.ds.loginspection.db.LogInspectionRule> logInspectionRules,
																	Collection<com.pelsavio.ds.loginspection.db.LogInspectionDecoder> logInspectionDecoders,
																	Collection<HostLogInspectionRule> hostLogInspectionRules,
																	AgentVersion agentVersion,
																	IHostUpdaterJob job,
																	Collection<LogInspectionRuleMetadata> logInspectionRuleMetadatas,
																	Collection<LogInspectionRuleMetadataOverride> logInspectionRuleMetadataOverrides,
																	Collection<LogInspectionDecoderMetadata> logInspectionDecoderMetadatas,
																	Collection<com.pelsavio.ds.loginspection.db.LogInspectionRule> logInspectionRulesWithoutFilesList,
																	LinkedList<Integer> profileChain,
																	ILimitedContext context)
		throws ValidationException {
		
		// Host assignments always come from the host rows only, one per row. Duplicates are kept
		// here, unlike the profile path, which collects into a HashSet.
		Collection<LogInspectionRuleAssignment> hostLogInspectionRuleAssignments = new ArrayList<LogInspectionRuleAssignment>();
		if (hostLogInspectionRules.size() > 0) {
			hostLogInspectionRuleAssignments.addAll(getLogInspectionRuleAssignmentInstances(hostLogInspectionRules));
		}
		// The host filters component is set even when there are no host rules, so the agent
		// receives an empty assignment list rather than none.
		configurationComponentsOut.setHostFiltersComponents(getHostFiltersConfig(hostLogInspectionRuleAssignments));
		
		ConfigurationSet securityConfigComponents = new ConfigurationSet();
		configurationComponentsOut.setSecurityConfigComponents(securityConfigComponents);
		List<LogInspectionRule> configLogInspectionRules = new ArrayList<LogInspectionRule>();
		List<LogInspectionDecoder> configLogInspectionDecoders = new ArrayList<LogInspectionDecoder>();
		// The two lists are registered before they are filled. Later additions and the final sort
		// show up in the configuration set through these same references, so do not replace the
		// lists with new instances.
		securityConfigComponents.innerLists.add(new ConfigurationInnerList(LogInspectionRule.class, configLogInspectionRules));
		securityConfigComponents.innerLists.add(new ConfigurationInnerList(LogInspectionDecoder.class, configLogInspectionDecoders));
		
		// With no rules, overrides are not applied and no decoders are sent, even if decoders were
		// passed in. Both inner lists stay empty.
		if (logInspectionRules.size() > 0) {
			
			// Apply any overrides to rule metadata before mapping the metadata to the rules and decoders.
			LogInspectionRuleMetadataOverridePeer.apply(logInspectionRuleMetadatas,
													logInspectionRuleMetadataOverrides,
													profileChain);
			
			// map the metadata to the rules and decoders
			ProtocolObjectFactory.mapMetadata(logInspectionRuleMetadatas, logInspectionRules);
			ProtocolObjectFactory.mapMetadata(logInspectionDecoderMetadatas, logInspectionDecoders);
			 
			// build a single list of rules and decoders
			List<IEnhancedRuleScript> rules = new ArrayList<IEnhancedRuleScript>();
			// Rules and decoders go through a single processing pass. Their results are then
			// looked up by class and ID.
			rules.addAll(logInspectionRules);
			rules.addAll(logInspectionDecoders);
			
			// process them all for computed values
			EnhancedRulescriptProcessor.EnhancedRulescriptResult ersr = EnhancedRulescriptProcessor.process(rules, (HostUpdaterJob) job, context);
			
			// Retrieve the return values from the ERSR
			for (com.pelsavio.ds.loginspection.db.LogInspectionRule logInspectionRule : logInspectionRules) {
				// A rule with sort order 1 or lower is always sent, even when its file XML is
				// empty.
				String fileXML = ersr.get(com.pelsavio.ds.loginspection.db.LogInspectionRule.class, logInspectionRule.getLogInspectionRuleID(), "FileXML"); 
				// If file XML is empty, do not send the rule, unless its sort order is 1 or lower.
				if (logInspectionRule.getSortOrder().intValue() > 1) {
					String tempFileXML = new String(fileXML);
					// Only newlines are stripped before the emptiness check. For example, "\n\n"
					// counts as empty, but " " or "\r\n" does not, so such a rule is still sent.
					if (tempFileXML.replaceAll("\n", "").length() == 0) {
						// Skipped rules are handed back to the caller through this out-list
						// instead of being dropped silently.
						logInspectionRulesWithoutFilesList.add(logInspectionRule);
						continue;
					}
				}
				configLogInspectionRules.add(getLogInspectionRuleInstance(logInspectionRule,
																	ersr.get(com.pelsavio.ds.loginspection.db.LogInspectionRule.class, logInspectionRule.getLogInspectionRuleID(), "RuleXML"),
																	fileXML,
																	agentVersion));
			}
			
			// If every rule was skipped for empty file XML, all decoders are left out as well.
			if (configLogInspectionRules.size() > 0) { // only send decoders if we also send rules
				for (com.pelsavio.ds.loginspection.db.LogInspectionDecoder logInspectionDecoder : logInspectionDecoders) {
					configLogInspectionDecoders.add(getLogInspectionDecoderInstance(logInspectionDecoder,
																			ersr.get(com.pelsavio.ds.loginspection.db.LogInspectionDecoder.class, logInspectionDecoder.getLogInspectionDecoderID(), "DecoderXML")));
				}
			}		
		}

		// Sorting runs after both lists are complete. The sort methods return immediately for
		// empty lists.
		sortRules(configLogInspectionRules);
		sortDecoders(configLogInspectionDecoders);	
	}
	
	/**
	 * Adds this configuration's list of LogInspectionRuleAssignments to an object ready to be sent to the agent.
	 * 
	 * @param logInspectionRuleAssignments
	 * @return
	 */
	protected static ConfigurationSet getHostFiltersConfig(Collection<LogInspectionRuleAssignment> logInspectionRuleAssignments) {
		// A null collection is replaced by an empty one, so the inner list never wraps null.
		ConfigurationSet returnConfig = new ConfigurationSet();
		
		if (logInspectionRuleAssignments == null) {
			logInspectionRuleAssignments = new ArrayList<LogInspectionRuleAssignment>();
		}
		
		returnConfig.innerLists.add(new ConfigurationInnerList(LogInspectionRuleAssignment.class, logInspectionRuleAssignments));
		
		return returnConfig;
	}

	/**
	 * Sets LogInspectionRuleAssignments for the rules assigned to the given security profiles.
	 * 
	 * @param profilesIn
	 * @param securityProfileLogInspectionRules
	 * @return
	 */
	public static ConfigurationSet getSecurityProfileComponents(LinkedList<SecurityProfile> profilesIn,
			Collection<SecurityProfileLogInspectionRule> securityProfileLogInspectionRules) {
		
		ConfigurationSet returnSet = new ConfigurationSet();
		// A HashSet, together with the rule-ID-only equals in LogInspectionRuleAssignment,
		// collapses the same rule assigned by several profiles into one assignment.
		Set<LogInspectionRuleAssignment> logInspectionRuleAssignments = new HashSet<LogInspectionRuleAssignment>();
		returnSet.innerLists.add(new ConfigurationInnerList(LogInspectionRuleAssignment.class, logInspectionRuleAssignments));
		
		// Only whether the profile chain is empty matters here; its contents are not read. The
		// returned set still holds the empty assignment list.
		if (profilesIn == null || profilesIn.isEmpty()) {
			return returnSet; // if the profile chain is not set, return immediately
		}

		if (securityProfileLogInspectionRules.size() > 0) {
			logInspectionRuleAssignments.addAll(getLogInspectionRuleAssignmentInstancesForProfiles(securityProfileLogInspectionRules));
		}

		return returnSet;
	}
	
	/**
	 * Gets the configuration for the entire Log Inspection module.
	 * 
	 * @param host
	 * @param con
	 * @param isFeatureOn
	 * @return
	 * @throws SQLException
	 */
	public static AgentConfigurationSet getAgentConfig(IHost host, TNSession con, boolean isFeatureOn) throws SQLException {

		AgentConfigurationSet agentConfig = new AgentConfigurationSet();
		
		agentConfig.setLogConfiguration(getLogConfiguration(host, con));
		agentConfig.getFeature().elements.add(getFeatureState(isFeatureOn));
		
		return agentConfig;
	}
	
	/**
	 * Reports the module under its module code name, as on or off.
	 */
	public static ConfigurationElement getFeatureState(boolean isFeatureOn) {

		Feature logInspectionModuleState = new Feature();
		logInspectionModuleState.setName(LogInspectionPluginConstants.LI.getModuleCodeString());
		if (isFeatureOn) {
			logInspectionModuleState.setState(Feature.FEATURE_ON);
		} else {
			logInspectionModuleState.setState(Feature.FEATURE_OFF);
		}
		
		return new ConfigurationElement(Feature.class, logInspectionModuleState);
	}
	
	/**
	 * Gets the configuration log items.
	 * 
	 * @param host
	 * @param con
	 * @return
	 * @throws SQLException
	 */
	public static ConfigurationSet getLogConfiguration(IHost host, TNSession con) throws SQLException {
		ConfigurationSet returnConfig = new ConfigurationSet();

		Integer hostID = host.getHostID();
		Integer securityProfileID = host.getSecurityProfileID();
		// Both clip values are resolved for this host together with its security profile. They are
		// sent as plain int attributes under these exact names.
		int logInspectionSyslogClip = Settings.loadHostSettingWithSecurityProfile(LogInspectionSettingEditable.logInspectionSyslogClip,
																			hostID,
																			securityProfileID,
																			con).getValueAsInt();
		int logInspectionStorageClip = Settings.loadHostSettingWithSecurityProfile(LogInspectionSettingEditable.logInspectionStorageClip,
																			hostID,
																			securityProfileID,
																			con).getValueAsInt();
		
		returnConfig.addAttribute("logInspectionSyslogClip", logInspectionSyslogClip);
		returnConfig.addAttribute("logInspectionStorageClip", logInspectionStorageClip);
		
		return returnConfig;		
	}
	
	/**
	 * Converts a collection of objects of model class SecurityProfileLogInspectionRule to a Collection of 
	 * data objects of type LogInspectionRuleAssignment
	 *
	 * @param securityProfileLogInspectionRules
	 * @return
	 */
	protected static Collection<LogInspectionRuleAssignment> getLogInspectionRuleAssignmentInstancesForProfiles(Collection<SecurityProfileLogInspectionRule> securityProfileLogInspectionRules) {
		// Copies only the rule ID; every other field of the profile row is ignored.
		Collection<LogInspectionRuleAssignment> returnAssignments = new ArrayList<LogInspectionRuleAssignment>();
		for (SecurityProfileLogInspectionRule securityProfileLogInspectionRule : securityProfileLogInspectionRules) {
			LogInspectionRuleAssignment ia = new LogInspectionRuleAssignment();
			ia.setLogInspectionRuleId(securityProfileLogInspectionRule.getLogInspectionRuleID());
			returnAssignments.add(ia);
		}
		return returnAssignments;
	}
	
	/**
	 * Converts a collection of HostLogInspectionRules (part of the database model tier) to a 
	 * Collection of data objects of type LogInspectionRuleAssignment.
	 *
	 * @param hostLogInspectionRules
	 * @return
	 */
	protected static Collection<LogInspectionRuleAssignment> getLogInspectionRuleAssignmentInstances(Collection<HostLogInspectionRule> hostLogInspectionRules) {
		Collection<LogInspectionRuleAssignment> hostLogInspectionRuleAssignments = new ArrayList<LogInspectionRuleAssignment>();
		for (HostLogInspectionRule hostLogInspectionRule : hostLogInspectionRules) {
			LogInspectionRuleAssignment ia = new LogInspectionRuleAssignment();
			ia.setLogInspectionRuleId(hostLogInspectionRule.getLogInspectionRuleID());
			hostLogInspectionRuleAssignments.add(ia);
		}
		return hostLogInspectionRuleAssignments;
	}
	
	/**
	 * Gets a data object of type LogInspectionRule for a rule.
	 * 
	 * @param logInspectionRule
	 * @param ruleXML
	 * @param fileXML
	 * @param agentVersion
	 * @return
	 * @throws ValidationException
	 */
	protected static LogInspectionRule getLogInspectionRuleInstance(com.pelsavio.ds.loginspection.db.LogInspectionRule logInspectionRule,
			String ruleXML, String fileXML, AgentVersion agentVersion) throws ValidationException {
		LogInspectionRule lar = new LogInspectionRule();
		
		// A null rule yields an empty object with no ID, type or confidential flag set, so all of
		// its has-flags are false.
		if (logInspectionRule == null) return lar;
		
		lar.setId(logInspectionRule.getLogInspectionRuleID());
		lar.setName(logInspectionRule.getName());
		lar.setType(logInspectionRule.getType());
		lar.setConfidential(logInspectionRule.getConfidential());
		// The identifier is left unset when it is null or empty, so hasIdentifier() stays false.
		if(logInspectionRule.getIdentifier() != null && logInspectionRule.getIdentifier().length() > 0){
			lar.setIdentifier(logInspectionRule.getIdentifier());
		}
		
		// Hostname filtering is added only for agents at or above this version. A null version, or
		// an older agent, gets the rule XML unchanged.
		if (agentVersion != null && agentVersion.compareTo(LogInspectionPluginConstants.agentVersionSupportingLogInspectionHostname) >= 0) {
			try {
				Set<String> fileNames = new HashSet<String>();
				// Captures the raw text of each location element, case-insensitively. An empty
				// element adds an empty name. Escaped text is unescaped only when it contains '&'.
				Pattern locationPattern = Pattern.compile("<location>([^<]*)</location>", Pattern.CASE_INSENSITIVE);
				Matcher matcher = locationPattern.matcher(fileXML);
				
				// cleanup the list of files that will be sent for the rule
				while (matcher.find()) {
					String match = matcher.group(1);
					if (match.contains("&")) {
						match = XMLWriter.unescapeXML(match);
					}
					// The set drops repeated paths. Because HashSet has no defined iteration
					// order, the order of the pipe-separated names is not fixed.
					fileNames.add(match);
				}
				
				// Come up with a <hostname></hostname> string to put into the rules
				if (fileNames.size() > 0) {
					PipeSeparatedStringBuilder logFileStringBuilder = new PipeSeparatedStringBuilder();
					for (String fileName : fileNames) {
						// Cuts each path at its first wildcard character. For example,
						// "/var/log/app*.log" becomes "/var/log/app".
						int index = -1;
						for (int x = 0; x < fileName.length(); x++) {
							char c = fileName.charAt(x);
							if (c == '*' || c == '?' || c == '%' || c == '[' || c == '{') {
								index = x;
								break;
							}
						}
						if (index >= 0) {
							fileName = fileName.substring(0, index);
						}
						if (fileName.contains(":")) {
							// Removes every letter-colon pair, wherever it occurs in the path. For
							// example, "C:\logs\*.txt" becomes "C:\logs\" after the wildcard cut,
							// and then "\logs\".
							fileName = fileName.replaceAll("[a-zA-Z]:", "");
						}
						logFileStringBuilder.append(fileName);
					}					
										
					String logFileString = logFileStringBuilder.toString();
					// The joined string is escaped once as a whole, after the pipe separators are
					// added.
					String logFileEscaped = XMLWriter.escapeXML(logFileString);
					
					// Cycle through the parts of the rules xml, splitting them on "</rule>"
					// then append the hostname if needed
					String[] rules = ruleXML.split("</rule>");
					StringBuilder newRuleXML = new StringBuilder();
					for (int i = 0; i < rules.length; i++) {
						String rule = rules[i];
						if (rule.contains("<rule")) {
							// These are plain substring checks on the whole piece, so a match
							// anywhere in it, even before the rule tag, leaves the rule untouched.
							if (rule.contains("<hostname") || rule.contains("<if_sid") || rule.contains("<if_matched_sid")) {
								newRuleXML.append(rule); // leave rules that already use hostname, if_sid or if_matched_sid unchanged
							} else {
								int ruleStart = rule.indexOf("<rule");
								// Finds the end of the opening rule tag so the hostname element
								// becomes its first child. A tag with no '>' is left as-is.
								int ruleEnd = rule.indexOf(">", ruleStart);
								if (ruleEnd >= 0) {
									newRuleXML.append(rule.substring(0, ruleEnd+1));
									newRuleXML.append("<hostname>" + logFileEscaped + "</hostname>");
									newRuleXML.append(rule.substring(ruleEnd+1, rule.length()));
								} else {
									newRuleXML.append(rule);
								}
							}
							newRuleXML.append("</rule>");
						} else {
							newRuleXML.append(rule);
						}
					}
					// ruleXML is replaced only after the whole rewrite succeeds. On any exception,
					// the unmodified rule XML is what gets encoded and sent.
					ruleXML = newRuleXML.toString();
				}
				
			} catch (Exception e) {
				log.error("Error while attempting to modify log inspection rule to filter on specific log files: ", e);
			}
		}
		
		// encode rules as base64
		try {
			// Content is UTF-8 encoded, then Base64 encoded. An encoding failure aborts with a
			// ValidationException rather than sending the rule without it. The XML content is
			// logged only at debug level.
			byte[] bytes = StringUtilities.convertStringToUTF8(ruleXML);
			byte[] base64bytes = Base64.encodeBase64(bytes);
			// Base64 output is pure ASCII, so turning the bytes into a String with the default
			// charset does not alter them.
			lar.setRules(new String(base64bytes, 0, base64bytes.length));
		} catch (CharacterCodingException ce) {
			log.error("Could not base64 encode ruleXML for log inspection rule: " + logInspectionRule.getName());
			if(log.isDebugEnabled()) {
				log.warn("Could not base64 encode ruleXML for log inspection rule: " + logInspectionRule.getName() + ", content: " + ruleXML);
			}
			throw new ValidationException(PlatformResources.ERROR_UNABLE_TO_COMPILE_XML);
		}		
		// encode files as base64
		try {
			byte[] bytes = StringUtilities.convertStringToUTF8(fileXML);
			byte[] base64bytes = Base64.encodeBase64(bytes);
			lar.setFiles(new String(base64bytes, 0, base64bytes.length));
		} catch (CharacterCodingException ce) {
			log.error("Could not base64 encode files for log inspection rule: " + logInspectionRule.getName());
			if(log.isDebugEnabled()) {
				log.warn("Could not base64 encode files for log inspection rule: " + logInspectionRule.getName() + ", content: " + fileXML);
			}
			throw new ValidationException(PlatformResources.ERROR_UNABLE_TO_COMPILE_XML);
		}
		
		lar.setRuleIDs(logInspectionRule.getRuleIDCache());
		
		lar.setSortOrder(logInspectionRule.getSortOrder());
		
		return lar;
	}
	
	/**
	 * Gets a data object of type LogInspectionDecoder for a decoder.
	 * 
	 * @param logInspectionDecoder
	 * @param decoderXML
	 * @return
	 * @throws ValidationException 
	 */
	protected static LogInspectionDecoder getLogInspectionDecoderInstance(com.pelsavio.ds.loginspection.db.LogInspectionDecoder logInspectionDecoder,
																							String decoderXML) throws ValidationException {
		LogInspectionDecoder lad = new LogInspectionDecoder();
		
		// A null decoder yields an empty object with no ID, type or confidential flag set.
		if (logInspectionDecoder == null) return lad;
		
		lad.setId(logInspectionDecoder.getLogInspectionDecoderID());
		lad.setName(logInspectionDecoder.getName());
		lad.setType(logInspectionDecoder.getType());
		lad.setConfidential(logInspectionDecoder.getConfidential());
		// encode decoders as base64
		try {
			byte[] bytes = StringUtilities.convertStringToUTF8(decoderXML);
			byte[] base64bytes = Base64.encodeBase64(bytes);
			lad.setDecoders(new String(base64bytes, 0, base64bytes.length));
		} catch (CharacterCodingException ce) {
			log.error("Could not base64 encode decoderXML for log inspection decoder: " + logInspectionDecoder.getName());
			if(log.isDebugEnabled()) {
				log.warn("Could not base64 encode decoderXML for log inspection decoder: " + logInspectionDecoder.getName() + ", content: " + decoderXML);
			}
			throw new ValidationException(PlatformResources.ERROR_UNABLE_TO_COMPILE_XML);
		}
		lad.setSortOrder(logInspectionDecoder.getSortOrder());
		
		return lad;
	}
	
	/**
	 * Sorts the LogInspectionRules by sort_order primarily, and by name as a secondary criteria
	 * if neither rule has a positive sort_order.
	 * 
	 * @param logInspectionRuleList
	 */
	public static void sortRules(List<LogInspectionRule> logInspectionRuleList) {
		
		if (logInspectionRuleList != null && logInspectionRuleList.size() > 0) {
			// Positive sort orders come first, in ascending order, followed by all others ordered
			// by name. For example, orders 3, 0, 1, -1 give 1, 3, then the 0 and -1 rules by name.
			Collections.sort(logInspectionRuleList, new Comparator<LogInspectionRule>() {
				@Override
				public int compare(LogInspectionRule o1, LogInspectionRule o2) {
					if (o1.getSortOrder() > 0) { // if this rule specified a positive sort_order
						if (o2.getSortOrder() > 0) { // and o2 also did
							// Equal positive orders compare as 0. Collections.sort is stable, so
							// such rules keep their incoming order.
							return Integer.valueOf(o1.getSortOrder()).compareTo(Integer.valueOf(o2.getSortOrder()));
						}	else { // otherwise, if o1 did but o2 did not, then o1 goes up top
							return -1;
						}
					} else if (o2.getSortOrder() > 0) { // if this rule did not specify a sort_order, but o2 did, then o1 goes to the back
						return 1;
					} else { // order is not defined on either, so goes by name
						return o1.getName().compareTo(o2.getName());
					}
				}
			});
		}
	}
	
	/**
	 * Sorts the LogInspectionDecoders by sort_order. The sort order for decoders has no secondary
	 * criteria; if neither decoder specifies a positive position, 0 is returned, which does not
	 * guarantee any ordering among those elements.
	 * 
	 * @param logInspectionDecoderList
	 */
	public static void sortDecoders(List<LogInspectionDecoder> logInspectionDecoderList) {

		if (logInspectionDecoderList != null && logInspectionDecoderList.size() > 0) {
			// Decoders without a positive sort order compare as 0. Because Collections.sort is
			// stable, they keep the order in which they were added.
			Collections.sort(logInspectionDecoderList, new Comparator<LogInspectionDecoder>() {
				@Override
				public int compare(LogInspectionDecoder o1, LogInspectionDecoder o2) {
					if (o1.getSortOrder() > 0) { // if this decoder specified a positive sort_order
						if (o2.getSortOrder() > 0) { // and o2 also did
							return Integer.valueOf(o1.getSortOrder()).compareTo(Integer.valueOf(o2.getSortOrder()));
						}	else { // otherwise, if o1 did but o2 did not, then o1 goes up top
							return -1;
						}
					} else if (o2.getSortOrder() > 0) { // if this decoder did not specify a sort_order, but o2 did, then o1 goes to the back
						return 1;
					} else { // order is not defined on either, so don't care about the ordering
						return 0;
					}
				}
			});
		}
	}
}
