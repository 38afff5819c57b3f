/*
 * Connects Application Control to host handling: it fills a host's summary properties, status
 * light and tooltip, supplies the audit header text, and manages the AppControlHost extension kept
 * in the host's "appcontrolhosts" property. populateSummaryFields must write the state cache
 * before it asks getTrustedUpdateStateSummaryString for the maintenance-mode text, because that
 * method reads the cache. populateSummaryAC then works out the light and tooltip from the
 * configuration host's explicit state. Host deletion runs the synchronous deleteWithoutConstraints
 * under the ruleset update lock, either directly or from deleteWithoutConstraintsAsync once
 * changes are visible, on a fresh tenant system session.
 */
package com.pelsavio.ds.appcontrol;

import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.AgentVersionInfo;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.ActiveHostError;
import com.dranotix.manager.core.db.FeatureReportingObject;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostExtension;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.hostobjects.AgentState;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ConfigurationInformationProvider;
import com.dranotix.manager.core.util.DSTelemetryUtils;
import com.dranotix.manager.core.util.ISecurityProfileChainData;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlHostPeer;
import com.pelsavio.ds.appcontrol.db.AppControlInventoryChange;
import com.pelsavio.ds.appcontrol.db.AppControlInventoryChangePeer;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.appcontrol.db.AppControlSecurityProfile;
import com.pelsavio.ds.appcontrol.db.general.AgentCapability;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingEditable;
import com.pelsavio.ds.appcontrol.resources.AppControlAuditResources;
import com.pelsavio.ds.appcontrol.util.AppControlPlatformVersionUtil;
import com.pelsavio.ds.appcontrol.util.AppControlRulesetUtilities;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.api.SystemSettingManager;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.manager.core.telemetry.HostDeleteAsyncTelemetryEvent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * The host framework calls the overridden hooks below; several of them are deliberately empty and
 * add nothing for Application Control.
 */
public class AppControlHostPlugin extends Host.HostPlugin {
	
	protected static final Log log = LogFactory.getLog(AppControlHostPlugin.class);

	/**
	 * Resolves the effective state through the security profile chain for the host's own
	 * extension, caches it as a boolean, publishes the last log fetch date, then publishes the
	 * maintenance-mode summary and finally delegates the light and tooltip to populateSummaryAC.
	 */
	@Override
	public void populateSummaryFields(Host host, Host configurationHost, ConfigurationInformationProvider cip, SecurityProfile hostsSecurityProfile, List<ActiveHostError> filteredActiveHostError, boolean showInheritance, final AgentState agentState, ISecurityProfileChainData securityProfileChainData, Map<String, Set<String>> agentVersionToFeatures, Map<String, Object> pluginDataMap, TNSession session) throws SQLException {
		final Namespace ns = AppControlPluginConstants.NAMESPACE;
		String na = PlatformResources.NA.getString(session);
		
		// The cast assumes the extension registered under this namespace is an AppControlHost.
		AppControlHost appControlHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);

		int effectiveState = appControlHost.getEffectiveAppControlState(session, securityProfileChainData);
		// effective state 0 means on
		appControlHost.setAppControlStateCache(effectiveState == 0);
		
		// summaryLastACEventFetch
		Host.MultiDate m = new Host.MultiDate();
		// The na text is passed along with the fetch date, and the one MultiDate feeds three
		// properties: the object itself, its smart string and its time as a Long.
		m.set(session, appControlHost.getLastAppControlLogFetch(), na);
		host.addSummaryProperty(ns, "summaryLastACEventFetch", m);
		host.addSummaryProperty(ns, "summaryLastACEventFetchSmart", m.getSmartString());
		host.addSummaryProperty(ns, "summaryLastACEventFetchLong", new Long(m.getTime()));

		// This call depends on the cache written just above; with a false cache it returns the
		// disabled text whatever the trusted update state is.
		host.addSummaryProperty(ns, "summaryAcMaintenanceModeStatus", getTrustedUpdateStateSummaryString(host, session.getContext()));

