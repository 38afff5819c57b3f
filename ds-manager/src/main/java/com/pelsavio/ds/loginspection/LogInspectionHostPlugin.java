/*
 * Builds the Log Inspection part of a host's status view, audit text and persisted per-host
 * extension. Summary population reads the host's LogInspectionHost extension and configuration
 * counts, then sets a tooltip and a GREEN, GREY or NONE light through Host.setSummaryState. The
 * audit methods compare HostLogInspectionRule rows in saved snapshots and name rules as they stood
 * at the event date. The extension is cached in the host's properties under "loginspectionhosts",
 * so getExtension, saveExtension and setPropertiesToNew all work on that one instance.
 */
package com.pelsavio.ds.loginspection;

import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.AgentVersionInfo;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.ActiveHostError;
import com.dranotix.manager.core.db.FeatureReportingObject;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostExtension;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.hostobjects.AgentState;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ConfigurationInformationProvider;
import com.dranotix.manager.core.util.ISecurityProfileChainData;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObject;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRule;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionHost;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverridePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionSecurityProfile;
import com.pelsavio.ds.loginspection.db.general.AgentCapability;
import com.pelsavio.ds.loginspection.resources.LogInspectionAuditResources;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.api.SystemSettingManager;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * 
 * @ingroup dsConfiguration
 *
 */
public class LogInspectionHostPlugin extends Host.HostPlugin {
	
	protected static final Log log = LogFactory.getLog(LogInspectionHostPlugin.class);
		
	/*-------------- CALCULATE HOST PROPERTIES TO SMART STRING -----------------*/
	
	@Override
	public void populateSummaryFields(Host host, Host configurationHost, ConfigurationInformationProvider cip, SecurityProfile hostsSecurityProfile, List<ActiveHostError> filteredActiveHostError, boolean showInheritance, AgentState agentState, ISecurityProfileChainData securityProfileChainData, Map<String, Set<String>> agentVersionToFeatures, Map<String, Object> pluginDataMap, TNSession session) throws SQLException {
		Namespace ns = LogInspectionPluginConstants.NAMESPACE;
		final String na = PlatformResources.NA.getString(session);
		// Read from host rather than configurationHost, so the fetch time is always this host's
		// own, while the light below follows the configuration host.
		LogInspectionHost logInspectionHost = ((LogInspectionHost) host.getExtension(LogInspectionPluginConstants.NAMESPACE));
		
		// na is the text the MultiDate falls back to when there is no fetch time; the value is
		// then published three ways: the object, its smart string and its numeric time.
		Host.MultiDate m = new Host.MultiDate();
		m.set(session, logInspectionHost.getLastLogInspectionLogFetch(), na);
		host.addSummaryProperty(ns, "summaryLastLIEventFetch", m);
		host.addSummaryProperty(ns, "summaryLastLIEventFetchSmart", m.getSmartString());
		host.addSummaryProperty(ns, "summaryLastLIEventFetchLong", new Long(m.getTime()));
		
		populateSummaryLI(host, cip, configurationHost, hostsSecurityProfile, filteredActiveHostError, showInheritance, securityProfileChainData, agentVersionToFeatures, session);
	}

	@Override
	public void mergeSummaryFields(Host host, Host childHost, TNSession session) {
		// Currently no additional merges (Merge means "take the best summary field from a group of hosts to show on my status tab")
	}
		
