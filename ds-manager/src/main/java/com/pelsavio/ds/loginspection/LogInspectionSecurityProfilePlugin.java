/*
 * Connects Log Inspection to security profiles by building the profile's summary tooltip and
 * light, writing audit text, reading the state from request parameters, and loading and saving the
 * Log Inspection extension. The extension is kept in the profile's "loginspectionsecurityprofiles"
 * property. getExtension, saveExtension and createNewLogInspectionSecurityProfile all read or fill
 * that property, so an extension created on first access is the same object that is later saved.
 * The state value -1 means inherited, 0 is shown as on and 2 as off. An inherited state is
 * resolved by walking the profile chain and falling back to the global Log Inspection setting.
 */
package com.pelsavio.ds.loginspection;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.FeatureReportingObject;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfileExtension;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ConfigurationInformationProvider;
import com.dranotix.manager.core.util.ISecurityProfileChainData;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObject;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverridePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionSecurityProfile;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRule;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.settings.LogInspectionSettingEditable;
import com.pelsavio.ds.loginspection.resources.LogInspectionAuditResources;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Log Inspection specific logic for Security Profiles, including the
 * Log Inspection Security Profile extension.
 */
public class LogInspectionSecurityProfilePlugin extends SecurityProfile.SecurityProfilePlugin {
	protected static final Log log = LogFactory.getLog(LogInspectionSecurityProfilePlugin.class);
	
	@Override
	public void populateSummaryFields(SecurityProfile securityProfile, ConfigurationInformationProvider cip,
			boolean showInheritance, ISecurityProfileChainData securityProfileChainData, TNSession session)
			throws SQLException {
		populateSummaryLI(securityProfile, cip, showInheritance, securityProfileChainData, session);
	}

	/**
	 * Works out three things for the summary: the tooltip text, whether the light is green, and
	 * whether this profile overrides its parent. The rule count only appears when a
	 * ConfigurationInformationProvider is passed.
	 */
	public void populateSummaryLI(SecurityProfile securityProfile, ConfigurationInformationProvider cip,
			boolean showInheritance, ISecurityProfileChainData securityProfileChainData, TNSession session)
			throws SQLException {
		Locale locale = session.getLocale();
		// When the pre-check fails, no Log Inspection summary is set at all. The conditions it
		// tests are defined by SecurityProfile.
		if (!securityProfile.passPreCheck(LogInspectionPluginConstants.LI, LogInspectionPluginConstants.FEATURE_ICON_LI, session)) {
			return;
		}
		// The extension for this namespace is cast to LogInspectionSecurityProfile. getExtension
		// below always returns that type.
		LogInspectionSecurityProfile logInspectionSecurityProfile = (LogInspectionSecurityProfile) securityProfile.getExtension(LogInspectionPluginConstants.NAMESPACE);
		boolean on = false;
		// overrides is cleared only for the inherited state -1. An explicit state, including an
		// unrecognised value, therefore counts as an override of the parent.
		boolean overrides = true;
		Integer securityProfileID = securityProfile.getSecurityProfileID();
		String tooltip = "";
		// Mapping of states: -1 inherits, 0 is on, 2 is off, and any other value is labelled
		// unknown with on left false.
		switch (logInspectionSecurityProfile.getLogInspectionState()) {
			case -1:
				// A profile with no parent and state -1 is labelled default. A child profile with
				// -1 is labelled inherited.
				if(securityProfile.getParentSecurityProfileID() == null) {
					tooltip = PlatformResources.DEFAULT.getString(locale);
				} else {
					tooltip = PlatformResources.INHERITED.getString(locale);
				}
				overrides = false;
				// The resolved state sets on, but the label changes to on/off only when
				// showInheritance is true. If the resolved value is neither 0 nor 2, the
				// default/inherited label stays and on stays false.
				switch (getInhertitedLogInspectionState(securityProfile, securityProfileChainData, session)) {
					case 0:
						on = true;
						if (showInheritance) tooltip = PlatformResources.ON.getString(locale);
						break;
					case 2:
						if (showInheritance) tooltip = PlatformResources.OFF.getString(locale);
						break;
				}
				break;
			case 0:
				on = true;
				tooltip = PlatformResources.ON.getString(locale);
				break;
			case 2:
				tooltip = PlatformResources.OFF.getString(locale);
				break;
			default:
				tooltip = PlatformResources.UNKNOWN.getString(locale);
				break;
		}
		
		int rules = 0;
		// Without cip, rules stays 0. The light is then grey even when the state is on, and the
		// tooltip has no rule count.
		if (cip != null) {
			List<Integer> chain = securityProfileChainData.getProfileInheritanceChain(securityProfileID);
			// Rule IDs from every profile in the returned chain are merged into a set, so a rule
			// assigned at several levels counts once. For example, {1,2} on one profile and {2,3}
			// on another give rules = 3.
			Set<Integer> ruleSetUnique = new HashSet<Integer>();
			for(Integer id: chain)
			{
				Set<Integer> ruleSet = cip.ruleSet(id, LogInspectionPluginConstants.LI);
				ruleSetUnique.addAll(ruleSet);
			}
			rules = ruleSetUnique.size();
			tooltip += ", " + PlatformResources.RULES.format(locale, rules);
		}
		// The light is green only when the state is on and at least one rule is assigned. On with
		// 0 rules, or off with 5 rules, both give grey.
		securityProfile.setSummary(LogInspectionPluginConstants.LI, tooltip, 
				on && rules > 0 ? FeatureReportingObject.Light.GREEN : FeatureReportingObject.Light.GREY,
				overrides, session);		
	}
	
