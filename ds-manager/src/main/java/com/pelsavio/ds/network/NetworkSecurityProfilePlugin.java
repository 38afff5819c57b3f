/*
 * Computes and records the network part of a security profile: firewall (network control) and deep
 * packet inspection (vulnerability shield) summaries, audit text, related audit rows, stored
 * extension data and SSL host setup for the manager port. populateSummaryFields reads the
 * driver-mode setting once and passes it to the firewall and DPI summary builders. Each builder
 * resolves its feature's state through the profile inheritance chain, falling back to a global
 * setting, counts distinct rules across that chain, and stores a tooltip and a light. The audit
 * callbacks rebuild assignments from XML snapshots and compare them by ID. Extension data lives on
 * the profile under the "networksecurityprofiles" property, which getExtension, saveExtension and
 * createNewNetworkSecurityProfile all read or write, and the only field is a static logger.
 */
package com.pelsavio.ds.network;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.PortUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.FeatureReportingObject;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.InterfaceType;
import com.dranotix.manager.core.db.InterfaceTypePeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfileExtension;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Setting;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.general.CredentialManager;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ConfigurationInformationProvider;
import com.dranotix.manager.core.util.ISecurityProfileChainData;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.network.core.protocol.objects.NetworkDatabaseObjectFactory;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypeOverridePeer;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PacketFilterOverridePeer;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2OverridePeer;
import com.pelsavio.ds.network.db.SSLCredential;
import com.pelsavio.ds.network.db.SSLHostConfiguration;
import com.pelsavio.ds.network.db.SSLHostConfigurationPeer;
import com.pelsavio.ds.network.db.SecurityProfileConnectionType;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypeInterfaceType;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypeInterfaceTypePeer;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypePeer;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilter;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterInterfaceType;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterInterfaceTypePeer;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterPeer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2InterfaceType;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2InterfaceTypePeer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2Peer;
import com.pelsavio.ds.network.db.SecurityProfileStatefulFilter;
import com.pelsavio.ds.network.db.SecurityProfileStatefulFilterPeer;
import com.pelsavio.ds.network.db.StatefulFilter;
import com.pelsavio.ds.network.db.settings.DeepPacketInspectionSettingEditable;
import com.pelsavio.ds.network.db.settings.FirewallSettingEditable;
import com.pelsavio.ds.network.db.settings.NetworkSettingEditable;
import com.pelsavio.ds.network.resources.NetworkAuditResources;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 ** This class is a plugin implementation with callback methods used by SecurityProfile to implement security
 ** profile specific functionality. It extends the plugin base class provided by SecurityProfile. This plugin
 ** handles all concerns related to the Network module both firewall and deep-packet-inspection.
 **
 **/
@SuppressWarnings({"unchecked", "rawtypes"})
public class NetworkSecurityProfilePlugin extends SecurityProfile.SecurityProfilePlugin {
	/**
	 ** interface instance to handle
	 ** writing logging messages.
	 **/
	protected static final Log log = LogFactory.getLog(NetworkSecurityProfilePlugin.class);
	/**
	 ** This method will populate the summary fields for the SecurityProfile. It must handle
	 ** the special case where several inherited objects need to be viewed as one collection for rules
	 ** and then it must populate an object representing the state for every feature. The ConfigurationInformationProvider
	 ** should provide this information.
	 **
	 ** @param securityProfile
	 ** @param cip data describing the configured values on all hosts and security profiles
	 ** @param showInheritance depending on the context values will or will not be shown for inherited roles.
	 ** @param securityProfileChainData data describing all securityprofile types and the relationship among them
	 ** @throws SQLException
	 **/
	@Override
	public void populateSummaryFields(SecurityProfile securityProfile, ConfigurationInformationProvider cip, boolean showInheritance, ISecurityProfileChainData securityProfileChainData, TNSession session) throws SQLException {
		// Both flags default to false, and the summaries use these defaults if loading the
		// driver-mode setting fails.
		boolean isNetworkDriverModeTap = false;
		boolean isNetworkDriverModeInherited = false;
		try {
			// The setting is resolved for this profile ID, so it may come from this profile or
			// from a wider scope; a value of 1 counts as tap mode and any other value as not tap.
			Setting networkDriverModeSetting = Settings.loadSecurityProfileSetting(NetworkSettingEditable.networkDriverMode, securityProfile.getSecurityProfileID(), session);
			isNetworkDriverModeTap = (1 == networkDriverModeSetting.getValueAsInt());

			// Counted as inherited unless the setting's scope is SECURITYPROFILE and its object ID
			// is this profile's own ID; for example, a value resolved from parent profile 7 while
			// this profile is 12 gives true.
			isNetworkDriverModeInherited = !(networkDriverModeSetting.getScope().equals(Setting.Scope.SECURITYPROFILE) && networkDriverModeSetting.getObjectID().equals(securityProfile.getSecurityProfileID()));
		} catch (SQLException e) {
			// The failure is only logged; both summaries below still run with tap and inherited
			// both false.
			log.warn("Error getting network driver mode settings for security profile " + securityProfile.getName() + ", assuming inline/notinherited.", e);
		}
		// Firewall first, then DPI; each builder runs its own precheck and writes its own summary
		// entry, so either can return early without affecting the other.
		populateSummaryFW(securityProfile, cip, isNetworkDriverModeTap, isNetworkDriverModeInherited, showInheritance, securityProfileChainData, session);
		populateSummaryDPI(securityProfile, cip, isNetworkDriverModeTap, isNetworkDriverModeInherited, showInheritance, securityProfileChainData, session);
	}

	// Builds the firewall summary: resolves the network control state (-1 inherits, 0 on, 2 off),
	// picks the tooltip text, applies the tap wording, and appends the distinct rule count. It
	// stores the result with a GREEN light only when the state resolves to on and at least one
	// rule exists, otherwise GREY.
	private void populateSummaryFW(SecurityProfile securityProfile, ConfigurationInformationProvider cip, boolean isNetworkDriverModeTap, boolean isNetworkDriverModeInherited, boolean showInheritance, ISecurityProfileChainData securityProfileChainData, TNSession session) throws SQLException {
		Locale locale = session.getLocale();
		// When the precheck fails, nothing is stored by this method; whatever passPreCheck records
		// instead is up to SecurityProfile.
		if (!securityProfile.passPreCheck(NetworkPluginConstants.FW, NetworkPluginConstants.FEATURE_ICON_FW, session)) {
			return;
		}
		NetworkSecurityProfile networkSecurityProfile = (NetworkSecurityProfile) securityProfile.getExtension(NetworkPluginConstants.NAMESPACE);
		ResourceManager rm = ResourceManager.getInstance(locale, NetworkPluginConstants.NAMESPACE);

		boolean on = false;
		// Stays true for explicit states (0, 2 and unknown values) and becomes false only when the
		// state is inherited; it is passed to setSummary as the override flag.
		boolean overrides = true;
		Integer securityProfileID = securityProfile.getSecurityProfileID();
		// Tooltip must specify the condition on, off, incomplete, disabled, etc.
		// For rules and overrides, it should include the actual number.
		String tooltip = "";

		// Only an explicit or inherited off (2) clears this flag; it gates the tap wording, so
		// unknown values still get the tap text.
		boolean isNetworkControlOn = true;
		switch (networkSecurityProfile.getNetworkControlState()) {
			// -1 means the value comes from the parent chain or the global setting. The tooltip
			// starts as Default for a root profile and Inherited otherwise, and is replaced by the
			// resolved On or Off text only when showInheritance is set. An inherited value other
			// than 0 or 2 keeps the Default or Inherited text, leaves on false and does not count
			// the feature as off.
			case -1:
				if (securityProfile.getParentSecurityProfileID() == null) {
					tooltip = PlatformResources.DEFAULT.getString(locale);
				} else {
					tooltip = PlatformResources.INHERITED.getString(locale);
				}

				overrides = false;
				// The resolved state still sets on and isNetworkControlOn when showInheritance is
				// false, so the light and the tap wording follow the effective state while the
				// text stays Default or Inherited.
				switch (getInhertitedNetworkControlState(securityProfile, securityProfileChainData, session)) {
					case 0: // on
						if (showInheritance) {
							tooltip = PlatformResources.ON.getString(locale);
						}
						on = true;
						break;
					case 2: // off
						if (showInheritance) {
							tooltip = PlatformResources.OFF.getString(locale);
						}
						isNetworkControlOn = false;
						break;
				}
				break;
			case 0: // on
				tooltip = PlatformResources.ON.getString(locale);
				on = true;
				break;
			case 2: // off
				tooltip = PlatformResources.OFF.getString(locale);
				isNetworkControlOn = false;
				break;
			// Values outside -1, 0 and 2 show Unknown, keep on false and keep isNetworkControlOn
			// true.
			default:
				tooltip = PlatformResources.UNKNOWN.getString(locale);
		}

		// Showing "firewall: tap".
		if (isNetworkDriverModeTap && isNetworkControlOn) {
			// The tap wording replaces whatever text was chosen above. If the driver mode is
			// inherited, it is shown only with showInheritance, matching how inherited states are
			// shown; if this profile sets the mode itself, it is always shown.
			if (isNetworkDriverModeInherited) {
				if (showInheritance) {
					tooltip = rm.getString("all.hosts.fwTap");
				}
			} else {
				tooltip = rm.getString("all.hosts.fwTap");
			}
		}

		// Stays 0 when cip is null; in that case no rule count is appended and the light is GREY.
		int rules = 0;
		if (cip != null) {

			// The chain lists the profile IDs whose rules apply here, and a rule assigned on
			// several levels is counted once. Example: chain IDs 12, 7, 1 with rule sets {10, 11},
			// {11, 12} and {} give {10, 11, 12}, so rules is 3.
			List<Integer> chain = securityProfileChainData.getProfileInheritanceChain(securityProfileID);
			// Determine unique rule
			Set<Integer> ruleSetUnique = new HashSet<>();
			for (Integer id : chain) {
				Set<Integer> ruleSet = cip.ruleSet(id, NetworkPluginConstants.FW);
				ruleSetUnique.addAll(ruleSet);
			}
			rules = ruleSetUnique.size();
			tooltip += ", " + PlatformResources.RULES.format(locale, rules);
		}

		// Example: state 0 with 3 rules gives GREEN; state 0 with no rules, state 2, or an unknown
		// value gives GREY.
		securityProfile.setSummary(NetworkPluginConstants.FW, tooltip, (on && rules > 0) ? FeatureReportingObject.Light.GREEN : FeatureReportingObject.Light.GREY, overrides, session);
	}