		populateSummaryAC(host, cip, configurationHost, hostsSecurityProfile, filteredActiveHostError, showInheritance, securityProfileChainData, agentVersionToFeatures, session);
	}

	/**
	 * Child host summaries are not merged into this host's Application Control fields.
	 */
	@Override
	public void mergeSummaryFields(Host host, Host childHost, TNSession session) {
	}

	/**
	 * Agent and platform checks use host, but the explicit state, lockdown and driver values come
	 * from the extension of configurationHost.
	 */
	private void populateSummaryAC(Host host, ConfigurationInformationProvider cip, Host configurationHost, SecurityProfile hostsSecurityProfile, List<ActiveHostError> filteredActiveHostError, boolean showInheritance, ISecurityProfileChainData securityProfileChainData, Map<String, Set<String>> agentVersionToFeatures, TNSession session) throws SQLException {

		// A host that cannot run an agent gets an empty tooltip, no light and is not marked as an
		// override.
		if (!host.canRunAgent()) {
			// No agent => No protection
			host.setSummaryState(AppControlPluginConstants.AC, "", FeatureReportingObject.Light.NONE, false, null, session);
			return;
		}

		// A virtual type of 3 gets the same empty, non-override summary as a host without an
		// agent.
		if (host.getVirtualType() == 3) {
			// no agent => no protection
			host.setSummaryState(AppControlPluginConstants.AC, "", FeatureReportingObject.Light.NONE, false, null, session);
			return;
		}

		// We need to do specific precheck for this inheritance feature here
		if (showInheritance && !host.passPreCheck(AppControlPluginConstants.AC, AppControlPluginConstants.FEATURE_ICON_AC, session)) {
			// No agent => No protection => Disabled
			return;
		}
		// Defaults: off with an override, changed below only for the inherited state (-1) and the
		// on state (0).
		boolean on = false;
		boolean overrides = true; // unless indicated otherwise below
		String tooltip = "";
		// The switch below reads this extension's explicit state rather than the effective state
		// computed in populateSummaryFields.
		AppControlHost appControlHost = (AppControlHost) configurationHost.getExtension(AppControlPluginConstants.NAMESPACE);

		List<AppControlSecurityProfile> appControlSecurityProfilesInChain = null;
		// Without a security profile, no chain is built and the variable stays null.
		if (hostsSecurityProfile != null) {
			appControlSecurityProfilesInChain = AppControlSecurityProfile.getAppControlSecurityProfiles(securityProfileChainData.getProfilesInChainOrder(hostsSecurityProfile.getSecurityProfileID()));
		}
		// Set when the state is inherited but inheritance is not shown; the tooltip then stays the
		// plain inherited text and the install-state tooltip is skipped.
		boolean justShowToolTipAsInherited = false;

		// -1 means inherited, 0 means on, and any other value leaves it off. For example, state -1
		// with showInheritance true and a chain resolving to 0 gives on true and overrides false.
		switch (appControlHost.getAppControlState()) {
			case -1://inherited
				tooltip = PlatformResources.INHERITED.getString(session);
				overrides = false;
				if (showInheritance) {
					switch(appControlHost.getEffectiveAppControlState(appControlSecurityProfilesInChain, session.getContext())) {
						case 0:
							on = true;
							break;
						default:
							// explicitly leave it turned off
					}
				} else {
					justShowToolTipAsInherited = true;
				}
				break;
			case 0:
				on = true;
				break;
			default:
				// explicitly leave it turned off, including off
				break;
		}
		
		// Overwrites the cache with the value found here, so an inherited state with
		// showInheritance false leaves the cache false.
		appControlHost.setAppControlStateCache(on);
		
		// Stays null unless the feature is on; it is only used when the install state is really
		// on, otherwise the light is GREY.
		FeatureReportingObject.Light extraLight = null;

		String extraConfigInfo = "";

		// Nulls are dropped before joining with the localized delimiter. For example, with no
		// driver text, lockdown 1 and trusted update 0, only the lockdown-active text remains,
		// because state 0 maps to null.
		if (on) {
			int lockdown = appControlHost.getLockdownState();
			int trustedUpdateState = appControlHost.getTrustedUpdateState();
			String lockdownStateString = getLockdownStateString(lockdown, session);
			String trustedUpdateStateString = getTrustedUpdateStateString(trustedUpdateState, session);

			Resource driverStateResource = appControlHost.getDriverState().getResource();
			String driverStateString = driverStateResource == null ? null : driverStateResource.getString(session);;
			extraLight = appControlHost.getDriverState().getLight();

			// build extraConfigInfo text
			extraConfigInfo = Arrays.asList(driverStateString, lockdownStateString, trustedUpdateStateString)
					.stream()
					.filter(i -> i != null)
					.collect(Collectors.joining(new Resource(AppControlPluginConstants.NAMESPACE, "hostStatus.list.delimiter").getString(session)));
		}

		// A platform that fails the Windows support check is reported under a separate
		// AC_UNSUPPORTED module code that shares the namespace, friendly name and license.
		String platformString = host.getAgentReportedHostType();
		boolean supported = AppControlPlatformVersionUtil.isNonWindowsOrSupportedWindowsACPlatform(platformString);
		
		ModuleCode moduleCode = AppControlPluginConstants.AC;
		if (!supported) {
			moduleCode = new ModuleCode("AC_UNSUPPORTED", "application-control", new Resource(AppControlPluginConstants.NAMESPACE, "friendlyName"), true, AppControlPluginConstants.LICENSE_APPCONTROL);
		}
		
		// The negated showInheritance flag is passed along with the on flag and the chosen module
		// code.
		Host.ExtensionInstallState extensionInstallState = host.calculateInstallState(on, moduleCode, agentVersionToFeatures, !showInheritance, session);

		// Any secondary install state clears the extra text, so the tooltip carries only the
		// install state.
		if(extensionInstallState.getSecondaryState() != Host.ExtensionInstallState.SecondaryState.NONE) {
			extraConfigInfo = "";
		}

		// The install-state tooltip replaces the earlier text except in the
		// inherited-without-inheritance case.
		if(!justShowToolTipAsInherited) {
			tooltip = host.makeSummaryInstallState(extensionInstallState, null, extraConfigInfo, session);
		}

		// The driver state light is shown only when the install state is really on.
		host.setSummaryState(AppControlPluginConstants.AC, tooltip, extensionInstallState.isReallyOn() ? extraLight : FeatureReportingObject.Light.GREY, overrides, filteredActiveHostError, session);
	}

	/**
	 * 
	 * @param lockdown
	 * @param lp
	 * @return one of the following enum values or null if state is undefined:
	 * LOCKDOWN_STATE_ACTIVE
	 * LOCKDOWN_STATE_PENDING
	 */
	private String getLockdownStateString(int lockdown, ITimeZoneAndLocaleProvider lp) {
		// Lockdown 1 is active, 2 is pending; 0 and any other value give null, so they drop out of
		// the joined extra text.
		switch (lockdown) {
		case 2:
			return AppControlPluginResources.LOCKDOWN_STATE_PENDING.getString(lp);
		case 1:
			return AppControlPluginResources.LOCKDOWN_STATE_ACTIVE.getString(lp);
		default:
			// undefined state
		}
		return null;
	}

	/**
	 * 
	 * @param trustedUpdateState
	 * @param lp
	 * @return the trusted update prefix followed by one of the following enum values, or null if state is undefined:
	 * TRUSTED_UPDATE_STATE_ON
	 * TRUSTED_UPDATE_START_REQUESTED_USER
	 * TRUSTED_UPDATE_STOP_REQUESTED_USER
	 * TRUSTED_UPDATE_RESET_DURATION_REQUESTED_USER
	 */  
	private String getTrustedUpdateStateString(int trustedUpdateState, ITimeZoneAndLocaleProvider lp) {
		// Only 1, 3, 4 and 5 are mapped; 0, 2 and any other value return null. For example, 4
		// yields the prefix, a space, then the stop-requested text.
		String stateStr = "";
		switch (trustedUpdateState) {
			case 1:
				stateStr = AppControlPluginResources.TRUSTED_UPDATE_STATE_ON.getString(lp);
				break;
			case 3:
				stateStr = AppControlPluginResources.TRUSTED_UPDATE_START_REQUESTED_USER.getString(lp);
				break;
			case 4:
				stateStr = AppControlPluginResources.TRUSTED_UPDATE_STOP_REQUESTED_USER.getString(lp);
				break;
			case 5:
				stateStr = AppControlPluginResources.TRUSTED_UPDATE_RESET_DURATION_REQUESTED_USER.getString(lp);
				break;
			default:
				return null;
		}
		return AppControlPluginResources.TRUSTED_UPDATE_STATE_PREFIX.getString(lp)
				+ " " + stateStr;
	}

	/**
	 * Null gives an empty string; 0 gives ", " plus the indefinite text; any other value is read
	 * as epoch milliseconds and formatted through DateUtilities for the context.
	 */
	private String getTrustedUpdateModeEndTimeString(Long endTime, ILimitedContext context) {
		if (endTime == null)
			return "";
		
		if (endTime == 0) {
			return ", " + AppControlPluginResources.TRUSTED_UPDATE_STATE_END_TIME_INDEFINITELY.getString(context);
		} else {
			Date endTimeInstant = new Date(endTime);
			return ", " + AppControlPluginResources.TRUSTED_UPDATE_STATE_END_TIME_UNTIL.getString(context) + " " + DateUtilities.getDatetime(context, endTimeInstant);
		}
	}

	/**
	 * Unlike getTrustedUpdateStateString, this has no prefix, maps 0 to the off text and unmapped
	 * values to the unknown text, and adds the end time for state 1. It reads the state cache, so
	 * callers must set it first.
	 */
	public String getTrustedUpdateStateSummaryString(Host host, ILimitedContext context) {
		AppControlHost appControlHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);

		if (!appControlHost.getAppControlStateCache())
			return AppControlPluginResources.TRUSTED_UPDATE_STATE_DISABLED.getString(context);

		int trustedUpdateState = appControlHost.getTrustedUpdateState();
		Long trustedUpdateModeEndTime = appControlHost.getTrustedUpdateEndTime();
		switch (trustedUpdateState) {
			case 0:
				return AppControlPluginResources.TRUSTED_UPDATE_STATE_OFF.getString(context);
			case 1:
				// For example, an end time of 0 yields the on text followed by ", " and the
				// indefinite text.
				String stateString = AppControlPluginResources.TRUSTED_UPDATE_STATE_ON.getString(context);
				//endTime is indefinitely when endTime = 0.
				stateString += getTrustedUpdateModeEndTimeString(trustedUpdateModeEndTime, context);
				return stateString;
			case 3:
				return AppControlPluginResources.TRUSTED_UPDATE_START_REQUESTED_USER.getString(context);
			case 4:
				return AppControlPluginResources.TRUSTED_UPDATE_STOP_REQUESTED_USER.getString(context);
			case 5:
				return AppControlPluginResources.TRUSTED_UPDATE_RESET_DURATION_REQUESTED_USER.getString(context);
			default:
				return AppControlPluginResources.TRUSTED_UPDATE_STATE_UNKNOWN.getString(context);
		}
	}

	/**
	 * A host has host-level configuration when at least one Application Control override is
	 * counted.
	 */
	@Override
	public boolean hasHostLevelConfiguration(Host host, TNSession session) throws SQLException {
		AppControlHost appControlHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);
		if (countHostLevelAppControlSettingOverrides(appControlHost, session) > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param appControlHost AppControlHost
	 * @param session TNSession
	 * @return Number of top level AppControl settings overrides exist in this AppControlHost object
	 * @throws SQLException
	 */
	public static int countHostLevelAppControlSettingOverrides(AppControlHost appControlHost, TNSession session) throws SQLException {
		// Example: an explicit state 0, a non-null whitelist mode and 3 filtered host-level
		// settings give 2 + 1 + 3 = 6.
		int count = 0;

		// an overridden state counts as two settings
		if (appControlHost.getAppControlState() != -1) {
			count += 2;
		}
		// whitelist mode counts as one setting
		if (appControlHost.getWhitelistMode() != null) {
			count++;
		}

		// Remaining host settings are counted through the AC setting filter from the platform's
		// system setting manager, excluding the object overrides counted above.
		final SystemSettingManager settingManager = Platform.getPlatform(AppControlPluginConstants.NAMESPACE).getSystemSettingManager();
		return count + appControlHost.countHostLevelSettingsNotIncludingObjectOverride(settingManager.getSettingFilter(AppControlPluginConstants.AC), session);
	}

	@Override
	public void getFullDescriptionHeader(Host host, AuditBuilder a, boolean hideUnlicensedModulesAuditDesc, TNSession session) {
		// Nothing is appended when the module is not visible under the hide-unlicensed flag.
		if (!ManagerGlobals.isVisible(AppControlPluginConstants.AC, hideUnlicensedModulesAuditDesc, session.getContext())) {
			return;
		}
		// The header uses the short description, which leaves out the lockdown part when lockdown
		// is unset.
		AppControlHost acHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);
		if (acHost != null) {
			a.append(AppControlAuditResources.APPCONTROL, getAppControlHostDescriptionShort(acHost, session));
		}
	}

	@Override
	public void getFullDescriptionBody(Host host, AuditBuilder a, Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception {
	}

	@Override
	public void getFullDescriptionForOverrides(Host host, AuditBuilder a, Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception {
	}

	@Override
	public void getChangedDescriptionHeader(Host host, Host last, AuditBuilder a, boolean hideUnlicensedModulesAuditDesc, TNSession session) {
		if (!ManagerGlobals.isVisible(AppControlPluginConstants.AC, hideUnlicensedModulesAuditDesc, session.getContext())) {
			return;
		}
		// Both the current and previous extensions must exist; the long descriptions are compared
		// and appended only if they differ.
		AppControlHost acHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);
		AppControlHost lastAcHost = (AppControlHost) last.getExtension(AppControlPluginConstants.NAMESPACE);
		if (acHost != null && lastAcHost != null) {
			a.appendIfChanged(AppControlAuditResources.APPCONTROL, getAppControlHostDescription(lastAcHost, session), getAppControlHostDescription(acHost, session));
		}
	}

	@Override
	public void getChangedDescriptionBody(Host host, AuditBuilder a, Date date, Document snapshot, Host lastObject, Date lastDate, Document lastSnapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception {
	}

	@Override
	public void getChangedDescriptionOverrides(Host host, AuditBuilder a, Date date, Document snapshot, Host lastObject, Date lastDate, Document lastSnapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception {
	}

	@Override
	public void getRelatedForAudit(Host host, List<PersistentObject<ITNSession>> addTo, TNSession session) throws SQLException {
	}

	@Override
	public void addJoinForExtension(Criteria criteria) {
		// Adds a join on AppControlHost to the host query criteria.
		criteria.join(AppControlHost.class);
	}

	/**
	 * Reuses the object stored under "appcontrolhosts" and reattaches its host reference;
	 * otherwise creates one and stores it, so later calls return the same object.
	 */
	@Override
	public HostExtension getExtension(Host host) {
		AppControlHost appControlHost;
		if (host.containsProperty("appcontrolhosts")) {
			appControlHost = (AppControlHost) host.getProperty("appcontrolhosts");
			appControlHost.setHost(host);
		} else {
			appControlHost = createNewAppControlHost(host);
		}
		return appControlHost;
	}

	/**
	 * Present and null: created and saved only when createExtension is set. Present and non-null:
	 * marked new when createExtension is set, given the host's ID if it differs, then saved.
	 * Absent: created and saved only when createExtension is set.
	 */
	@Override
	public void saveExtension(Host host, boolean createExtension, ITNSession session) throws SQLException {
		if (host.containsProperty("appcontrolhosts")) {
			AppControlHost appControlHost = (AppControlHost) host.getProperty("appcontrolhosts");
			if (appControlHost == null) {
				if (createExtension) {
					appControlHost = createNewAppControlHost(host);
					appControlHost.saveExtensionOnly(session);
				}
			} else {
				if (createExtension) {
					appControlHost.setNew(true);
				}

				// Keeps the extension's HOSTID equal to the host's before the row is written.
				if (!host.getHostID().equals(appControlHost.getHostID())) {
					appControlHost.setHostID(host.getHostID());
				}

				appControlHost.saveExtensionOnly(session);
			}
		} else if (createExtension) {
			AppControlHost appControlHost = createNewAppControlHost(host);
			appControlHost.saveExtensionOnly(session);
		}
	}

	/**
	 * Does nothing when the host has no extension property.
	 */
	@Override
	public void setPropertiesToNew(Host host) {
		if (host.containsProperty("appcontrolhosts")) {
			AppControlHost appControlHost = (AppControlHost) host.getProperty("appcontrolhosts");
			appControlHost.setPropertiesToNew();
		}
	}

	/**
	 * Storing the new object in the host's property map is what lets getExtension and
	 * saveExtension find it afterwards.
	 */
	private AppControlHost createNewAppControlHost(Host host) {
		AppControlHost appControlHost = new AppControlHost();
		appControlHost.setHostID(host.getHostID());
		appControlHost.setHost(host);
		host.getProperties().put("appcontrolhosts", appControlHost);

		return appControlHost;
	}

	@Override
	public void setCapabilities(Integer bitmap, AgentVersion agentVersion, String platform, Map<ModuleCode, Boolean> moduleMap, Map<Host.CapabilityMap.IAgentCapability, Boolean> capabilityMap, boolean isDSVABasedType, TNSession session) {
		// The maps are left untouched when no bitmap is given or the agent predates the
		// capability-mask version; the version is only read when the bitmap is non-null.
		if (bitmap != null && agentVersion.compareTo(AgentVersionInfo.agentVersionSupportingCapabilityMask) >= 0) {
			// AC is supported when the bitmap shares any bit with the AC capability value, and the
			// same boolean goes into both maps.
			boolean canAC = (bitmap & AgentCapability.AC.getCapabilityValue()) != 0;
			moduleMap.put(AppControlPluginConstants.AC, canAC);
			capabilityMap.put(AgentCapability.AC, canAC);
		}
	}

	@Override
	public void setAgentReportedVersion(Host host, String agentVersion) {
	}

	/**
	 * A single host is deleted through the list form.
	 */
	@Override
	public void deleteWithoutConstraints(Host host, TNSession session) throws SQLException {
	    deleteWithoutConstraints(Collections.singletonList(host.getHostID()), session);
	}

    /**
     * All steps run inside the ruleset update lock: local rulesets of the matched hosts are
     * removed, relays are flagged if that removal happened and relays serve rulesets, then
     * inventory changes are deleted.
     */
    @Override
    public void deleteWithoutConstraints(List<Integer> hostIds, TNSession session) throws SQLException {
        log.debug("try to delete appcontrol data of terminated host.");
        // delete the local rulesets of the deleted hosts and their inventory changes
        AppControlRulesetUtilities.withRulesetUpdateLock(session.getContext(), "delete ruleset", () -> {
            // The ID list is converted to an array for the IN condition.
            List<AppControlHost> appControlHosts = AppControlHostPeer.doSelect(new Criteria().where(AppControlHost.HOSTID.in(hostIds.toArray(new Integer[hostIds.size()]))), session);
            if (!appControlHosts.isEmpty()) {
                boolean rulesetDeleted = deleteLocalRuleset(appControlHosts, session);
                // relays serving rulesets need an update once a ruleset is gone
                if (rulesetDeleted && Settings.loadSystemSettingAsBoolean(AppControlSettingEditable.serveRulesetsFromRelays, session)) {
                    HostPeer.requireUpdateOnAllRelays(session);
                }
            }
            // Inventory changes are deleted for every given ID, even when no AppControlHost rows
            // matched.
            AppControlInventoryChangePeer.doDelete(AppControlInventoryChange.HOSTID.in(hostIds), session);
        });
    }

    @Override
    public boolean supportDeleteWithoutConstraintsAsync(TNSession session) {
        return true;
    }

    /**
     * The tenant ID is read now because the work runs later, once changes are visible, on a new
     * session opened from the tenant's system context.
     */
    @Override
    public void deleteWithoutConstraintsAsync(final List<Integer> hostIds, TNSession session) throws SQLException {
        log.debug("try to delete appcontrol data of terminated host asynchronously.");
        Integer tenantID = session.getTenantInfo().getID();
        // The watch starts before scheduling, so the reported duration includes the wait until the
        // callback runs.
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        session.performWhenChangesVisibleAsync(() -> {
            // Stays empty in the failure telemetry if the tenant lookup itself fails.
            String tenantGUID = "";
            try {
                SystemContext sysContext = Tenants.getTenantSystemContext(tenantID);
                tenantGUID = sysContext.getTenantInfo().getTenantGUID();
                try (TNSession tnSession = sysContext.beginConnection()) {
                    deleteWithoutConstraints(hostIds, tnSession);
                }
                // On success the watch is stopped; the failure branch reads the time of a
                // still-running watch.
                stopWatch.stop();
                DSTelemetry.getInstance().publishTelemetryEvent(new HostDeleteAsyncTelemetryEvent.Builder().withCategory(DSTelemetryUtils.Category.APPLICATION_CONTROL)
                        .withDuration(stopWatch.getTime())
                        .withHostsNum(hostIds.size())
                        .withAsyncDeletedSuccess(true)
                        .withHostIds(new ArrayList<>(hostIds))
                        .withTenantGuid(tenantGUID));
            } catch (Exception e) {
                // Any exception is reported with success false and logged as a warning; it is not
                // rethrown from the callback.
                DSTelemetry.getInstance().publishTelemetryEvent(new HostDeleteAsyncTelemetryEvent.Builder().withCategory(DSTelemetryUtils.Category.APPLICATION_CONTROL)
                        .withDuration(stopWatch.getTime())
                        .withHostsNum(hostIds.size())
                        .withAsyncDeletedSuccess(false)
                        .withHostIds(new ArrayList<>(hostIds))
                        .withTenantGuid(tenantGUID));
                log.warn("There is a exception when deleting appcontrol data. The host ids:" + hostIds.toString() + ". Clean the data in maintenance job. ", e);
            }
        });
    }

    /**
     * Returns true only when at least one local file or local hash ruleset matched and was
     * deleted; the caller uses this to decide whether relays need an update.
     */
    private boolean deleteLocalRuleset(List<AppControlHost> appControlHosts, TNSession session) {
        try {
            // Both the assigned and current ruleset IDs of each host are collected; the set
            // removes duplicates.
            Set<Long> ruleSetIds = new HashSet<>();
            appControlHosts.forEach(a -> {
                ruleSetIds.add(a.getRulesetID());
                ruleSetIds.add(a.getCurrentRulesetID());
            });
            Where whereRuleSetId = AppControlRuleset.ACRULESETID.in(ruleSetIds);
            Where whereRuleSetIdLocal = AppControlRuleset.TYPE.eq(AppControlRuleset.RULESET_TYPE_LOCAL_FILE)
                    .or(AppControlRuleset.TYPE.eq(AppControlRuleset.RULESET_TYPE_LOCAL_HASH));
            Where whereRuleSetIdDelete = whereRuleSetId.and(whereRuleSetIdLocal);
            // Matching rows are loaded first so each one can be audited after the bulk delete.
            List<AppControlRuleset> ruleSets = AppControlRulesetPeer.doSelect(whereRuleSetIdDelete.criteria(), session);
            if (ruleSets.isEmpty()) {
                return false;
            }
            // The delete uses the same condition as the select, so the audited list matches the
            // targeted rows.
            PersistentPeer.doDelete("acrulesets", whereRuleSetIdDelete, session);
            for (AppControlRuleset r : ruleSets) {
                r.auditDeleted(session);
            }
            return true;
        } catch (Exception ex) {
            // Failures are logged and rethrown, so the deletion does not complete as if it succeeded.
            log.error("deleteLocalRuleset failed with an exception: ", ex);
            throw new RuntimeException("deleteLocalRuleset failed", ex);
        }
    }

	/**
	 * Long audit form: -1 gives the inherited text, 0 gives the on text, ", " and the lockdown
	 * description, and any other value gives off.
	 */
	private String getAppControlHostDescription(AppControlHost host, ITimeZoneAndLocaleProvider lp) {
		int acState = host.getAppControlState();

		if (acState == -1) {
			return PlatformResources.INHERITED.getString(lp);
		} else if (acState == 0) {
			StringBuilder buf = new StringBuilder();
			buf.append(PlatformResources.ON.getString(lp)).append(", ");
			buf.append(getLockdownDescription(host, lp));
			return buf.toString();
		} else {
			return PlatformResources.OFF.getString(lp);
		}
	}

	/**
	 * A null lockdown is reported as inherited.
	 */
	private String getLockdownDescription(AppControlHost host, ITimeZoneAndLocaleProvider lp) {
		Boolean lockdown = host.getLockdown();

		if (lockdown == null) {
			return PlatformResources.INHERITED.getString(lp);
		} else if (lockdown) {
			return AppControlPluginResources.LOCKDOWN_CONFIGURATION_ON.getString(lp);
		} else {
			return AppControlPluginResources.LOCKDOWN_CONFIGURATION_OFF.getString(lp);
		}
	}

	/**
	 * Short audit form: with lockdown unset the on state is just the on text; with lockdown true
	 * it is the on text, ", " and the lockdown-active text.
	 */
	private String getAppControlHostDescriptionShort(AppControlHost host, ITimeZoneAndLocaleProvider lp) {
		int acState = host.getAppControlState();

		if (acState == -1) {
			return PlatformResources.INHERITED.getString(lp);
		} else if (acState == 0) {
			String lockDownDesc = getLockdownDescriptionShort(host, lp);

			return lockDownDesc.isEmpty() ? PlatformResources.ON.getString(lp) : PlatformResources.ON.getString(lp) + ", " + lockDownDesc;
		} else {
			return PlatformResources.OFF.getString(lp);
		}
	}

	/**
	 * A null lockdown gives an empty string so the short description omits it.
	 */
	private String getLockdownDescriptionShort(AppControlHost host, ITimeZoneAndLocaleProvider lp) {
		Boolean lockdown = host.getLockdown();

		if (lockdown == null) {
			return "";
		} else if (lockdown) {
			return AppControlPluginResources.LOCKDOWN_STATE_ACTIVE.getString(lp);
		} else {
			return AppControlPluginResources.LOCKDOWN_STATE_OFF.getString(lp);
		}
	}

}