	/**
	 * Skips the first entry of the chain-order list and returns the first later state that is not
	 * -1. For example, a list with states [-1, -1, 2] returns 2. If the profile has no parent, or
	 * every later entry is -1, the global logInspectionState setting is returned instead.
	 */
	private int getInhertitedLogInspectionState(SecurityProfile securityProfile, ISecurityProfileChainData securityProfileChainData, TNSession session) {
		if (securityProfile.getParentSecurityProfileID() != null) {
			List<SecurityProfile> list = securityProfileChainData.getProfilesInChainOrder(securityProfile.getSecurityProfileID());
			boolean first = true;
			for (SecurityProfile profile : list) {
				if (first) {
					first = false;
				} else {
					LogInspectionSecurityProfile logInspectionSecurityProfile = (LogInspectionSecurityProfile) profile.getExtension(LogInspectionPluginConstants.NAMESPACE);
					int logInspectionState = logInspectionSecurityProfile.getLogInspectionState();
					if (logInspectionState != -1) {
						return logInspectionState;
					}
				}
			}
		}
		return Settings.loadGlobalSettingAsInt(LogInspectionSettingEditable.logInspectionState, session);
	}	
	
	@Override
	public void getFullDescriptionHeader(SecurityProfile securityProfile, AuditBuilder audit, boolean hideUnlicensedModulesAuditDesc,
			TNSession session) {
		// The header is written only when the module is visible under the licensing flag. It uses
		// the profile's short Log Inspection summary tooltip.
		if (ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, hideUnlicensedModulesAuditDesc, session.getContext())) {
			audit.append(LogInspectionAuditResources.LOGINSPECTION, securityProfile.getSummaryTooltipShort(LogInspectionPluginConstants.LI));
		}
	}

	@Override
	public void getFullDescriptionBody(SecurityProfile securityProfile, AuditBuilder audit, Date date, Document snapshot, 
			boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception {
		if (ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, hideUnlicensedModulesAuditDesc, session.getContext())) {
			ResourceManager rm = ResourceManager.getInstance(session.getLocale(), LogInspectionPluginConstants.NAMESPACE);
			// The heading is written at depth 0 and each rule name at depth 1. If there are no
			// rules, a single "none" line is written. A blank line closes the section.
			audit.setDepth(0);
			audit.append(rm.getString("all.audit.securityProfile.logInspectionRules"));
			audit.setDepth(1);
			LogInspectionSecurityProfile logInspectionSecurityProfile = (LogInspectionSecurityProfile) securityProfile.getExtension(LogInspectionPluginConstants.NAMESPACE);
			// The rules are taken from the audit snapshot at the given date, not from the current
			// assignments.
			List<LogInspectionRule> rules = logInspectionSecurityProfile.getLogInspectionRulesFromAudit(snapshot, date, session);	
			for(LogInspectionRule rule : rules) {
				audit.append(rule.getFullName());
			}
			if ( rules.isEmpty()) {
				audit.append(PlatformResources.NONE.getString(session.getLocale()));
			}
	        audit.append("");
		}
	}
	
	@Override
	public void getFullDescriptionForOverrides(SecurityProfile host, AuditBuilder audit,
			Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception {
		if (ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, hideUnlicensedModulesAuditDesc, session.getContext())) {
			ResourceManager rm = ResourceManager.getInstance(session.getLocale(), LogInspectionPluginConstants.NAMESPACE);
	        // Override details are written entirely by LogInspectionRuleOverridePeer from the
	        // snapshot.
	        LogInspectionRuleOverridePeer.getFullDescription(audit, rm, date, snapshot, session);
		}
	}	

	@Override
	public void getChangedDescriptionHeader(SecurityProfile securityProfile, SecurityProfile lastObject,
			AuditBuilder audit, boolean hideUnlicensedModulesAuditDesc, TNSession session) {
		if (ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, hideUnlicensedModulesAuditDesc, session.getContext())) {
			// appendIfChanged compares the earlier profile's short tooltip with the current one.
			audit.appendIfChanged(LogInspectionAuditResources.LOGINSPECTION, lastObject.getSummaryTooltipShort(LogInspectionPluginConstants.LI), 
					securityProfile.getSummaryTooltipShort(LogInspectionPluginConstants.LI));
		}		
	}

	@Override
	public void getChangedDescriptionBody(SecurityProfile securityProfile, AuditBuilder audit, Date date,
			Document snapshot, SecurityProfile lastObject, Date lastDate, Document lastSnapshot, 
			boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception {
		if (ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, hideUnlicensedModulesAuditDesc, session.getContext())) {
			// Both snapshots are decoded into assignment rows and keyed by rule ID. Duplicate rows
			// for one rule collapse into a single map entry.
			@SuppressWarnings("unchecked")
			List<SecurityProfileLogInspectionRule> wasSecurityProfileLogInspectionRules =
					SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfileLogInspectionRule.class, lastSnapshot);		
			@SuppressWarnings("unchecked")
			List<SecurityProfileLogInspectionRule> isSecurityProfileLogInspectionRules =
					SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfileLogInspectionRule.class, snapshot);
	
			HashMap<Integer, SecurityProfileLogInspectionRule> wasLogInspectionRuleIDs = new HashMap<Integer, SecurityProfileLogInspectionRule>();
			HashMap<Integer, SecurityProfileLogInspectionRule> isLogInspectionRuleIDs = new HashMap<Integer, SecurityProfileLogInspectionRule>();
			for (SecurityProfileLogInspectionRule s : wasSecurityProfileLogInspectionRules) {
				wasLogInspectionRuleIDs.put(s.getLogInspectionRuleID(), s);
			}
			for (SecurityProfileLogInspectionRule s : isSecurityProfileLogInspectionRules) {
				isLogInspectionRuleIDs.put(s.getLogInspectionRuleID(), s);
			}
			ResourceManager rm = ResourceManager.getInstance(session.getLocale(), LogInspectionPluginConstants.NAMESPACE);
			
			// IDs present now but not before are reported as assigned, and IDs present before but
			// not now are reported as unassigned. For example, was {4,7} and is {7,9} gives 9
			// assigned and 4 unassigned. Rule 7 is not mentioned.
			for (Integer id : isLogInspectionRuleIDs.keySet()) {
				if (!wasLogInspectionRuleIDs.containsKey(id)) {
	                // The rule is looked up from history at the newer date. If the lookup returns
	                // null, no line is written for that ID.
	                LogInspectionRule rule = SystemEventPeer.getPersistentObjectFromHistory(LogInspectionRule.class, id, date, session);
	                if (rule != null) {
	                    audit.append(rm.format("all.audit.securityProfile.logInspectionRuleAssigned", rule.getFullName()));
	                }
				}
			}
			for (Integer id : wasLogInspectionRuleIDs.keySet()) {
				if (!isLogInspectionRuleIDs.containsKey(id)) {
	                // The unassigned branch also resolves the rule at the newer date, not at
	                // lastDate.
	                LogInspectionRule rule = SystemEventPeer.getPersistentObjectFromHistory(LogInspectionRule.class, id, date, session);
	                if (rule != null) {
	                    audit.append(rm.format("all.audit.securityProfile.logInspectionRuleUnassigned", rule.getFullName()));
	                }
				}
			}
		}
	}

	@Override
	public void getChangedDescriptionOverrides(SecurityProfile host, AuditBuilder audit,
			Date date, Document snapshot, SecurityProfile lastObject, Date lastDate,
			Document lastSnapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception {
		if (ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, hideUnlicensedModulesAuditDesc, session.getContext())) {
			ResourceManager rm = ResourceManager.getInstance(session.getLocale(), LogInspectionPluginConstants.NAMESPACE);
			LogInspectionRuleOverridePeer.getChangedDescription(audit, rm, date, snapshot, lastDate, lastSnapshot, session);
		}
	}	

	@Override
	public void getRelatedForAudit(SecurityProfile securityProfile,
			List<PersistentObject<ITNSession>> addTo, TNSession session) throws SQLException {
		// Collects every rule-assignment row and every override row stored under this profile's
		// ID, so they are recorded with the profile's audit.
		addTo.addAll(
				SecurityProfileLogInspectionRulePeer.doSelect(new Criteria().where(
	                "SecurityProfileID", securityProfile.getSecurityProfileID()), session));
        addTo.addAll(
                LogInspectionRuleOverridePeer.doSelect(new Criteria().where(
                        "SecurityProfileID", securityProfile.getSecurityProfileID()), session));
	}
	
	@Override
	public void readParameters(SecurityProfile securityProfile, IParameters parameters) {
        LogInspectionSecurityProfile logInspectionSecurityProfile = (LogInspectionSecurityProfile) securityProfile.getExtension(LogInspectionPluginConstants.NAMESPACE);
        // The explicit state is stored first. It is then replaced by -1 when
        // useInheritedLogInspectionState is true, so that flag wins over any value sent in
        // logInspectionState.
        logInspectionSecurityProfile.setLogInspectionState(parameters.getParameterAsInt("logInspectionState"));
    	boolean useInheritedLogInspectionState = parameters.getParameterAsBoolean("useInheritedLogInspectionState");
    	if( useInheritedLogInspectionState) {
    		// -1 means the state is inherited
    		logInspectionSecurityProfile.setLogInspectionState(-1);
    	}
	}

	@Override
	public void runCustomActions(List<String> actions, Host host, TNSession session) {
	}

	@Override
	public void addJoinForExtension(Criteria criteria) {
		// Adds the Log Inspection extension table to the profile query.
		criteria.join(LogInspectionSecurityProfile.class);
	}

	@Override
	public SecurityProfileExtension getExtension(SecurityProfile securityProfile) {
		LogInspectionSecurityProfile logInspectionSecurityProfile;
		// An existing extension is reused and its back-reference is reset to this profile.
		// Otherwise a new one is created and stored in the properties, so later calls return that
		// same object.
		if (securityProfile.containsProperty("loginspectionsecurityprofiles")) {
			logInspectionSecurityProfile = (LogInspectionSecurityProfile) securityProfile.getProperty("loginspectionsecurityprofiles");
			logInspectionSecurityProfile.setSecurityProfile(securityProfile);
		} else {
			logInspectionSecurityProfile = createNewLogInspectionSecurityProfile(securityProfile);
		}
		return logInspectionSecurityProfile;
	}

	@Override
	public void saveExtension(SecurityProfile securityProfile, boolean createExtension, ITNSession session) throws SQLException {
		// If a non-null extension exists, it is saved, and marked new first when createExtension
		// is set. If it is absent or null, a new extension is created and saved only when
		// createExtension is true; otherwise nothing is written.
		if (securityProfile.containsProperty("loginspectionsecurityprofiles")) {
			LogInspectionSecurityProfile logInspectionSecurityProfile = (LogInspectionSecurityProfile) securityProfile.getProperty("loginspectionsecurityprofiles");
			if(logInspectionSecurityProfile != null){
				if (createExtension) {
					logInspectionSecurityProfile.setNew(true);
				}
				// Copies the profile's current ID onto the extension before saving, so the saved
				// row is keyed by that ID.
				if (!securityProfile.getSecurityProfileID().equals(logInspectionSecurityProfile.getSecurityProfileID())){
					logInspectionSecurityProfile.setSecurityProfileID(securityProfile.getSecurityProfileID());
				}
				logInspectionSecurityProfile.saveExtensionOnly(session);
			} else {
				if (createExtension) {
					logInspectionSecurityProfile = createNewLogInspectionSecurityProfile(securityProfile);
					logInspectionSecurityProfile.saveExtensionOnly(session);
				}					
			}
		} else {
			if (createExtension) {
				LogInspectionSecurityProfile logInspectionSecurityProfile = createNewLogInspectionSecurityProfile(securityProfile);
				logInspectionSecurityProfile.saveExtensionOnly(session);
			}								
		}
	}
	
	/**
	 * Sets the ID and the back-reference, then registers the extension under the same property
	 * name that getExtension and saveExtension read.
	 */
	private LogInspectionSecurityProfile createNewLogInspectionSecurityProfile(SecurityProfile securityProfile) {
		LogInspectionSecurityProfile logInspectionSecurityProfile = new LogInspectionSecurityProfile();
		logInspectionSecurityProfile.setSecurityProfileID(securityProfile.getSecurityProfileID());
		logInspectionSecurityProfile.setSecurityProfile(securityProfile);
		securityProfile.getProperties().put("loginspectionsecurityprofiles", logInspectionSecurityProfile);
		return logInspectionSecurityProfile;
	}

	@Override
	public void populateBasePolicyForUpgrade(SecurityProfile securityProfile,
			XMLWriter xmlWriter, TNSession session) throws SQLException {
		// The current global state is copied into the profile's extension before the global
		// setting is reset to its default. Reversing the order would give the profile the default
		// instead of the value that was in effect.
		LogInspectionSecurityProfile logInspectionSecurityProfile = (LogInspectionSecurityProfile) securityProfile.getExtension(LogInspectionPluginConstants.NAMESPACE);
		logInspectionSecurityProfile.setLogInspectionState(Settings.loadGlobalSettingAsInt(LogInspectionSettingEditable.logInspectionState, session));
		// reset the global setting to its default value
		Settings.saveGlobalSetting(LogInspectionSettingEditable.logInspectionState, LogInspectionSettingEditable.logInspectionState.getDefaultString(), xmlWriter, session);
	}
}