	/**
	 ** This function returns the inherited network control state
	 **/
	private int getInhertitedNetworkControlState(SecurityProfile securityProfile, ISecurityProfileChainData securityProfileChainData, TNSession session) {
		//if host doesn't have parent id , get it from settings global
		if (securityProfile.getParentSecurityProfileID() != null) {
			// Returns the first state other than -1 among the profiles after the first entry of
			// the chain-order list. If every ancestor also inherits, or there is no parent, the
			// global firewall setting is used. Example: states -1 (this), -1 (parent), 2
			// (grandparent) resolve to 2.
			List<SecurityProfile> list = securityProfileChainData.getProfilesInChainOrder(securityProfile.getSecurityProfileID());
			boolean first = true;
			for (SecurityProfile profile : list) {
				// Skip the first record since it has no inherited value to display
				if (first) {
					first = false;
				} else {
					NetworkSecurityProfile networkSecurityProfile = (NetworkSecurityProfile) profile.getExtension(NetworkPluginConstants.NAMESPACE);
					int networkControlState = networkSecurityProfile.getNetworkControlState();
					if (networkControlState != -1) {
						return networkControlState;
					}
				}
			}
		}

		// Reached for root profiles and for chains in which every ancestor holds -1.
		return Settings.loadGlobalSettingAsInt(FirewallSettingEditable.networkControlState, session);
	}

	// Builds the DPI summary the same way as the firewall one, except that the vulnerability
	// shield state has a passive value (1). Passive counts as on, whether it is set explicitly or
	// inherited.
	private void populateSummaryDPI(SecurityProfile securityProfile, ConfigurationInformationProvider cip, boolean isNetworkDriverModeTap, boolean isNetworkDriverModeInherited, boolean showInheritance, ISecurityProfileChainData securityProfileChainData, TNSession session) throws SQLException {
		Locale locale = session.getLocale();
		if (!securityProfile.passPreCheck(NetworkPluginConstants.DPI, NetworkPluginConstants.FEATURE_ICON_DPI, session)) {
			return;
		}
		NetworkSecurityProfile networkSecurityProfile = (NetworkSecurityProfile) securityProfile.getExtension(NetworkPluginConstants.NAMESPACE);
		ResourceManager rm = ResourceManager.getInstance(locale, NetworkPluginConstants.NAMESPACE);

		boolean on = false;
		boolean overrides = true;
		Integer securityProfileID = securityProfile.getSecurityProfileID();
		// Tooltip must specify the condition on, off, incomplete, disabled, etc.
		// For rules and overrides, it should include the actual number.
		String tooltip = "";

		boolean isDPIOn = true;
		switch (networkSecurityProfile.getVulnerabilityShieldState()) {
			// Same inheritance handling as for network control: overrides becomes false, and the
			// text starts as Default or Inherited. That text is replaced by the resolved On,
			// Passive or Off text only when showInheritance is set.
			case -1:
				if (securityProfile.getParentSecurityProfileID() == null) {
					tooltip = PlatformResources.DEFAULT.getString(locale);
				} else {
					tooltip = PlatformResources.INHERITED.getString(locale);
				}

				overrides = false;
				switch (getInhertitedVulnerabilityShieldState(securityProfile, securityProfileChainData, session)) {
					case 0: // on
						if (showInheritance) {
							tooltip = rm.getString("all.securityProfiles.vsOn");
						}
						on = true;
						break;
					case 1: // passive
						if (showInheritance) {
							tooltip = rm.getString("all.securityProfiles.vsPassive");
						}
						on = true;
						break;
					case 2: // off
						if (showInheritance) {
							tooltip = PlatformResources.OFF.getString(locale);
						}
						isDPIOn = false;
						break;
				}
				break;
			case 0: // on
				tooltip = rm.getString("all.securityProfiles.vsOn");
				on = true;
				break;
			case 1: // passive
				tooltip = rm.getString("all.securityProfiles.vsPassive");
				on = true;
				break;
			case 2: // off
				tooltip = PlatformResources.OFF.getString(locale);
				isDPIOn = false;
				break;
			// Unknown values show Unknown, keep on false and leave isDPIOn true, so the tap
			// wording may still replace the text.
			default:
				tooltip = PlatformResources.UNKNOWN.getString(locale);
		}

		// Showing "vulnerability shield: tap".
		if (isNetworkDriverModeTap && isDPIOn) {
			// Unlike the firewall case, inherited tap wording keeps the Default or Inherited
			// prefix and puts the tap text in parentheses, for example "Inherited (tap text)". A
			// tap mode set on this profile shows the tap text alone. Inherited tap without
			// showInheritance leaves the text unchanged.
			if (isNetworkDriverModeInherited) {
				if (showInheritance) {
					if (securityProfile.getParentSecurityProfileID() == null) {
						tooltip = PlatformResources.DEFAULT.getString(locale) + " (" + rm.getString("all.hosts.vsTap") + ")";
					} else {
						tooltip = PlatformResources.INHERITED.getString(locale) + " (" + rm.getString("all.hosts.vsTap") + ")";
					}
				}
			} else {
				tooltip = rm.getString("all.hosts.vsTap");
			}
		}

		// Counts distinct DPI rules over the whole inheritance chain, the same way as for the
		// firewall; with cip null the count is 0 and the light is GREY.
		int rules = 0;
		if (cip != null) {
			List<Integer> chain = securityProfileChainData.getProfileInheritanceChain(securityProfileID);
			// Determine unique rule
			Set<Integer> ruleSetUnique = new HashSet<>();
			for (Integer id : chain) {
				Set<Integer> ruleSet = cip.ruleSet(id, NetworkPluginConstants.DPI);
				ruleSetUnique.addAll(ruleSet);
			}
			rules = ruleSetUnique.size();
			tooltip += ", " + PlatformResources.RULES.format(locale, rules);
		}

		// Passive counts as on, so state 1 with at least one rule gives GREEN.
		securityProfile.setSummary(NetworkPluginConstants.DPI, tooltip, (on && rules > 0) ? FeatureReportingObject.Light.GREEN : FeatureReportingObject.Light.GREY, overrides, session);
	}