	/**
	 * Works on configurationHost for state and rule counts and on host for agent checks and the
	 * final summary state. Early returns leave a NONE light with an empty tooltip, or whatever the
	 * combined-mode and pre-check helpers set.
	 */
	private void populateSummaryLI(Host host, ConfigurationInformationProvider cip, Host configurationHost, SecurityProfile hostsSecurityProfile, List<ActiveHostError> filteredActiveHostError, boolean showInheritance, ISecurityProfileChainData securityProfileChainData, Map<String, Set<String>> agentVersionToFeatures, TNSession session) throws SQLException {
		
		if (!host.canRunAgent()) {
			host.setSummaryState(LogInspectionPluginConstants.LI, "", FeatureReportingObject.Light.NONE, false, null, session);
			return;
		}
		// Hosts with virtual type 3 get the same empty NONE summary as hosts that cannot run an
		// agent.
		if (host.getVirtualType() == 3) {
			host.setSummaryState(LogInspectionPluginConstants.LI, "", FeatureReportingObject.Light.NONE, false, null, session);
			return;
		}
		// The combined-mode and pre-check helpers run only when inheritance is shown; if either
		// returns false or true as tested, this method stops and keeps the state they set.
		if (showInheritance) {
			if (isDisabledInCombinedMode(configurationHost, host, LogInspectionPluginConstants.LI, LogInspectionPluginConstants.FEATURE_ICON_LI, session))
				return;
			if (!host.passPreCheck(LogInspectionPluginConstants.LI, LogInspectionPluginConstants.FEATURE_ICON_LI, session))
				return;
		}
		
		// overrides starts true because an explicit state is a host-level choice; only the
		// inherited case (-1) clears it, and the cip check below can set it again.
		boolean on = false;
		boolean overrides = true;
		String tooltip = "";
		LogInspectionHost logInspectionHost = (LogInspectionHost) configurationHost.getExtension(LogInspectionPluginConstants.NAMESPACE);
		
		boolean justShowToolTipAsInherited = false;
		// State -1 means inherited and 0 means on; any other value leaves on false, giving a GREY
		// light.
		switch (logInspectionHost.getLogInspectionState()) {
		case -1:
			tooltip = PlatformResources.INHERITED.getString(session);
			overrides = false;

			// With inheritance shown, the effective state is resolved through the security profile
			// chain, and a host without a profile passes a null chain. Without inheritance the
			// tooltip stays as the Inherited text and is not replaced by the install-state text.
			if (showInheritance){
				List<LogInspectionSecurityProfile> logInspectionSecurityProfilesInChain = null;
				if (hostsSecurityProfile != null){
					logInspectionSecurityProfilesInChain = LogInspectionSecurityProfile.getLogInspectionSecurityProfiles(securityProfileChainData.getProfilesInChainOrder(hostsSecurityProfile.getSecurityProfileID()));	
				}			
				// Only an effective state of 0 turns the feature on; the outer break then skips
				// the flag that keeps the Inherited tooltip.
				switch (logInspectionHost.getEffectiveLogInspectionState(logInspectionSecurityProfilesInChain, session)) {
				case 0:
					on = true;
					break;
				}
				break;
			}
			// Otherwise keep the inherited tooltip as is
			 justShowToolTipAsInherited = true;
			break;
		case 0:
			on = true;
			break;
		}

		String extraConfigInfo = "";
		long rulesCount = 0;
		
		// With no cip, rulesCount stays 0 and overrides keeps its state-based value, so the light
		// below can only be GREY.
		Integer hostID = configurationHost.getHostID();
		if (cip != null) {
			// Run level 1 uses getRulesCount while every other level uses ruleCount.
			if (cip.getRunLevel() == 1) {
				rulesCount = cip.getRulesCount(hostID, LogInspectionPluginConstants.LI);
			} else {
				rulesCount = cip.ruleCount(hostID, LogInspectionPluginConstants.LI);
			}
			// Host-level overrides reported by cip mark the summary as overridden even when the
			// state itself is inherited.
			if (cip.overrides(hostID, LogInspectionPluginConstants.LI)) {
				overrides = true;
			}
			
			// Only at run level 2 is the rule count, such as "5 rules" from RULES.format, added to
			// the tooltip.
			if (cip.getRunLevel() == 2) {
				extraConfigInfo = PlatformResources.RULES.format(session, rulesCount);
			}
		}

		// The last argument is true when inheritance is not shown.
		Host.ExtensionInstallState installState = host.calculateInstallState(on, LogInspectionPluginConstants.LI, agentVersionToFeatures, !showInheritance, session);
		if (!justShowToolTipAsInherited)  // hack - for combined mode when LI is disabled
			tooltip = host.makeSummaryInstallState(installState, null, extraConfigInfo, session);
		
		// GREEN needs both a really-on install state and at least one rule; for example, on with 0
		// rules gives GREY.
		host.setSummaryState(LogInspectionPluginConstants.LI, tooltip, installState.isReallyOn() && (rulesCount > 0) ? FeatureReportingObject.Light.GREEN : FeatureReportingObject.Light.GREY, overrides, filteredActiveHostError, session);
	}
	
