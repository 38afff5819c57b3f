package com.pelsavio.ds.integrity.core.protocol.objects;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Setting;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObjectCache;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.comms.http.legacy.ProtocolException;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.HostIntegrityRule;
import com.pelsavio.ds.integrity.db.HostIntegrityRulePeer;
import com.pelsavio.ds.integrity.db.IntegrityActiveHostError;
import com.pelsavio.ds.integrity.db.IntegrityHost;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadata;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadataOverride;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadataOverridePeer;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadataPeer;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverride;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverridePeer;
import com.pelsavio.ds.integrity.db.IntegritySecurityProfile;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRule;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRulePeer;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingEditable;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingHidden;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.hosts.ISecurityProfile;
import com.pelsavio.ds.platform.objects.jobs.IHostUpdaterJob;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.protocol.AbstractSecurityConfigurationComponentProvider;
import com.pelsavio.ds.platform.objects.protocol.AgentConfigurationSet;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationSet;
import com.pelsavio.ds.platform.objects.protocol.ScanSettingsSet;
import com.pelsavio.ds.platform.objects.protocol.SecurityConfigurationComponents;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides integrity monitoring components for a host's security configuration. An instance keeps
 * results in fields between calls: the incompatible lists are never cleared in this class, and
 * unconfiguredIntegrityRuleList holds only the result of the last
 * getSecurityConfigurationComponents call. spoolActiveErrors and the getters read that state, so
 * call them after that method.
 */
public class IntegritySecurityComponentProvider extends AbstractSecurityConfigurationComponentProvider {
	private static final Log log = LogFactory.getLog(IntegritySecurityComponentProvider.class);

	private List<Object> incompatibleDueToAgentVersionList = new ArrayList<Object>();
	private List<Object> incompatibleDueToManagerVersionList = new ArrayList<Object>();
	private List<IntegrityRule> unconfiguredIntegrityRuleList = new ArrayList<IntegrityRule>();

	public IntegritySecurityComponentProvider() {
	}