	// Mirrors the network control lookup for the vulnerability shield state. It skips the first
	// entry, returns the first value that is not -1, and otherwise falls back to the global DPI
	// setting.
	private int getInhertitedVulnerabilityShieldState(SecurityProfile securityProfile, ISecurityProfileChainData securityProfileChainData, TNSession session) {
		//if hosts doesn't have parent id , get it from settings global
		if (securityProfile.getParentSecurityProfileID() != null) {
			List<SecurityProfile> list = securityProfileChainData.getProfilesInChainOrder(securityProfile.getSecurityProfileID());
			boolean first = true;
			for (SecurityProfile profile : list) {
				// Skip the first record since it has no inherited value to display
				if (first) {
					first = false;
				} else {
					NetworkSecurityProfile networkSecurityProfile = (NetworkSecurityProfile) profile.getExtension(NetworkPluginConstants.NAMESPACE);
					int vulnerabilityShieldState = networkSecurityProfile.getVulnerabilityShieldState();
					if (vulnerabilityShieldState != -1) {
						return vulnerabilityShieldState;
					}
				}
			}
		}

		return Settings.loadGlobalSettingAsInt(DeepPacketInspectionSettingEditable.vulnerabilityShieldState, session);
	}

	// Writes the header lines of a full audit description: the interface types line when either
	// feature is visible, then each visible feature's short summary tooltip. Visibility is checked
	// per feature with the hideUnlicensedModulesAuditDesc flag.
	@Override
	public void getFullDescriptionHeader(SecurityProfile securityProfile, AuditBuilder audit, boolean hideUnlicensedModulesAuditDesc, TNSession session) {
		if (ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModulesAuditDesc, session.getContext()) || ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, session.getContext())) {
			audit.append(NetworkAuditResources.INTERFACETYPES, securityProfile.getSummaryInterfaceTypes());
		}

		if (ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModulesAuditDesc, session.getContext())) {
			audit.append(NetworkAuditResources.NETWORKCONTROL, securityProfile.getSummaryTooltipShort(NetworkPluginConstants.FW));
		}

		if (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, session.getContext())) {
			audit.append(NetworkAuditResources.VULNERABILITYSHIELD, securityProfile.getSummaryTooltipShort(NetworkPluginConstants.DPI));
		}
	}

	// Writes the body of a full audit description from one snapshot: a global section first, then
	// one section per interface type found in the snapshot. Nothing is written when neither
	// feature is visible.
	@Override
	public void getFullDescriptionBody(SecurityProfile securityProfile, AuditBuilder audit, Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception {
		if (ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModulesAuditDesc, session.getContext()) || ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, session.getContext())) {
			NetworkSecurityProfile networkSecurityProfile = (NetworkSecurityProfile) securityProfile.getExtension(NetworkPluginConstants.NAMESPACE);
			List<InterfaceType> interfaceTypes;
			interfaceTypes = new ArrayList<>();
			// Interface types are read from the snapshot rather than the live tables, so the audit
			// shows the state recorded with that snapshot.
			interfaceTypes = SystemEventPeer.getPersistentObjectsFromSnapshot(InterfaceType.class, snapshot);
			// Sorted by name, ignoring case, so the per-interface sections come out in
			// alphabetical order.
			Collections.sort(interfaceTypes, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));

			ResourceManager rm = ResourceManager.getInstance(session.getLocale(), NetworkPluginConstants.NAMESPACE);
			audit.append(rm.getString("all.audit.securityProfile.global"));

			// The call with a null interface type fills the global section announced just above;
			// the loop then repeats the call for each interface type.
			networkSecurityProfile.auditInterfaceType(audit, rm, snapshot, date, null, session);

			for (InterfaceType it : interfaceTypes) {
				networkSecurityProfile.auditInterfaceType(audit, rm, snapshot, date, it, session);
			}
		}
	}

	@Override
	/**
	 ** Compares the current snapshot with the previous one. Interface types, filter and connection type
	 ** assignments are matched by ID, and additions, removals, renames and reassignments are reported.
	 **/
	public void getChangedDescriptionBody(SecurityProfile securityProfile, AuditBuilder audit, Date date, Document snapshot, SecurityProfile lastObject, Date lastDate, Document lastSnapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception {
		// Each list below is rebuilt from one of the two snapshots and indexed by ID. Added and
		// changed entries are found by walking the current map, and removed entries by walking the
		// previous one. Output order follows HashMap key order, not names, and everything is
		// skipped when neither feature is visible.
		if (ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModulesAuditDesc, session.getContext()) || ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, session.getContext())) {
			List<InterfaceType> isInterfaceTypes;
			List<InterfaceType> wasInterfaceTypes;
			isInterfaceTypes = new ArrayList<>();
			wasInterfaceTypes = new ArrayList<>();

			NetworkSecurityProfile networkSecurityProfile = (NetworkSecurityProfile) securityProfile.getExtension(NetworkPluginConstants.NAMESPACE);
			NetworkSecurityProfile lastNetworkSecurityProfile = (NetworkSecurityProfile) lastObject.getExtension(NetworkPluginConstants.NAMESPACE);

			// For the history
			ResourceManager rm = ResourceManager.getInstance(session.getLocale(), NetworkPluginConstants.NAMESPACE);

			// First, let's get the Interface Type list.
			isInterfaceTypes = SystemEventPeer.getPersistentObjectsFromSnapshot(InterfaceType.class, snapshot);
			wasInterfaceTypes = SystemEventPeer.getPersistentObjectsFromSnapshot(InterfaceType.class, lastSnapshot);

			// Convenience maps.
			HashMap<Integer, InterfaceType> wasInterfaceTypeIDs = new HashMap<>();
			HashMap<Integer, InterfaceType> isInterfaceTypeIDs = new HashMap<>();
			// If a snapshot holds two interface types with the same ID, the later one replaces the
			// earlier one in the map.
			for (InterfaceType h : wasInterfaceTypes) {
				wasInterfaceTypeIDs.put(h.getInterfaceTypeID(), h);
			}

			for (InterfaceType h : isInterfaceTypes) {
				isInterfaceTypeIDs.put(h.getInterfaceTypeID(), h);
			}

			// An ID found only in the current snapshot is reported as added. An ID found in both
			// with a different name is reported as a rename, and equal names produce nothing.
			for (Integer id : isInterfaceTypeIDs.keySet()) {
				String wasName;
				String isName;

				if (!wasInterfaceTypeIDs.containsKey(id)) {
					// we can just print this out.
					isName = isInterfaceTypeIDs.get(id).getName();
					audit.append(rm.format("all.audit.securityProfile.interfaceTypeAdded", isName));
				} else {
					wasName = wasInterfaceTypeIDs.get(id).getName();
					isName = isInterfaceTypeIDs.get(id).getName();

					// Report a renamed interface type.
					if (!wasName.equals(isName)) {
						audit.append(rm.format("all.audit.securityProfile.interfaceTypeChanged", wasName, isName));
					}
				}
			}

			// IDs found only in the previous snapshot are reported as removed, using the name they
			// had before.
			for (Integer id : wasInterfaceTypeIDs.keySet()) {
				// These only need to go into the audit if they are gone.
				String wasName;

				if (!isInterfaceTypeIDs.containsKey(id)) {
					wasName = wasInterfaceTypeIDs.get(id).getName();
					audit.append(rm.format("all.audit.securityProfile.interfaceTypeRemoved", wasName));
				}
			}

			// Packet filter assignments and stateful filters are compared only when the firewall
			// feature is visible.
			if (ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModulesAuditDesc, session.getContext())) {
				List<SecurityProfilePacketFilter> wasSecurityProfilePacketFilters;
				List<SecurityProfilePacketFilterInterfaceType> wasSecurityProfilePacketFilterInterfaceTypes;
				List<SecurityProfilePacketFilter> isSecurityProfilePacketFilters;
				List<SecurityProfilePacketFilterInterfaceType> isSecurityProfilePacketFilterInterfaceTypes;

				// Used only for reassigned packet filters.
				String wasInterfaceTypeName;
				String isInterfaceTypeName;

				wasSecurityProfilePacketFilters = SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfilePacketFilter.class, lastSnapshot);
				wasSecurityProfilePacketFilterInterfaceTypes = SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfilePacketFilterInterfaceType.class, lastSnapshot);
				isSecurityProfilePacketFilters = SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfilePacketFilter.class, snapshot);
				isSecurityProfilePacketFilterInterfaceTypes = SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfilePacketFilterInterfaceType.class, snapshot);

				// Assignments are matched by packet filter ID, so moving the same filter to other
				// interface types shows up as a reassignment rather than a removal plus an
				// addition.
				HashMap<Integer, SecurityProfilePacketFilter> wasPacketFilterIDs = new HashMap<>();
				HashMap<Integer, SecurityProfilePacketFilter> isPacketFilterIDs = new HashMap<>();

				for (SecurityProfilePacketFilter s : wasSecurityProfilePacketFilters) {
					wasPacketFilterIDs.put(s.getPacketFilterID(), s);
				}

				for (SecurityProfilePacketFilter s : isSecurityProfilePacketFilters) {
					isPacketFilterIDs.put(s.getPacketFilterID(), s);
				}

				for (Integer id : isPacketFilterIDs.keySet()) {
					if (!wasPacketFilterIDs.containsKey(id)) {
						// Then this has been added. Report the printout needed.
						SecurityProfilePacketFilter iss = isPacketFilterIDs.get(id);
						// The on-text for a new assignment is built from the current interface
						// types and link rows.
						String interfaceTypeName = networkSecurityProfile.getOnForPacketFilter(rm, isInterfaceTypes, iss, isSecurityProfilePacketFilterInterfaceTypes);
						// The filter name comes from history at the current snapshot date; if no
						// historic row is found, the addition is not reported.
						PacketFilter filter = SystemEventPeer.getPersistentObjectFromHistory(PacketFilter.class, id, date, session);

						if (filter != null) {
							audit.append(rm.format("all.audit.securityProfile.packetFilterAssigned", filter.getName(), interfaceTypeName));
						}
					} else {
						SecurityProfilePacketFilter wass = wasPacketFilterIDs.get(id);
						SecurityProfilePacketFilter iss = isPacketFilterIDs.get(id);

						// Nothing to compare when both apply to all interface types.
						if ((wass.getAllInterfaceTypes() != iss.getAllInterfaceTypes()) || (!wass.getAllInterfaceTypes() && !iss.getAllInterfaceTypes())) {
							// Reached unless both versions apply to all interface types. Example:
							// true then true skips this step, while true then false, false then
							// true, or false then false compare the descriptive text built from
							// each snapshot.
							wasInterfaceTypeName = networkSecurityProfile.getOnForPacketFilter(rm, wasInterfaceTypes, wass, wasSecurityProfilePacketFilterInterfaceTypes);
							isInterfaceTypeName = networkSecurityProfile.getOnForPacketFilter(rm, isInterfaceTypes, iss, isSecurityProfilePacketFilterInterfaceTypes);

							// Only a change in the resulting text is reported, so link-row changes
							// that produce the same text yield no entry.
							if (!wasInterfaceTypeName.equals(isInterfaceTypeName)) {
								PacketFilter filter = SystemEventPeer.getPersistentObjectFromHistory(PacketFilter.class, id, date, session);
								if (filter != null) {
									audit.append(rm.format("all.audit.securityProfile.packetFilterReassigned", filter.getName(), wasInterfaceTypeName, isInterfaceTypeName));
								}
							}
						}
					}
				}

				// Removed filters are also looked up at the current snapshot date; when that
				// lookup returns null, the removal is not reported.
				for (Integer id : wasPacketFilterIDs.keySet()) {
					if (!isPacketFilterIDs.containsKey(id)) {
						// Then this has been removed. Report the printout needed.
						PacketFilter filter = SystemEventPeer.getPersistentObjectFromHistory(PacketFilter.class, id, date, session);

						if (filter != null) {
							audit.append(rm.format("all.audit.securityProfile.packetFilterUnassigned", filter.getName()));
						}
					}
				}

				// If we are here to check PacketFilters, we need to look at statefulFilters.
				Integer wasStatefulFilterID = lastNetworkSecurityProfile.getStatefulFilterID();
				// The profile-wide stateful filter is compared separately from the per-interface
				// ones below.
				Integer isStatefulFilterID = networkSecurityProfile.getStatefulFilterID();

				String wasStatefulFilterName;
				String isStatefulFilterName;

				List<SecurityProfileStatefulFilter> wasSecurityProfileStatfulFilters = SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfileStatefulFilter.class, lastSnapshot);
				List<SecurityProfileStatefulFilter> isSecurityProfileStatfulFilters = SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfileStatefulFilter.class, snapshot);

				// ObjectUtils.equals treats two nulls as equal, so staying without stateful
				// inspection produces nothing. A null ID, or an ID with no historic row, is shown
				// with the no-stateful-inspection text.
				if (!ObjectUtils.equals(wasStatefulFilterID, isStatefulFilterID)) {
					// Get the names, if any.
					wasStatefulFilterName = rm.getString("all.noStatefulInspection");
					isStatefulFilterName = rm.getString("all.noStatefulInspection");

					// The previous filter is looked up at the previous date and the current one at
					// the current date, so each side shows the name it had at its own time.
					if (wasStatefulFilterID != null) {
						StatefulFilter wasStatefulFilter = SystemEventPeer.getPersistentObjectFromHistory(StatefulFilter.class, wasStatefulFilterID, lastDate, session);
						if (wasStatefulFilter != null) {
							wasStatefulFilterName = wasStatefulFilter.getName();
						}
					}

					if (isStatefulFilterID != null) {
						StatefulFilter isStatefulFilter = SystemEventPeer.getPersistentObjectFromHistory(StatefulFilter.class, isStatefulFilterID, date, session);
						if (isStatefulFilter != null) {
							isStatefulFilterName = isStatefulFilter.getName();
						}
					}

					audit.append(rm.format("all.audit.securityProfile.globalStatefulFilterChanged", wasStatefulFilterName, isStatefulFilterName));
				}

				// Only interface types in the current snapshot are checked; per-interface stateful
				// filters on interface types that were removed are not reported in this loop.
				for (InterfaceType it : isInterfaceTypes) {
					wasStatefulFilterID = null;
					isStatefulFilterID = null;

					// The first row for the interface type wins, and later rows for the same
					// interface type are ignored.
					for (SecurityProfileStatefulFilter spsf : wasSecurityProfileStatfulFilters) {
						if (spsf.getInterfaceTypeID().equals(it.getInterfaceTypeID())) {
							wasStatefulFilterID = spsf.getStatefulFilterID();
							break;
						}
					}

					for (SecurityProfileStatefulFilter spsf : isSecurityProfileStatfulFilters) {
						if (spsf.getInterfaceTypeID().equals(it.getInterfaceTypeID())) {
							isStatefulFilterID = spsf.getStatefulFilterID();
							break;
						}
					}

					// Both sides start with the same Default or Inherited label, chosen from the
					// current profile's parent. An interface type with no per-interface filter
					// before or after therefore gives equal names and no entry.
					wasStatefulFilterName = (securityProfile.getParentSecurityProfileID() == null) ? PlatformResources.DEFAULT.getString(session.getLocale()) : PlatformResources.INHERITED.getString(session.getLocale());
					isStatefulFilterName = (securityProfile.getParentSecurityProfileID() == null) ? PlatformResources.DEFAULT.getString(session.getLocale()) : PlatformResources.INHERITED.getString(session.getLocale());

					if (wasStatefulFilterID != null) {
						StatefulFilter wasStatefulFilter = SystemEventPeer.getPersistentObjectFromHistory(StatefulFilter.class, wasStatefulFilterID, lastDate, session);
						if (wasStatefulFilter != null) {
							wasStatefulFilterName = wasStatefulFilter.getName();
						}
					}

					if (isStatefulFilterID != null) {
						StatefulFilter isStatefulFilter = SystemEventPeer.getPersistentObjectFromHistory(StatefulFilter.class, isStatefulFilterID, date, session);
						if (isStatefulFilter != null) {
							isStatefulFilterName = isStatefulFilter.getName();
						}
					}

					// The comparison is by displayed name, so a change between two filters with
					// the same name is not reported.
					if (!wasStatefulFilterName.equals(isStatefulFilterName)) {
						audit.append(rm.format("all.audit.securityProfile.interfaceTypeStatefulFilterChanged", it.getName(), wasStatefulFilterName, isStatefulFilterName));
					}
				}
			}

			// Connection types and payload filters are compared only when the DPI feature is
			// visible; both follow the same added, reassigned and removed pattern as packet
			// filters.
			if (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, session.getContext())) {
				List<SecurityProfileConnectionType> wasSecurityProfileConnectionTypes;
				List<SecurityProfileConnectionTypeInterfaceType> wasSecurityProfileConnectionTypeInterfaceTypes;
				List<SecurityProfileConnectionType> isSecurityProfileConnectionTypes;
				List<SecurityProfileConnectionTypeInterfaceType> isSecurityProfileConnectionTypeInterfaceTypes;

				// Used only for reassigned connection types.
				String wasInterfaceTypeName;
				String isInterfaceTypeName;

				wasSecurityProfileConnectionTypes = SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfileConnectionType.class, lastSnapshot);
				wasSecurityProfileConnectionTypeInterfaceTypes = SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfileConnectionTypeInterfaceType.class, lastSnapshot);
				isSecurityProfileConnectionTypes = SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfileConnectionType.class, snapshot);
				isSecurityProfileConnectionTypeInterfaceTypes = SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfileConnectionTypeInterfaceType.class, snapshot);

				// Keyed by connection type ID; if a snapshot holds duplicate IDs, the last row is
				// kept.
				HashMap<Integer, SecurityProfileConnectionType> wasConnectionTypeIDs = new HashMap<>();
				HashMap<Integer, SecurityProfileConnectionType> isConnectionTypeIDs = new HashMap<>();

				for (SecurityProfileConnectionType s : wasSecurityProfileConnectionTypes) {
					wasConnectionTypeIDs.put(s.getConnectionTypeID(), s);
				}

				for (SecurityProfileConnectionType s : isSecurityProfileConnectionTypes) {
					isConnectionTypeIDs.put(s.getConnectionTypeID(), s);
				}

				for (Integer id : isConnectionTypeIDs.keySet()) {
					if (!wasConnectionTypeIDs.containsKey(id)) {
						// Then this has been added. Report the printout needed.
						SecurityProfileConnectionType iss = isConnectionTypeIDs.get(id);
						String interfaceTypeName = networkSecurityProfile.getOnForConnectionType(rm, isInterfaceTypes, iss, isSecurityProfileConnectionTypeInterfaceTypes);
						ConnectionType ct = SystemEventPeer.getPersistentObjectFromHistory(ConnectionType.class, id, date, session);
						if (ct != null) {
							audit.append(rm.format("all.audit.securityProfile.connectionTypeAssigned", ct.getName(), interfaceTypeName));
						}
					} else {
						SecurityProfileConnectionType wass = wasConnectionTypeIDs.get(id);
						SecurityProfileConnectionType iss = isConnectionTypeIDs.get(id);

						// Nothing to compare when both apply to all interface types.
						if ((wass.getAllInterfaceTypes() != iss.getAllInterfaceTypes()) || (!wass.getAllInterfaceTypes() && !iss.getAllInterfaceTypes())) {
							// Same rule as for packet filters: only a pair where both versions
							// apply to all interface types skips this comparison.
							wasInterfaceTypeName = networkSecurityProfile.getOnForConnectionType(rm, wasInterfaceTypes, wass, wasSecurityProfileConnectionTypeInterfaceTypes);
							isInterfaceTypeName = networkSecurityProfile.getOnForConnectionType(rm, isInterfaceTypes, iss, isSecurityProfileConnectionTypeInterfaceTypes);

							if (!wasInterfaceTypeName.equals(isInterfaceTypeName)) {
								ConnectionType ct = SystemEventPeer.getPersistentObjectFromHistory(ConnectionType.class, id, date, session);
								if (ct != null) {
									audit.append(rm.format("all.audit.securityProfile.connectionTypeReassigned", ct.getName(), wasInterfaceTypeName, isInterfaceTypeName));
								}
							}
						}
					}
				}

				for (Integer id : wasConnectionTypeIDs.keySet()) {
					if (!isConnectionTypeIDs.containsKey(id)) {
						// Then this has been removed. Report the printout needed.
						ConnectionType ct = SystemEventPeer.getPersistentObjectFromHistory(ConnectionType.class, id, date, session);

						if (ct != null) {
							audit.append(rm.format("all.audit.securityProfile.connectionTypeUnassigned", ct.getName()));
						}
					}
				}

				// Payload filter assignments use the same matching as connection types but are
				// reported with the filter's full name.
				List<SecurityProfilePayloadFilter2> wasSecurityProfilePayloadFilter2s;
				List<SecurityProfilePayloadFilter2InterfaceType> wasSecurityProfilePayloadFilter2InterfaceTypes;
				List<SecurityProfilePayloadFilter2> isSecurityProfilePayloadFilter2s;
				List<SecurityProfilePayloadFilter2InterfaceType> isSecurityProfilePayloadFilter2InterfaceTypes;

				wasSecurityProfilePayloadFilter2s = SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfilePayloadFilter2.class, lastSnapshot);
				wasSecurityProfilePayloadFilter2InterfaceTypes = SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfilePayloadFilter2InterfaceType.class, lastSnapshot);
				isSecurityProfilePayloadFilter2s = SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfilePayloadFilter2.class, snapshot);
				isSecurityProfilePayloadFilter2InterfaceTypes = SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfilePayloadFilter2InterfaceType.class, snapshot);

				HashMap<Integer, SecurityProfilePayloadFilter2> wasPayloadFilter2IDs = new HashMap<>();
				HashMap<Integer, SecurityProfilePayloadFilter2> isPayloadFilter2IDs = new HashMap<>();

				for (SecurityProfilePayloadFilter2 s : wasSecurityProfilePayloadFilter2s) {
					wasPayloadFilter2IDs.put(s.getPayloadFilter2ID(), s);
				}

				for (SecurityProfilePayloadFilter2 s : isSecurityProfilePayloadFilter2s) {
					isPayloadFilter2IDs.put(s.getPayloadFilter2ID(), s);
				}

				for (Integer id : isPayloadFilter2IDs.keySet()) {
					if (!wasPayloadFilter2IDs.containsKey(id)) {
						// Then this has been added. Report the printout needed.
						SecurityProfilePayloadFilter2 iss = isPayloadFilter2IDs.get(id);
						String interfaceTypeName = networkSecurityProfile.getOnForPayloadFilter2(rm, isInterfaceTypes, iss, isSecurityProfilePayloadFilter2InterfaceTypes);
						PayloadFilter2 filter = SystemEventPeer.getPersistentObjectFromHistory(PayloadFilter2.class, id, date, session);

						if (filter != null) {
							audit.append(rm.format("all.audit.securityProfile.payloadFilterAssigned", filter.getFullName(), interfaceTypeName));
						}
					} else {
						SecurityProfilePayloadFilter2 wass = wasPayloadFilter2IDs.get(id);
						SecurityProfilePayloadFilter2 iss = isPayloadFilter2IDs.get(id);

						// Nothing to compare when both apply to all interface types.
						if ((wass.getAllInterfaceTypes() != iss.getAllInterfaceTypes()) || (!wass.getAllInterfaceTypes() && !iss.getAllInterfaceTypes())) {
							// Reached unless both versions apply to all interface types; the
							// reassignment is reported only if the descriptive text differs.
							wasInterfaceTypeName = networkSecurityProfile.getOnForPayloadFilter2(rm, wasInterfaceTypes, wass, wasSecurityProfilePayloadFilter2InterfaceTypes);
							isInterfaceTypeName = networkSecurityProfile.getOnForPayloadFilter2(rm, isInterfaceTypes, iss, isSecurityProfilePayloadFilter2InterfaceTypes);

							if (!wasInterfaceTypeName.equals(isInterfaceTypeName)) {
								PayloadFilter2 filter = SystemEventPeer.getPersistentObjectFromHistory(PayloadFilter2.class, id, date, session);
								if (filter != null) {
									audit.append(rm.format("all.audit.securityProfile.payloadFilterReassigned", filter.getFullName(), wasInterfaceTypeName, isInterfaceTypeName));
								}
							}
						}
					}
				}

				// As with the other removals, the lookup uses the current date, and a null result
				// drops the entry.
				for (Integer id : wasPayloadFilter2IDs.keySet()) {
					if (!isPayloadFilter2IDs.containsKey(id)) {
						// Then this has been removed. Report the printout needed.
						PayloadFilter2 filter = SystemEventPeer.getPersistentObjectFromHistory(PayloadFilter2.class, id, date, session);

						if (filter != null) {
							audit.append(rm.format("all.audit.securityProfile.payloadFilterUnassigned", filter.getFullName()));
						}
					}
				}
			}
		}
	}

	// Delegates override auditing to the override peers: packet filter overrides under the
	// firewall feature, and payload filter and connection type overrides under the DPI feature.
	// Each runs only when its feature is visible.
	@Override
	public void getFullDescriptionForOverrides(SecurityProfile host, AuditBuilder audit, Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception {
		ResourceManager rm = ResourceManager.getInstance(session.getLocale(), NetworkPluginConstants.NAMESPACE);
		if (ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModulesAuditDesc, session.getContext())) {
			PacketFilterOverridePeer.getFullDescription(audit, rm, date, snapshot, session);
		}
		if (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, session.getContext())) {
			PayloadFilter2OverridePeer.getFullDescription(audit, rm, date, snapshot, session);
			ConnectionTypeOverridePeer.getFullDescription(audit, rm, date, snapshot, session);
		}
	}

	// Changed-description counterpart of getFullDescriptionHeader: each value is passed previous
	// first, then current, and appendIfChanged decides whether a line is written.
	@Override
	public void getChangedDescriptionHeader(SecurityProfile securityProfile, SecurityProfile lastObject, AuditBuilder audit, boolean hideUnlicensedModulesAuditDesc, TNSession session) {
		if (ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModulesAuditDesc, session.getContext()) || ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, session.getContext())) {
			audit.appendIfChanged(NetworkAuditResources.INTERFACETYPES, lastObject.getSummaryInterfaceTypes(), securityProfile.getSummaryInterfaceTypes());
		}
		if (ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModulesAuditDesc, session.getContext())) {
			audit.appendIfChanged(NetworkAuditResources.NETWORKCONTROL, lastObject.getSummaryTooltipShort(NetworkPluginConstants.FW), securityProfile.getSummaryTooltipShort(NetworkPluginConstants.FW));
		}
		if (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, session.getContext())) {
			audit.appendIfChanged(NetworkAuditResources.VULNERABILITYSHIELD, lastObject.getSummaryTooltipShort(NetworkPluginConstants.DPI), securityProfile.getSummaryTooltipShort(NetworkPluginConstants.DPI));
		}
	}

	// Changed-description counterpart of getFullDescriptionForOverrides; it passes both snapshots
	// and both dates to the override peers of each visible feature.
	@Override
	public void getChangedDescriptionOverrides(SecurityProfile host, AuditBuilder audit, Date date, Document snapshot, SecurityProfile lastObject, Date lastDate, Document lastSnapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception {
		ResourceManager rm = ResourceManager.getInstance(session.getLocale(), NetworkPluginConstants.NAMESPACE);

		if (ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModulesAuditDesc, session.getContext())) {
			PacketFilterOverridePeer.getChangedDescription(audit, rm, date, snapshot, lastDate, lastSnapshot, session);
		}

		if (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, session.getContext())) {
			PayloadFilter2OverridePeer.getChangedDescription(audit, rm, date, snapshot, lastDate, lastSnapshot, session);
			ConnectionTypeOverridePeer.getChangedDescription(audit, rm, date, snapshot, lastDate, lastSnapshot, session);
		}
	}

	// Collects the rows tied to this profile that the audit snapshot needs: interface types,
	// stateful filters, filter and connection type assignments with their interface-type link
	// rows, and the three override tables.
	@Override
	public void getRelatedForAudit(SecurityProfile securityProfile, List<PersistentObject<ITNSession>> addTo, TNSession session) throws SQLException {
		addTo.addAll(InterfaceTypePeer.doSelect(new Criteria().where("SecurityProfileID", securityProfile.getSecurityProfileID()), session));
		addTo.addAll(SecurityProfileStatefulFilterPeer.doSelect(new Criteria().where("SecurityProfileID", securityProfile.getSecurityProfileID()), session));
		addTo.addAll(SecurityProfilePacketFilterPeer.doSelect(new Criteria().where("SecurityProfileID", securityProfile.getSecurityProfileID()), session));
		// Link rows are selected through an IN subquery on the IDs of the parent assignments that
		// belong to this profile. The same pattern is used for payload filter and connection type
		// links below.
		addTo.addAll(SecurityProfilePacketFilterInterfaceTypePeer.doSelect(new Criteria().where("SecurityProfilePacketFilterID", Where.IN, Select.SelectHelper.create("securityprofilepacketfilters", "SecurityProfilePacketFilterID", new Where("SecurityProfileID", securityProfile.getSecurityProfileID()))), session));
		addTo.addAll(SecurityProfilePayloadFilter2Peer.doSelect(new Criteria().where("SecurityProfileID", securityProfile.getSecurityProfileID()), session));
		addTo.addAll(SecurityProfilePayloadFilter2InterfaceTypePeer.doSelect(new Criteria().where(SecurityProfilePayloadFilter2InterfaceType.SECURITYPROFILEPAYLOADFILTER2ID, Where.IN, Select.SelectHelper.create("securityprofilepayloadfilter2s", SecurityProfilePayloadFilter2.SECURITYPROFILEPAYLOADFILTER2ID, new Where("SecurityProfileID", securityProfile.getSecurityProfileID()))), session));
		addTo.addAll(SecurityProfileConnectionTypePeer.doSelect(new Criteria().where("SecurityProfileID", securityProfile.getSecurityProfileID()), session));
		addTo.addAll(SecurityProfileConnectionTypeInterfaceTypePeer.doSelect(new Criteria().where(SecurityProfileConnectionTypeInterfaceType.SECURITYPROFILECONNECTIONTYPEID, Where.IN, Select.SelectHelper.create("securityprofileconnectiontypes", SecurityProfileConnectionType.SECURITYPROFILECONNECTIONTYPEID, new Where("SecurityProfileID", securityProfile.getSecurityProfileID()))), session));
		addTo.addAll(ConnectionTypeOverridePeer.doSelect(new Criteria().where("SecurityProfileID", securityProfile.getSecurityProfileID()), session));
		addTo.addAll(PacketFilterOverridePeer.doSelect(new Criteria().where("SecurityProfileID", securityProfile.getSecurityProfileID()), session));
		addTo.addAll(PayloadFilter2OverridePeer.doSelect(new Criteria().where("SecurityProfileID", securityProfile.getSecurityProfileID()), session));
	}

	// Copies form parameters onto the network extension. The plain state values are set first and
	// then overwritten with -1 when the matching use-inherited flag is set, so the inherit flag
	// wins over a submitted state.
	@Override
	public void readParameters(SecurityProfile securityProfile, IParameters parameters) {
		NetworkSecurityProfile networkSecurityProfile = (NetworkSecurityProfile) securityProfile.getExtension(NetworkPluginConstants.NAMESPACE);

		// Cleared on every call; nothing in this method sets it back to true.
		securityProfile.setMultipleInterfaceTypes(false);
		networkSecurityProfile.setNetworkControlState(parameters.getParameterAsInt("networkControlState"));
		networkSecurityProfile.setStatefulFilterID(parameters.getParameterAsInteger("statefulFilterID"));
		networkSecurityProfile.setVulnerabilityShieldState(parameters.getParameterAsInt("vulnerabilityShieldState"));
		boolean useInheritedNetworkControlState = parameters.getParameterAsBoolean("useInheritedNetworkControlState");
		if (useInheritedNetworkControlState) {
			// Overwrite with special -1 value to indicate that it should
			// inherit from parent.
			networkSecurityProfile.setNetworkControlState(-1);
		}
		boolean useInheritedVulnerabilityShieldState = parameters.getParameterAsBoolean("useInheritedVulnerabilityShieldState");
		if (useInheritedVulnerabilityShieldState) {
			// Overwrite with special -1 value to indicate that it should
			// inherit from parent.
			networkSecurityProfile.setVulnerabilityShieldState(-1);
		}
	}

	// Handles three action names, each checked independently in the order setup, teardown,
	// reimport, so a list holding several of them runs each in that order. Resources use the
	// session's default locale, so the configuration name written at setup and the name searched
	// for at teardown and reimport come from the same resource string.
	@Override
	public void runCustomActions(List<String> actions, Host host, TNSession session) {
		ResourceManager rm = ResourceManager.getInstance(session.getDefaultLocale(), NetworkPluginConstants.NAMESPACE);
		// Creates an SSL credential and a host configuration for the manager port. This happens
		// only when the host is the one running the manager and no configuration on this host
		// already covers that port.
		if (actions.contains("DSM_SSL_SETUP")) {
			int dsmPort = ManagerGlobals.getManagerPort();

			boolean configurationExists = false;
			// Every configuration on the host is checked, and any one whose port list contains the
			// manager port sets the flag.
			try {
				Criteria crit = new Criteria();
				crit.where("HostID", host.getHostID());
				List<SSLHostConfiguration> sslHostConfigurations = SSLHostConfigurationPeer.doSelect(crit, session);
				for (SSLHostConfiguration sslHostConfiguration : sslHostConfigurations) {
					if (PortUtilities.contains(sslHostConfiguration.getPorts(), dsmPort)) {
						if (log.isDebugEnabled()) {
							log.debug("SSL Host Configuration already exists on dsm port, skipping configuration.");
						}
						configurationExists = true;
					}
				}
			} catch (Exception e) {
				// A failed lookup is treated as if a configuration existed, so setup is skipped
				// and the already-exists warning below is also logged.
				configurationExists = true;
				log.warn("Error attempting to determine if SSLHostConfiguration already exists for host " + host.getName(), e);
			}

			boolean localDSM = false;
			try {
				// A failure here leaves localDSM false, which skips setup and logs the not-local
				// warning.
				localDSM = SSLHostConfigurationPeer.isLocalDSM(host, session);
			} catch (Exception e) {
				log.warn("Error attempting to determine if we can assign SSL credentials to dsm host", e);
			}

			if (localDSM && !configurationExists) {
				// Create an SSL credential and host configuration for the
				// DSM port on the local DSM host
				String credentialBlobString = null;
				try {
					credentialBlobString = CredentialManager.getDSMWebConsoleCredentialBlobString(session);
				} catch (Exception e) {
					log.warn("Error loading DSM credentials for SSL configuration.", e);
				}
				// If the manager's web console credential could not be loaded, nothing is created
				// and only the warning above remains.
				if (credentialBlobString != null) {
					try {
						SSLCredential sslCredential = new SSLCredential();
						sslCredential.setType("PEM");
						// The credential blob is encrypted with the manager private key before it
						// is stored.
						sslCredential.setCredential(Crypt.encrypt(credentialBlobString, ManagerGlobals.getPrivateKey(session)));
						sslCredential.setName(SSLCredential.generateName(sslCredential, rm.getLocale()));
						// The credential is saved before the host configuration is built, because
						// the configuration refers to the ID assigned by this save.
						sslCredential.save(session);

						SSLHostConfiguration config = new SSLHostConfiguration();
						config.setEnabled(true);
						config.setHostID(host.getHostID());
						config.setName(SSLHostConfigurationPeer.getUniqueName(rm.getString("assignSecurityProfile.autoAssignSSLHostConfigurationForDSMName"), host.getHostID(), session));
						config.setDescription(rm.getString("assignSecurityProfile.autoAssignSSLHostConfigurationForDSMDescription"));
						config.setMode(0);
						config.setPortType(1);
						// Only the manager port is listed, written as text.
						config.setPorts(String.valueOf(dsmPort));
						config.setSSLCredentialID(sslCredential.getSSLCredentialID());
						config.setAllInterfaces(true);
						config.setAllIPs(true);
						config.setSpecificIP("");
						// Validation runs before the save, and the creation is audited only after
						// the save succeeds; any exception in this block is logged and not
						// rethrown.
						config.validate(session);
						config.save(session);
						config.auditCreated(session);
					} catch (Exception e) {
						log.warn("Exception caught pushing SSL credential to agent.", e);
					}
				}
			} else {
				// Either warning or both may be logged, depending on which condition blocked the
				// setup.
				if (!localDSM) {
					log.warn("DSM Security Profile was assigned to host " + host.getName() + ". Automatic SSL Configuration was not performed because it is only available when the host being assigned the DSM Security Profile is the same host the DSM service is running on.");
				}
				if (configurationExists) {
					log.warn("SSL Host Configuration already exists for port " + dsmPort + " on host " + host.getName() + ".");
				}
			}
		}
		// Finds the automatically created configuration by host ID, the resource-text name and the
		// manager port written as a string.
		if (actions.contains("DSM_SSL_TEARDOWN")) {
			try {
				Criteria criteria = new Criteria();
				criteria.where("HostID", host.getHostID()).and(new Where("Name", rm.getString("assignSecurityProfile.autoAssignSSLHostConfigurationForDSMName"))).and(new Where("Ports", ManagerGlobals.getManagerPort() + ""));

				List<SSLHostConfiguration> sslHostConfigurations = SSLHostConfigurationPeer.doSelect(criteria, session);
				if (sslHostConfigurations.size() > 0) {
					// Only the first match is removed, and the deletion is audited before the row
					// is deleted.
					SSLHostConfiguration sslHostConfiguration = sslHostConfigurations.remove(0);
					sslHostConfiguration.auditDeleted(session);
					sslHostConfiguration.delete(session);
				}
			} catch (Exception e) {
				log.warn("Error attempting to find and remove auto assigned SSL Configuration for DSM on " + host.getName(), e);
			}
		}
		// Replaces the stored credential of the auto-created configuration with the manager's
		// current web console credential, reusing the existing credential ID.
		if (actions.contains("DSM_SSL_REIMPORT")) {
			SSLCredential sslCredentialToDb = null;
			try {
				Criteria criteria = new Criteria();
				criteria.where("HostID", host.getHostID()).and(new Where("Name", rm.getString("assignSecurityProfile.autoAssignSSLHostConfigurationForDSMName"))).and(new Where("Ports", ManagerGlobals.getManagerPort() + ""));
				List<SSLHostConfiguration> sslHostConfigurations = SSLHostConfigurationPeer.doSelect(criteria, session);
				if (sslHostConfigurations.size() != 0) {
					// More than one match only produces a warning; the first configuration is
					// used.
					if (sslHostConfigurations.size() > 1) {
						log.warn("sslHostConfigurations.size() = " + sslHostConfigurations.size());
					}
					String credentialBlobString = CredentialManager.getDSMWebConsoleCredentialBlobString(session);
					com.pelsavio.ds.network.core.protocol.objects.SSLCredential newCredential = new com.pelsavio.ds.network.core.protocol.objects.SSLCredential();
					newCredential.setCredentialType("PEM");
					newCredential.setCredential(credentialBlobString);
					// The new object takes the credential ID of the first matching configuration,
					// so the bean built from it carries that existing ID; the debug line below
					// describes the save as an update.
					newCredential.setId(sslHostConfigurations.get(0).getSSLCredentialID());
					sslCredentialToDb = NetworkDatabaseObjectFactory.getSSLCredentialDBBean(newCredential, false, session);
					sslCredentialToDb.setName(SSLCredential.generateName(sslCredentialToDb, session.getContext().getLocale()));
					log.debug("Update sslCredential (SSLCredentialID=" + sslCredentialToDb.getSSLCredentialID() + ") to database");
					sslCredentialToDb.save(session);
				} else {
					log.debug("sslHostConfigurations not found");
				}
			} catch (Exception ex) {
				// Failures are logged and also recorded as an internal software error system
				// event; nothing is rethrown.
				StringBuilder sb = new StringBuilder();
				sb.append("Failed to import the certificate of the DSM web console to the database");
				sb.append("The DSM web console is probably blocked by co-located agent's SSL inspection due to this failure");
				sb.append(ex);
				log.error(sb.toString());
				SystemEventPeer.saveEventLogOnException(SystemEvent.Type.INTERNAL_SOFTWARE_ERROR, new Resource(NetworkPluginConstants.NAMESPACE, "all.systemEvents.descriptions.failedToImportSSLCredentialToDatabase"), session);
			}
		}
	}

	// Adds the NetworkSecurityProfile extension to the criteria's joins.
	@Override
	public void addJoinForExtension(Criteria criteria) {
		criteria.join(NetworkSecurityProfile.class);
	}

	/**
	 ** Returns the NetworkSecurityProfile for the given SecurityProfile. This method always returns
	 ** a non-null instance. If a NetworkSecurityProfile does not yet exist for the given SecurityProfile,
	 ** then a new instance is created and added.
	 **/
	@Override
	public SecurityProfileExtension getExtension(SecurityProfile securityProfile) {
		NetworkSecurityProfile networkSecurityProfile;

		if (securityProfile.containsProperty("networksecurityprofiles") && securityProfile.getProperty("networksecurityprofiles") != null) {
			networkSecurityProfile = (NetworkSecurityProfile) securityProfile.getProperty("networksecurityprofiles");
			// The back reference is set on every call, so an extension loaded with the profile
			// points at this profile instance.
			networkSecurityProfile.setSecurityProfile(securityProfile);
		} else {
			// The new instance is stored under the property key, so later calls return the same
			// object.
			networkSecurityProfile = createNewNetworkSecurityProfile(securityProfile);
		}

		return networkSecurityProfile;
	}

	/**
	 ** Save the NetworkSecurityProfile extension. If there is an non-null instance associated with securityProfile always update
	 ** that instance in the database. If there is no associated instance, then if the flag is set create a new instance and
	 ** store that in the database.
	 **
	 ** @param createExtension - flag to indicate that a new instance should be created if there is not associated
	 **        NetworkSecurityProfile instance with the given SecurityProfile.
	 **
	 **/
	@Override
	public void saveExtension(SecurityProfile securityProfile, boolean createExtension, ITNSession session) throws SQLException {
		// Three cases. An attached extension is always saved, and is marked new first when
		// createExtension is set. A null attachment or a missing property leads to a new extension
		// being created and saved only when createExtension is set; otherwise nothing is saved.
		if (securityProfile.containsProperty("networksecurityprofiles")) {
			NetworkSecurityProfile networkSecurityProfile = (NetworkSecurityProfile) securityProfile.getProperty("networksecurityprofiles");

			if (networkSecurityProfile != null) {
				if (createExtension) {
					// Set the network security profile as a new record that needs to be inserted.
					networkSecurityProfile.setNew(true);
				}

				// Copies the profile's current ID onto the extension when the two differ, so the
				// row is saved under the profile's present ID even if the extension was created
				// earlier.
				if (!securityProfile.getSecurityProfileID().equals(networkSecurityProfile.getSecurityProfileID())) {
					networkSecurityProfile.setSecurityProfileID(securityProfile.getSecurityProfileID());
				}

				// Only the extension row is written; the SecurityProfile itself is not saved here.
				networkSecurityProfile.saveExtensionOnly(session);
			} else if (createExtension) {
				// Create a non persistent new instance of the extension instance and save it into the database.
				networkSecurityProfile = createNewNetworkSecurityProfile(securityProfile);

				networkSecurityProfile.saveExtensionOnly(session);
			}
		} else if (createExtension) {
			NetworkSecurityProfile networkSecurityProfile = createNewNetworkSecurityProfile(securityProfile);

			networkSecurityProfile.saveExtensionOnly(session);
		}

	}

	/**
	 ** Create a new instance of a NetworkSecurityProfile and associate it with the given
	 ** SecurityProfile. This is a helper function to SecurityProfile factoring out common code used by
	 ** multiple methods.
	 **
	 ** @param securityProfile
	 ** @return An non-persistent NetworkSecurityProfile instance associated with the given SecurityProfile instance.
	 **/
	private NetworkSecurityProfile createNewNetworkSecurityProfile(SecurityProfile securityProfile) {
		// The ID is copied at creation time; saveExtension copies it again before saving if the
		// profile's ID has changed since.
		NetworkSecurityProfile networkSecurityProfile = new NetworkSecurityProfile();
		networkSecurityProfile.setSecurityProfileID(securityProfile.getSecurityProfileID());
		networkSecurityProfile.setSecurityProfile(securityProfile);
		// This key must stay the same string that getExtension and saveExtension read.
		securityProfile.getProperties().put("networksecurityprofiles", networkSecurityProfile);
		return networkSecurityProfile;
	}

	// Counts stateful filter settings at profile level: 1 for a profile-wide stateful filter, plus
	// one for each per-interface stateful filter row of the profile. Example: a profile-wide
	// filter and three per-interface rows give 4, while no filter and no rows give 0.
	public static int countSecurityProfileLevelStatefulConfigurations(NetworkSecurityProfile networkSecurityProfile, TNSession con) throws SQLException {
		int count = 0;

		if (networkSecurityProfile.getStatefulFilterID() != null) {
			count++;
		}

		// The subquery selects the profile's own ID from securityprofiles, so only rows of this
		// profile are counted.
		count += SecurityProfileStatefulFilterPeer
				.doCount(new Criteria().where("SecurityProfileID", Where.IN, Select.SelectHelper.create("securityprofiles", "SecurityProfileID", new Where("SecurityProfileID", networkSecurityProfile.getSecurityProfileID()))), con);

		return count;
	}

	@Override
	/**
	 ** We want to populate the Base Policy Properties based on the current global settings.
	 ** This information is used when the schema is upgraded.
	 ** NetworkSecurityProfile class extends SecurityProfileExtension and is used to populate and save the related fields.
	 **/
	public void populateBasePolicyForUpgrade(SecurityProfile securityProfile, XMLWriter xmlWriter, TNSession session) throws SQLException {
		// Both global values are read into the extension before either global setting is reset
		// below; swapping the order would copy the defaults instead.
		NetworkSecurityProfile networkSecurityProfile = (NetworkSecurityProfile) securityProfile.getExtension(NetworkPluginConstants.NAMESPACE);

		// Get the existing settings
		networkSecurityProfile.setNetworkControlState(Settings.loadGlobalSettingAsInt(FirewallSettingEditable.networkControlState, session));
		// Move the VulnerabilityShieldState values from the network settings to base policy properties
		networkSecurityProfile.setVulnerabilityShieldState(Settings.loadGlobalSettingAsInt(DeepPacketInspectionSettingEditable.vulnerabilityShieldState, session));

		// Reset the global settings to their defaults
		Settings.saveGlobalSetting(FirewallSettingEditable.networkControlState, FirewallSettingEditable.networkControlState.getDefaultString(), xmlWriter, session);
		// Like the firewall reset above, this reset is also passed the xmlWriter along with the
		// session.
		Settings.saveGlobalSetting(DeepPacketInspectionSettingEditable.vulnerabilityShieldState, DeepPacketInspectionSettingEditable.vulnerabilityShieldState.getDefaultString(), xmlWriter, session);
	}
}