	/*-------------- END CALCULATE HOST PROPERTIES TO SMART STRING -----------------*/
	
	/**************************************************************
	 * Tells whether the host has any Log Inspection configuration
	 * of its own (setting overrides, rule assignments or rule overrides)
	 *************************************************************/
	@Override
	public boolean hasHostLevelConfiguration(Host host, TNSession session) throws SQLException {
		// Short-circuits: once one count is positive, the later counts are not queried.
		LogInspectionHost logInspectionHost = (LogInspectionHost) host.getExtension(LogInspectionPluginConstants.NAMESPACE);
		if (countHostLevelLogInspectionOverrides(logInspectionHost, session) > 0) {
			return true;
		}
		if (countHostLevelLogInspectionRuleAssignments(logInspectionHost, session) > 0) {
			return true;
		}
		if (countHostLevelLogInspectionRuleOverrides(logInspectionHost, session) > 0) {
			return true;
		}
		return false;
	}

	/**************************************************************************
	 * Counts the number of HostLevel LogInspection setting overrides 
	 * @param logInspectionHost LogInspectionHost
	 * @param session 
	 **************************************************************************/
	public static int countHostLevelLogInspectionOverrides(LogInspectionHost logInspectionHost, TNSession session) throws SQLException {
		// An explicit state (anything but -1) counts as one override; for example, state 0 plus
		// two host-level LI settings gives 1 + 2 = 3.
		int i = 0;
		if (logInspectionHost.getLogInspectionState() != -1) {
			i++;
		}
		SystemSettingManager manager = Platform.getPlatform(LogInspectionPluginConstants.NAMESPACE).getSystemSettingManager();
		// The setting filter limits the count to Log Inspection settings.
		return i + logInspectionHost.countHostLevelSettingsNotIncludingObjectOverride(manager.getSettingFilter(LogInspectionPluginConstants.LI), session);
	}
	
	/**************************************************************************
	 * Counts the number of HostLevel LogInspection Rule Assignment overrides 
	 * @param logInspectionHost LogInspectionHost
	 * @param session 
	 **************************************************************************/
	public static int countHostLevelLogInspectionRuleAssignments(LogInspectionHost logInspectionHost, TNSession session) throws SQLException {
		// Each HostLogInspectionRule row with this HostID is one rule assigned directly to the
		// host.
		return HostLogInspectionRulePeer.doCount(new Criteria().where("HostID", logInspectionHost.getHostID()), session);
	}
	
	/**************************************************************************
	 * Counts the number of HostLevel LogInspection Rule overrides 
	 * (Rule properties overridden at the host level)
	 * @param logInspectionHost LogInspectionHost
	 * @param session 
	 **************************************************************************/
	public static int countHostLevelLogInspectionRuleOverrides(LogInspectionHost logInspectionHost, TNSession session) throws SQLException {
		// Counts LogInspectionRuleOverride rows for this HostID, one per rule property overridden
		// on the host.
		return LogInspectionRuleOverridePeer.doCount(new Criteria().where("HostID", logInspectionHost.getHostID()), session);
	}
		