	/**
	 * Builds the integrity part of a host's security configuration. Rules, settings and overrides
	 * come from configurationHost, while the agent version and capability map come from stateHost.
	 * As a side effect it replaces unconfiguredIntegrityRuleList and passes the two incompatible
	 * lists on to removeIncompatibleElements.
	 */
	public SecurityConfigurationComponents getSecurityConfigurationComponents(IHost configurationHost, IHost stateHost, IHostUpdaterJob job, long startTime, TNSession session) throws SQLException, ProtocolException {

		//create empty policy for response.
		SecurityConfigurationComponents returnConfigurationComponents = new SecurityConfigurationComponents();

		Integer configurationHostID = configurationHost.getHostID();
		Integer stateHostID = stateHost.getHostID();
		Integer securityProfileID = configurationHost.getSecurityProfileID();

		String stringLogIdentity =
				"Hostname: " + configurationHost.getName() + " Configuration Host ID: " + String.valueOf(configurationHostID) +
				" State Host ID: " + String.valueOf(stateHostID);

		//Parse the version reported by the agent
		AgentVersion agentVersion = null;
		try {
			// If the reported version is empty or missing, agentVersion stays null. A malformed
			// version is rejected as a ProtocolException instead of being passed on.
			String sagentVersion = StringUtilities.getAgentVersion(stateHost.getAgentReportedVersion());
			if (sagentVersion != null && sagentVersion.length() > 0) {
				agentVersion = new AgentVersion(sagentVersion);
			}
		} catch (java.lang.NumberFormatException e) {
			throw new ProtocolException("Invalid agent version");
		}

		//Integrity extension of the configuration host
		IntegrityHost integrityHost = (IntegrityHost)((Host)configurationHost).getExtension(IntegrityPluginConstants.NAMESPACE);

		LinkedList<Integer> securityProfileChain = null;
		LinkedList<SecurityProfile> securityProfilesInChain = null;
		List<IntegritySecurityProfile> integritySecurityProfilesInChain = null;

		// Get all the rules security profiles and hosts for populating
		Set<IntegrityRule>               integrityRules               = new HashSet<IntegrityRule>();
		Set<SecurityProfileIntegrityRule> securityProfileIntegrityRules  = new HashSet<SecurityProfileIntegrityRule>();
		Set<HostIntegrityRule>           hostIntegrityRules           = new HashSet<HostIntegrityRule>();
		Set<IntegrityRuleMetadata>       integrityRuleMetadatas       = new HashSet<IntegrityRuleMetadata>();
		Set<IntegrityRuleMetadataOverride> integrityRuleMetadataOverrides= new HashSet<IntegrityRuleMetadataOverride>();
		// Capabilities are taken from the state host, while settings and rules come from the
		// configuration host.
		Host.CapabilityMap hostCapabilityMap = ((Host)stateHost).getCapabilityMapCached(session);
		boolean isIMFeatureOff = false;

		try {
			// Rule overrides of the profiles and the host
			Set<IntegrityRuleOverride> integrityRuleOverrides = new HashSet<IntegrityRuleOverride>();

			// A host with no security profile leaves the chain, profile list and integrity profile
			// list null. Those nulls are passed on to the state checks, the agent config and the
			// profile components, and only host-assigned rules are collected.
			if (securityProfileID != null) {
				securityProfileChain   = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, session);
				securityProfilesInChain   = SecurityProfileChainUtils.getProfilesInChainOrder(securityProfileChain, session);
				integritySecurityProfilesInChain= IntegritySecurityProfile.getIntegritySecurityProfiles(securityProfilesInChain);
				fetchProfileComponentsForSecurityProfiles(
						securityProfilesInChain,
						securityProfileIntegrityRules,
						integrityRules,
						integrityRuleOverrides,
						integrityRuleMetadatas,
						integrityRuleMetadataOverrides,
						false,session);
			}

			// startTime is reused as a checkpoint, so each debug line reports only the time spent
			// since the previous one.
			if(log.isDebugEnabled()) {
				long stn = System.currentTimeMillis();
				log.debug("Load of all profile components for " + stringLogIdentity + ": " + (stn - startTime) + "ms");
				startTime = stn;
			}

			// get the integrity rules assigned directly to the host
			fetchProfileComponentsAssignedToHost(
					configurationHost,
					hostIntegrityRules,
					integrityRules,
					integrityRuleOverrides,
					integrityRuleMetadatas,
					integrityRuleMetadataOverrides,session);
			// Host overrides join the same set as profile overrides before the apply step runs,
			// which is why both fetches must finish first.
			if(log.isDebugEnabled()) {
				long stn = System.currentTimeMillis();
				log.debug("Load of all host components for " + stringLogIdentity + ": " + (stn - startTime) + "ms");
				startTime = stn;
			}

			// apply the overrides to the rules in the integrityRules collection
			IntegrityRuleOverridePeer.apply(
					integrityRules,
					integrityRuleOverrides,
					true /* Update Applied column. To be used when determining which objects to push to the agent for security configuration */,
					securityProfileChain);

			// if system level integrity monitoring is off then remove all rules, so that nothing flows through
			isIMFeatureOff = (isSystemIntegrityOff(integrityHost, integritySecurityProfilesInChain, hostCapabilityMap, session.getContext())) ||
					(hostCapabilityMap.disabled(IntegrityPluginConstants.IM));
			// This runs after both fetches and the override step, so the rule sets are emptied
			// whether the feature is switched off or the state host simply cannot run IM. Only the
			// rule and mapping sets are replaced. Metadata and metadata overrides stay loaded and
			// are still passed to the factory below.
			if(isIMFeatureOff || !hostCapabilityMap.can(IntegrityPluginConstants.IM)) {
				integrityRules = new HashSet<IntegrityRule>();
				securityProfileIntegrityRules = new HashSet<SecurityProfileIntegrityRule>();
				hostIntegrityRules   = new HashSet<HostIntegrityRule>();
			}

			if(log.isDebugEnabled()) {
				long stn = System.currentTimeMillis();
				log.debug("Off states set for " + stringLogIdentity + ": " + (stn - startTime) + "ms");
				startTime = stn;
			}

			// Because this runs after the off check, a host with IM off or unsupported yields an
			// empty unconfigured list. spoolActiveErrors then reports the configuration error as
			// resolved.
			unconfiguredIntegrityRuleList = IntegrityAugmentationUtilities.removeUnconfiguredIntegrityRules(
					integrityRules,
					securityProfileIntegrityRules,
					hostIntegrityRules);

			// augment the objects to ensure only ones that are compatible (by version number) are added to the collections
			IntegrityAugmentationUtilities.removeIncompatibleElements(
					agentVersion,
					stringLogIdentity,
					integrityRules,
					securityProfileIntegrityRules,
					hostIntegrityRules,
					incompatibleDueToAgentVersionList,
					incompatibleDueToManagerVersionList);

			if(log.isDebugEnabled()) {
				long stn = System.currentTimeMillis();
				log.debug("Augmentation complete for " + stringLogIdentity + ": " + (stn - startTime) + "ms");
				startTime = stn;
			}

			returnConfigurationComponents.setAgentConfigComponents(
					getAgentConfigurationComponents(
							integrityHost,
							integritySecurityProfilesInChain,
							hostCapabilityMap,
							!isIMFeatureOff,session.getContext()));

			// Scan cache size settings are sent only to DSVA hosts. Scan cache policy assignments
			// below are sent to every host.
			if(configurationHost.isDSVA()) {
				//populate the IM scan Cache Settings
				returnConfigurationComponents.setScanSettings(getScanSettings(integrityHost,session));
			}

			// start the adding of common objects
			returnConfigurationComponents.setScanCachePolicyAssignments(getScanCachePolicyAssignments(integrityHost, returnConfigurationComponents.requiredCommonObjects.scanCachePolicyIDs, session));

			// set the security profile items
			returnConfigurationComponents.setSecurityProfileComponents(IntegrityProtocolObjectFactory.getSecurityProfileComponents(securityProfilesInChain, securityProfileIntegrityRules));

			// add the remaining objects that deal specifically with components
			IntegrityProtocolObjectFactory.setSecurityConfigurationComponents(
					returnConfigurationComponents,
					integrityRules,
					hostIntegrityRules,
					job,
					agentVersion,
					integrityRuleMetadatas,
					integrityRuleMetadataOverrides,
					securityProfileChain,session.getContext());
		} catch (ValidationException ex) {
			// Invalid database data is reported to the caller as a protocol failure, and the cause
			// is kept.
			log.error("Caught a ValidationException while building Security Configuration: ", ex);
			throw new ProtocolException("Validation of database data failed", ex);
		}