	/******************************************************
	 * Writes LogInspection state and Rule assignments to Audit Log
	 *******************************************************/
	@Override
	public void getFullDescriptionHeader(Host host, AuditBuilder audit, boolean hideUnlicensedModulesAuditDesc, TNSession session) {
		// Nothing is written when Log Inspection is hidden under the licence flag; otherwise the
		// host's short LI summary tooltip becomes the header line.
		if (ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, hideUnlicensedModulesAuditDesc, session.getContext())){
			audit.append(LogInspectionAuditResources.LOGINSPECTION, host.getSummaryTooltipShort(LogInspectionPluginConstants.LI));
		}
	}
	
	@Override
	public void getFullDescriptionBody(Host host, AuditBuilder audit, Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception{
		if (ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, hideUnlicensedModulesAuditDesc, session.getContext())){
			ResourceManager rm = ResourceManager.getInstance(session.getLocale(), LogInspectionPluginConstants.NAMESPACE);
			// The heading goes at depth 0 and each rule name at depth 1, so rules print nested
			// under it; "None" stands in for an empty list.
			audit.setDepth(0);
			audit.append(rm.getString("all.audit.host.logInspectionRules"));
			audit.setDepth(1);
			List<LogInspectionRule> logInspectionRules = getLogInspectionRulesFromAudit(snapshot, date, session);
			for (LogInspectionRule rule : logInspectionRules) {
				audit.append(rule.getFullName());
			}
			if (logInspectionRules.isEmpty()) {
				audit.append(PlatformResources.NONE.getString(session.getLocale()));
			}
			audit.append(""); // Blank line
		}
	}
	
	/**
	 * Rule IDs come from the HostLogInspectionRule rows stored in the snapshot, and each rule is
	 * loaded from history as of the given date. The result is sorted by full name, ignoring case.
	 */
	public static List<LogInspectionRule> getLogInspectionRulesFromAudit(Document snapshot, Date date, TNSession session) throws Exception {
		List<LogInspectionRule> rules = new ArrayList<LogInspectionRule>();
		List<Integer> ruleIDs = new ArrayList<Integer>();
		
		List<HostLogInspectionRule> hostRules = SystemEventPeer.getPersistentObjectsFromSnapshot(HostLogInspectionRule.class, snapshot);
		for (HostLogInspectionRule hostRule : hostRules) {
			ruleIDs.add(hostRule.getLogInspectionRuleID());
		}
		
		for (Integer id : ruleIDs) {
			// A rule with no history record for that date is skipped, so the list can be shorter
			// than the snapshot's assignments.
			LogInspectionRule rule = SystemEventPeer.getPersistentObjectFromHistory(LogInspectionRule.class, id, date, session);
			if (rule != null) {
				rules.add(rule);
			}
		}
		
		// Sorting makes the audit order independent of snapshot row order, for example "abc"
		// before "Bcd".
		Collections.sort(rules, (o1, o2) -> o1.getFullName().compareToIgnoreCase(o2.getFullName()));
		
		return rules;
	}
	
	/******************************************************
	 * Writes LogInspections Rule properties overrides to Audit Log (ie. Rule properties overridden in Host Details)
	 *******************************************************/
	public void getFullDescriptionForOverrides(Host host, AuditBuilder audit, Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception {
		if (ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, hideUnlicensedModulesAuditDesc, session.getContext())){
			ResourceManager rm = ResourceManager.getInstance(session.getLocale(), LogInspectionPluginConstants.NAMESPACE);
			// Rule property overrides are described by the override peer from the same snapshot
			// and date.
			LogInspectionRuleOverridePeer.getFullDescription(audit, rm, date, snapshot, session);
		}
		
	}
	
	@Override
	public void getChangedDescriptionHeader(Host host, Host last, AuditBuilder audit, boolean hideUnlicensedModulesAuditDesc, TNSession session) {
		if (ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, hideUnlicensedModulesAuditDesc, session.getContext())){
			// A line is added only when the previous and current short tooltips differ.
			audit.appendIfChanged(LogInspectionAuditResources.LOGINSPECTION, last.getSummaryTooltipShort(LogInspectionPluginConstants.LI), host.getSummaryTooltipShort(LogInspectionPluginConstants.LI));
		}
	}
	
	@Override
	public void getChangedDescriptionBody(Host host, AuditBuilder audit, Date date, Document snapshot, Host lastObject, Date lastDate, Document lastSnapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception {
		if (ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, hideUnlicensedModulesAuditDesc, session.getContext())){
			ResourceManager rm = ResourceManager.getInstance(session.getLocale(), LogInspectionPluginConstants.NAMESPACE);
			// --- HostLogInspectionRules ---
			List<HostLogInspectionRule> wasHostLogInspectionRules = SystemEventPeer.getPersistentObjectsFromSnapshot(HostLogInspectionRule.class, lastSnapshot);
			List<HostLogInspectionRule> isHostLogInspectionRules = SystemEventPeer.getPersistentObjectsFromSnapshot(HostLogInspectionRule.class, snapshot);
			
			// Sets reduce each snapshot to distinct rule IDs so assignments can be compared by set
			// difference. For example, was {1,2} and is {2,3} logs 3 as assigned and 1 as
			// unassigned.
			HashSet<Integer> wasLogInspectionRuleIDs = new HashSet<Integer>();
			HashSet<Integer> isLogInspectionRuleIDs = new HashSet<Integer>();
			for (HostLogInspectionRule hostRule : wasHostLogInspectionRules) {
				wasLogInspectionRuleIDs.add(hostRule.getLogInspectionRuleID());
			}
			for (HostLogInspectionRule hostRule : isHostLogInspectionRules) {
				isLogInspectionRuleIDs.add(hostRule.getLogInspectionRuleID());
			}
			
			// IDs are iterated from HashSets, so assigned and unassigned lines come out in no
			// fixed order; rules missing from history produce no line.
			for (Integer id : isLogInspectionRuleIDs) {
				if (!wasLogInspectionRuleIDs.contains(id)) {
					LogInspectionRule rule = SystemEventPeer.getPersistentObjectFromHistory(LogInspectionRule.class, id, date, session);
					if (rule != null) {
						audit.append(rm.format("all.audit.host.logInspectionRuleAssigned", rule.getFullName()));
					}
				}
			}
			
			for (Integer id : wasLogInspectionRuleIDs) {
				if (!isLogInspectionRuleIDs.contains(id)) {
					LogInspectionRule ir = SystemEventPeer.getPersistentObjectFromHistory(LogInspectionRule.class, id, date, session);
					if (ir != null) {
						audit.append(rm.format("all.audit.host.logInspectionRuleUnassigned", ir.getFullName()));
					}
				}
			}
		}
	}
	
	public void getChangedDescriptionOverrides(Host host, AuditBuilder audit, Date date, Document snapshot, Host lastObject, Date lastDate, Document lastSnapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception {
		if (ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, hideUnlicensedModulesAuditDesc, session.getContext())){
			ResourceManager rm = ResourceManager.getInstance(session.getLocale(), LogInspectionPluginConstants.NAMESPACE);
			// Override changes are delegated to the peer, which gets both snapshots and their
			// dates.
			LogInspectionRuleOverridePeer.getChangedDescription(audit, rm, date, snapshot, lastDate, lastSnapshot, session);
		}
	}
	
	/**
	 * Collects this host's rule assignment rows and rule override rows into addTo.
	 */
	public void getRelatedForAudit(Host host, List<PersistentObject<ITNSession>> addTo, TNSession session) throws SQLException {
		Integer hostID = host.getHostID();
		addTo.addAll(HostLogInspectionRulePeer.doSelect(new Criteria().where("HostID", hostID), session));
		addTo.addAll(LogInspectionRuleOverridePeer.doSelect(new Criteria().where("HostID", hostID), session));
	}
	

	/*-------------- LOGINSPECTION HOST EXTENSION -----------------*/
	
	public void addJoinForExtension(Criteria criteria) {
		// Joins the LogInspectionHost table into the host query, which lets the extension be
		// loaded along with the host.
		criteria.join(LogInspectionHost.class);
	}
	
	/**
	 * Reuses the cached extension and rebinds it to this host object. If none is cached, a default
	 * one is created and cached, so repeated calls return the same instance.
	 */
	public HostExtension getExtension(final Host host) {
		// Retrieve the persisted LogInspection configuration for a host
        // and set it in host.getProperties(), if necessary create the default one
		LogInspectionHost logInspectionHost;
        if (host.containsProperty("loginspectionhosts")) {
        	logInspectionHost = (LogInspectionHost) host.getProperty("loginspectionhosts");
        	logInspectionHost.setHost(host);
        } else {
        	logInspectionHost = createNewLogInspectionHost(host);
        }
        return logInspectionHost;
	}
	 
	/**
	 * With a cached extension: it is marked new when createExtension is set, given the host's
	 * current ID if they differ, then saved. With none cached, a default is created and saved only
	 * when createExtension is true; otherwise nothing is written.
	 */
	public void saveExtension(final Host host, boolean createExtension, final ITNSession session) throws SQLException {
		 
		if (host.containsProperty("loginspectionhosts")) {			
			LogInspectionHost logInspectionHost = (LogInspectionHost) host.getProperty("loginspectionhosts");
			if (logInspectionHost != null) {
				if (createExtension)
					logInspectionHost.setNew(true);
				// Keeps the extension's HostID in step with the host before saving, for example
				// when the host's ID has changed since the extension was created.
				if (!host.getHostID().equals(logInspectionHost.getHostID()))
					logInspectionHost.setHostID(host.getHostID());
				
				logInspectionHost.saveExtensionOnly(session);
			} else if (createExtension) { 
				/* NOTE: save the extension only, not the host it belongs to */
				logInspectionHost = createNewLogInspectionHost(host);
				logInspectionHost.saveExtensionOnly(session);
			}
		} else if (createExtension) {
			LogInspectionHost logInspectionHost = createNewLogInspectionHost(host);
			logInspectionHost.saveExtensionOnly(session);
		}
	}
	
	/**
	 * Only a cached extension is reset; a host without one is left unchanged.
	 */
	public void setPropertiesToNew(final Host host) {
		if (host.containsProperty("loginspectionhosts")) {
			LogInspectionHost logInspectionHost = (LogInspectionHost) host.getProperty("loginspectionhosts");
			logInspectionHost.setPropertiesToNew();
		} 
	}

	/**
	 * The new extension holds default values. Putting it into the host's properties is what makes
	 * later getExtension and saveExtension calls find this same instance.
	 */
	private LogInspectionHost createNewLogInspectionHost(final Host host) {
		LogInspectionHost logInspectionHost = new LogInspectionHost();
		logInspectionHost.setHostID(host.getHostID());
		logInspectionHost.setHost(host);
		host.getProperties().put("loginspectionhosts", logInspectionHost);
		return logInspectionHost;
	}
	
	public void setCapabilities(Integer bitmap, AgentVersion agentVersion, final String platform, final Map<ModuleCode, Boolean> moduleMap, final Map<Host.CapabilityMap.IAgentCapability, Boolean> capabilityMap, boolean isDSVABasedType, TNSession session) {
		// Agents at or above the capability-mask version with a bitmap report LI support through
		// its LI bit; for example, a bitmap with that bit clear stores false in both maps.
		if (bitmap != null && agentVersion.compareTo(AgentVersionInfo.agentVersionSupportingCapabilityMask) >= 0) {
			boolean canLI = ( bitmap & AgentCapability.LI.getCapabilityValue() ) != 0;
			moduleMap.put(LogInspectionPluginConstants.LI, canLI);
			capabilityMap.put(AgentCapability.LI, canLI);
		} else if (agentVersion.compareTo(LogInspectionPluginConstants.agentVersionSupportingLogInspection) >= 0) {
			moduleMap.put(LogInspectionPluginConstants.LI, Boolean.TRUE);
			capabilityMap.put(AgentCapability.LI, Boolean.TRUE);
		}
	}
	
	/**
	 * Empty: nothing in this plugin reacts to the agent's reported version.
	 */
	@Override
	public void setAgentReportedVersion(Host host, String agentVersion) {}
	
	/**
	 * Empty: neither delete method removes any Log Inspection rows.
	 */
	@Override
	public void deleteWithoutConstraints(Host host, TNSession session) throws SQLException {}
	
	@Override
	public void deleteWithoutConstraints(List<Integer> hostIds, TNSession session) throws SQLException {}
	
}