		return returnConfigurationComponents;
	}

	public AgentConfigurationSet getAgentConfigurationComponents(
			IntegrityHost configurationHost,
			List<IntegritySecurityProfile> securityProfilesInChain,
			Host.CapabilityMap capabilityMap,
			boolean isFeatureOn,ILimitedContext context) throws SQLException {
		// get the system integrity hash setting
		String contentShortHandMapping = Settings.loadHostSettingWithSecurityProfile(
				IntegritySettingEditable.systemIntegrityHash,
				configurationHost.getHostID(),
				configurationHost.getSecurityProfileID(),context).getValueAsString();

		// get and set the system integrity CPU limit
		int limit = Settings.loadHostSettingWithSecurityProfile(
				IntegritySettingEditable.systemIntegrityCPULimitLevel,
				configurationHost.getHostID(),
				configurationHost.getSecurityProfileID(),context).getValueAsInt();

		// A level of exactly 25 is replaced by the hidden system setting before clamping. The
		// result is always within 1 to 100. For example, 150 becomes 100, 0 becomes 1, and 25
		// becomes IMCpuUsageLowLimit clamped the same way.
		if (limit == 25)  {
			limit = Settings.loadSystemSettingAsInt(IntegritySettingHidden.IMCpuUsageLowLimit,context);
		}
		if(limit > 100) {
			limit = 100;
		} if (limit < 1) {
			limit = 1;
		}

		int systemIntegrityCPULimit = limit;

		return IntegrityProtocolObjectFactory.getAgentConfig(
				contentShortHandMapping,
				isSystemIntegrityNoAllowOnChange(configurationHost, securityProfilesInChain, capabilityMap,context),
				systemIntegrityCPULimit,
				isFeatureOn);
	}

	public ScanSettingsSet getScanSettings(IntegrityHost configurationAntiMalwareHost,TNSession session) throws SQLException {
		Integer hostID = configurationAntiMalwareHost.getHostID();
		Integer securityProfileID = configurationAntiMalwareHost.getSecurityProfileID();

		int maxIMScanCacheSize = Settings.loadHostSettingWithSecurityProfile(
				IntegritySettingEditable.maxIMScanCacheSize,
				hostID,
				securityProfileID,session).getValueAsInt();

		return IntegrityProtocolObjectFactory.getScanSettings(maxIMScanCacheSize);
	}

	public ConfigurationSet getScanCachePolicyAssignments(IntegrityHost configurationIntegrityHost, Set<Integer> policyIDs,TNSession session) throws SQLException {
		Integer hostID = configurationIntegrityHost.getHostID();
		Integer securityProfileID = configurationIntegrityHost.getSecurityProfileID();
		String imScanPolicy = "";

		Setting imScanPolicySetting = Settings.loadHostSettingWithSecurityProfile(
				IntegritySettingEditable.integrityMonitoringScanCacheConfig,
				hostID,
				securityProfileID,session);

		// if present remove the prefix
		if (imScanPolicySetting.getValueAsString() != null && !imScanPolicySetting.getValueAsString().isEmpty() &&
				!"SCANCACHEOBJECTID:".equals(imScanPolicySetting.getValueAsString())){
			// The prefix is stripped before the ID is parsed. For example, "SCANCACHEOBJECTID:7"
			// yields "7", and ID 7 is added to policyIDs. "SCANCACHEOBJECTID:-99" yields "-99",
			// which is passed on but not added. A null, empty or bare-prefix value leaves
			// imScanPolicy as "". A remainder that is not an integer makes Integer.valueOf throw
			// NumberFormatException, which is not caught here.
			imScanPolicy = imScanPolicySetting.getValueAsString().replace("SCANCACHEOBJECTID:", "");
			// "-99" is not a policy ID and is not added
			if (!"-99".equals(imScanPolicy)){
				policyIDs.add(Integer.valueOf(imScanPolicy));
			}
		}
		return IntegrityProtocolObjectFactory.getScanCachePolicyAssignments(imScanPolicy);
	}

	/**
	 * Fetch the Integrity Rule components required for the security profiles specified.
	 * This includes IntegrityRules, IntegrityRuleMetadatas along with the mappings and overrides.
	 * If the export parameter is set to true, rules that are only referenced by overrides
	 * of the profiles will also be retrieved.
	 *
	 * @param securityProfiles profiles to fetch the components for
	 * @param securityProfileIntegrityRules receives the profile to rule mappings
	 * @param integrityRules receives the rules
	 * @param integrityRuleOverrides receives the rule overrides
	 * @param integrityRuleMetadatas receives the rule metadata
	 * @param integrityRuleMetadataOverrides receives the rule metadata overrides
	 * @param addUnassignedRulesForExport also fetch rules referenced only by overrides
	 */
	public static void fetchProfileComponentsForSecurityProfiles(
			Collection<? extends ISecurityProfile>  securityProfiles,
			Collection<SecurityProfileIntegrityRule>   securityProfileIntegrityRules,
			Collection<IntegrityRule>                integrityRules,
			Collection<IntegrityRuleOverride>        integrityRuleOverrides,
			Collection<IntegrityRuleMetadata>        integrityRuleMetadatas,
			Collection<IntegrityRuleMetadataOverride>  integrityRuleMetadataOverrides,
			boolean                                  addUnassignedRulesForExport,TNSession session)
	throws SQLException {
		// Create a list of IntegrityRuleIDs so we don't need to conduct an extensive query to find the objects.
		Set<Integer> integrityRuleIds = new HashSet<Integer>();
		// A single Criteria is reused across queries. Each query clears it first so earlier
		// conditions do not carry over.
		Criteria crit = new Criteria();
		for (ISecurityProfile securityProfile : securityProfiles) {
			Integer securityProfileID = securityProfile.getSecurityProfileID();
			// conduct a bulk fetch to retrieve all component mappings
			crit.clear();
			crit.setWhere(new Where("SecurityProfileID",Where.EQUAL, Types.INTEGER,securityProfileID));
			securityProfileIntegrityRules.addAll(SecurityProfileIntegrityRulePeer.doSelect(crit,session));
			// This iterates the whole output collection, not just this profile's rows. Mappings
			// the caller had already put in it also contribute their rule IDs, and earlier
			// profiles' IDs are simply re-added to the set.
			for (SecurityProfileIntegrityRule o : securityProfileIntegrityRules)
				integrityRuleIds.add(o.getIntegrityRuleID());

			// retrieve any overrides
			crit.clear();
			crit.where("SecurityProfileID", securityProfile.getSecurityProfileID());
			integrityRuleOverrides.addAll(IntegrityRuleOverridePeer.doSelect(crit,session));
			crit.clear();
			crit.where("SecurityProfileID", securityProfile.getSecurityProfileID());
			integrityRuleMetadataOverrides.addAll(IntegrityRuleMetadataOverridePeer.doSelect(crit,session));
		}

		// With export off, rules referenced only by overrides are not loaded. Their overrides are
		// still collected above.
		if (addUnassignedRulesForExport) {
			for (IntegrityRuleOverride o : integrityRuleOverrides) {
				integrityRuleIds.add(o.getIntegrityRuleID());
			}
			Set<Integer> ids = new HashSet<Integer>();
			for (IntegrityRuleMetadataOverride mo : integrityRuleMetadataOverrides) {
				ids.add(mo.getIntegrityRuleMetadataID());
			}
			// This skips the metadata lookup when no profile has metadata overrides.
			if (ids.size() > 0) {
				crit.clear();
				crit.where("IntegrityRuleMetadataID", Where.IN, Types.INTEGER, ids.toArray());
				for (IntegrityRuleMetadata m : IntegrityRuleMetadataPeer.doSelect(crit,session)) {
					integrityRuleIds.add(m.getIntegrityRuleID());
				}
			}
		}

		// Retrieve all metadata of the collected rules.
		crit.clear();
		// This covers every collected rule ID, including those found through overrides when
		// exporting. An empty ID set still reaches this query.
		crit.where("IntegrityRuleID", Where.IN, Types.INTEGER, integrityRuleIds.toArray());
		integrityRuleMetadatas.addAll(IntegrityRuleMetadataPeer.doSelect(crit,session));

		// add rules that have not already been added to list
		addIntegrityRulesToCollection(integrityRuleIds, integrityRules,session);
	}


	/**
	 * Fetch the Integrity Rule components required for the host specified.
	 *
	 * @param host host to fetch the components for
	 * @param hostIntegrityRules receives the host to rule mappings
	 * @param integrityRules receives the rules
	 * @param integrityRuleOverrides receives the rule overrides
	 * @param integrityRuleMetadatas receives the rule metadata
	 * @param integrityRuleMetadataOverrides receives the rule metadata overrides
	 */
	public static void fetchProfileComponentsAssignedToHost(
			IHost                                host,
			Collection<HostIntegrityRule>                hostIntegrityRules,
			Collection<IntegrityRule>                integrityRules,
			Collection<IntegrityRuleOverride>        integrityRuleOverrides,
			Collection<IntegrityRuleMetadata>        integrityRuleMetadatas,
			Collection<IntegrityRuleMetadataOverride>  integrityRuleMetadataOverrides,TNSession session)
	throws SQLException {

		Integer hostID = host.getHostID();
		Set<Integer> integrityRuleIds = new HashSet<Integer>();
		Criteria crit = new Criteria();

		// conduct a bulk fetch to retrieve all component mappings
		crit.clear();
		crit.where("HostID", hostID);
		hostIntegrityRules.addAll(HostIntegrityRulePeer.doSelect(crit,session));
		// As with the profile fetch, this iterates the whole collection, so mappings present
		// before this call also add their rule IDs.
		for (HostIntegrityRule hostIntegrityRule : hostIntegrityRules) {
			integrityRuleIds.add(hostIntegrityRule.getIntegrityRuleID());
		}

		// retrieve any overrides
		crit.clear();
		crit.where("HostID", hostID);
		integrityRuleOverrides.addAll(IntegrityRuleOverridePeer.doSelect(crit,session));

		// Retrieve all metadata of the collected rules.
		crit.clear();
		// Metadata is fetched only for rules mapped directly to the host. Rules that appear only
		// in host overrides get no metadata here.
		crit.where("IntegrityRuleID", Where.IN, Types.INTEGER, integrityRuleIds.toArray());
		integrityRuleMetadatas.addAll(IntegrityRuleMetadataPeer.doSelect(crit,session));

		crit.clear();
		crit.where("HostID", hostID);
		integrityRuleMetadataOverrides.addAll(IntegrityRuleMetadataOverridePeer.doSelect(crit,session));

		// add rules that have not already been added to list
		addIntegrityRulesToCollection(integrityRuleIds, integrityRules,session);
	}

	/**
	 * Adds integrity rules to the integrityRuleList
	 *
	 * @param integrityRuleIds - integrity rule ids to be added to integrity rule list if not previously added
	 * @param integrityRules - list of integrity rules
	 * @throws SQLException
	 */
	public static void addIntegrityRulesToCollection(Set<Integer> integrityRuleIds, Collection<IntegrityRule> integrityRules, TNSession session)
	throws SQLException {
		// An empty ID set returns without touching integrityRules or the cache.
		if (integrityRuleIds.isEmpty()) {
			return;
		}

		// This works on a copy so the caller's ID set is left unchanged.
		Set<Integer> ids = new HashSet<Integer>(integrityRuleIds);

		// remove ids of previously added integrity rules, as they don't need to be fetched again
		for (IntegrityRule o : integrityRules) {
			ids.remove(o.getIntegrityRuleID());
		}

		if (ids.size() > 0) {
			// Only rules not already in the collection are loaded. This keeps a List argument free
			// of duplicate rules by ID.
			integrityRules.addAll(PersistentObjectCache.getObjects(IntegrityRule.class, ids,session));
		}
	}

	// state 2: system integrity monitoring is off
	private static boolean isSystemIntegrityOff(IntegrityHost host, List<IntegritySecurityProfile> securityProfileChain, Host.CapabilityMap capabilityMap, ILimitedContext context)
	throws SQLException {
		return host.getEffectiveSystemIntegrityState(securityProfileChain, capabilityMap, context) == 2;
	}

	// state 1: system integrity monitoring on, without allow on change
	private static boolean isSystemIntegrityNoAllowOnChange(IntegrityHost host, List<IntegritySecurityProfile> securityProfileChain, Host.CapabilityMap capabilityMap, ILimitedContext context)
	throws SQLException {
		return host.getEffectiveSystemIntegrityState(securityProfileChain, capabilityMap, context) == 1;
	}

	public List<Object> getIncompatibleDueToAgentVersionList() {
		return incompatibleDueToAgentVersionList;
	}

	public List<Object> getIncompatibleDueToManagerVersionList() {
		return incompatibleDueToManagerVersionList;
	}

	public List<IntegrityRule> getUnconfiguredIntegrityRuleList() {
		return unconfiguredIntegrityRuleList;
	}

	/**
	 * Only IntegrityRule entries are written, one indented line each. Other object types in the
	 * list are ignored.
	 */
	public void addToIncompatibleObjectDescriptionString(List<Object> incompatibleList, StringBuilder builder)
	{
		for(Object o : incompatibleList) {
			if(o instanceof IntegrityRule) {
				builder.append("   ${all.objects.IntegrityRule} - " + ((IntegrityRule)o).getName() + "\n");
			}
		}
	}

	/**
	 * The compile issue error is always cleared. The configuration error depends on the rules left
	 * unconfigured by the last getSecurityConfigurationComponents call.
	 */
	public void spoolActiveErrors(IHostUpdaterJob job, IHost configurationHost, IHost stateHost) {

		job.spoolActiveErrorsOnSuccess(IntegrityActiveHostError.Type.INTEGRITY_COMPILE_ISSUE, null, null);

		if(unconfiguredIntegrityRuleList.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for(IntegrityRule ir : unconfiguredIntegrityRuleList) {
				builder.append("   " + ir.getName() + "\n");
			}
			job.spoolActiveErrorsOnError(
					IntegrityActiveHostError.Type.INTEGRITY_RULES_REQUIRE_CONFIGURATION,
					null,
					new Resource(IntegrityPluginConstants.NAMESPACE, "all.systemEvents.descriptions.integrityRulesRequireConfiguration", new Object[]{builder.toString()}),
					"",
					null);
		} else {
			job.spoolActiveErrorsOnSuccess(IntegrityActiveHostError.Type.INTEGRITY_RULES_REQUIRE_CONFIGURATION,
					new Resource(IntegrityPluginConstants.NAMESPACE, "all.systemEvents.descriptions.integrityRulesRequireConfigurationResolved"),
					null);
		}
	}

	/**
	 * This always returns an empty list, whatever IDs are given.
	 */
	public List<Integer> getHostWithOverrideSecurityConfiguration(List<Integer> hostIdsToCheck, TNSession session) {
		return Collections.<Integer>emptyList();
	}
}
