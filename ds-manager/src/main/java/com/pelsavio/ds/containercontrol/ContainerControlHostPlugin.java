/*
 * Connects Container Control to the host object. It builds the host's summary fields and status
 * light, writes audit descriptions of the host's Container Control settings, and manages the
 * per-host extension record kept in the host's property map under "containercontrolhosts". It also
 * records whether an agent supports the feature. getExtension and saveExtension both fall back to
 * createNewContainerControlHost, so a host without the record gets one created and cached, and
 * later lookups reuse it. The summary path reads the state from the configuration host and the
 * install state from the host. The audit path reads action and threshold values from the
 * extension.
 */
package com.pelsavio.ds.containercontrol;

import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.manager.core.AgentVersionInfo;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.ActiveHostError;
import com.dranotix.manager.core.db.FeatureReportingObject;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostExtension;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.hostobjects.AgentState;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ConfigurationInformationProvider;
import com.dranotix.manager.core.util.ISecurityProfileChainData;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObject;
import com.pelsavio.ds.containercontrol.db.ContainerControlHost;
import com.pelsavio.ds.containercontrol.db.ContainerControlSecurityProfile;
import com.pelsavio.ds.containercontrol.db.general.AgentCapability;
import com.pelsavio.ds.containercontrol.resources.ContainerControlAuditResources;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.api.SystemSettingManager;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class ContainerControlHostPlugin extends Host.HostPlugin {
    protected final static Log log = LogFactory.getLog(ContainerControlHostPlugin.class);

    /**
     * Publishes the last event fetch time in three forms under the plugin namespace: the date
     * object, a smart string and a long time value. It then computes the feature's status light.
     * The fetch time is read from host's own extension, while the state used for the light comes
     * from configurationHost.
     */
    @Override
    public void populateSummaryFields(Host host, Host configurationHost, ConfigurationInformationProvider cip, SecurityProfile hostsSecurityProfile,
            List<ActiveHostError> filteredActiveHostError, boolean showInheritance, AgentState agentState, ISecurityProfileChainData securityProfileChainData,
            Map<String, Set<String>> agentVersionToFeatures, Map<String, Object> pluginData, TNSession session) throws SQLException {
        Namespace ns = ContainerControlPluginConstants.NAMESPACE;
        // Localized not-available text, handed to MultiDate.set together with the fetch date.
        String na = PlatformResources.NA.getString(session);

        // Last Container Control Event Fetch
        ContainerControlHost containerControlHost = (ContainerControlHost) host.getExtension(ContainerControlPluginConstants.NAMESPACE);
        // One MultiDate feeds all three summary properties, so they always describe the same fetch
        // time.
        Host.MultiDate metaDateCCTRLEventFetch = new Host.MultiDate();
        metaDateCCTRLEventFetch.set(session, containerControlHost.getLastContainerControlEventFetch(), na);
        host.addSummaryProperty(ns, "summaryLastCCTRLEventFetch", metaDateCCTRLEventFetch);
        host.addSummaryProperty(ns, "summaryLastCCTRLEventFetchSmart", metaDateCCTRLEventFetch.getSmartString());
        host.addSummaryProperty(ns, "summaryLastCCTRLEventFetchLong", metaDateCCTRLEventFetch.getTime());

        populateSummaryCCTRL(host, cip, configurationHost, hostsSecurityProfile, filteredActiveHostError, showInheritance, securityProfileChainData, agentVersionToFeatures, session);
    }

    /**
     * Left empty, so no Container Control summary values are merged from child into host.
     */
    @Override
    public void mergeSummaryFields(Host host, Host child, TNSession session) {
        // do nothing
    }

    /**
     * Sets the CCTRL summary state and light for host. The checks run in a fixed order. A host
     * that cannot run an agent gets an empty NONE state. When inheritance is shown, a disabled
     * combined mode or a failed pre-check ends the method. Next, the on flag is worked out from
     * the configuration host's state and the install state is calculated. A missing Docker runtime
     * can then replace the summary. Finally the tooltip is set together with a GREEN or GREY
     * light.
     */
    private void populateSummaryCCTRL(Host host, ConfigurationInformationProvider cip, Host configurationHost, SecurityProfile hostsSecurityProfile,
            List<ActiveHostError> filteredActiveHostError, boolean showInheritance, ISecurityProfileChainData securityProfileChainData, Map<String, Set<String>> agentVersionToFeatures,
            TNSession session) throws SQLException {

        if (!host.canRunAgent()) {
            host.setSummaryState(ContainerControlPluginConstants.CCTRL, "", FeatureReportingObject.Light.NONE, false, null, session);
            return;
        }

        // The combined-mode check and the pre-check run only when inheritance is shown; otherwise
        // the method goes straight to the configured state.
        if (showInheritance) {
            if (isDisabledInCombinedMode(configurationHost, host, ContainerControlPluginConstants.CCTRL, ContainerControlPluginConstants.FEATURE_ICON_CCTRL, session)) {
                return;
            } else if (!host.passPreCheck(ContainerControlPluginConstants.CCTRL, ContainerControlPluginConstants.FEATURE_ICON_CCTRL, session)) {
                return;
            }
        }

        // These defaults mean off, overriding and an empty tooltip. The switch's default branch
        // leaves them untouched, so they stand for any state value other than 0 or -1.
        boolean on = false;
        boolean overrides = true;
        String tooltip = "";
        // The state is read from configurationHost, not host, so the configured value may belong
        // to a different host object than the one whose summary is being filled.
        ContainerControlHost containerControlHost = (ContainerControlHost) configurationHost.getExtension(ContainerControlPluginConstants.NAMESPACE);
        // Set when the state is inherited but showInheritance is false. The tooltip then stays the
        // plain Inherited text instead of being replaced by install-state text.
        boolean justShowToolTipAsInherited = false;

        // -1 = inherited, 0 = on
        switch (containerControlHost.getContainerControlState()) {
        case 0:
            on = true;
            break;
        // For an inherited state, the tooltip and overrides are fixed here even when the effective
        // state below resolves to on.
        case -1:
            tooltip = PlatformResources.INHERITED.getString(session);
            overrides = false;
            if (showInheritance) {
                List<ContainerControlSecurityProfile> containerControlSecurityProfiles = null;
                // With no security profile the list stays null and is passed to
                // getEffectiveContainerControlState as null.
                if (hostsSecurityProfile != null) {
                    containerControlSecurityProfiles = ContainerControlSecurityProfile
                            .getContainerControlSecurityProfiles(securityProfileChainData.getProfilesInChainOrder(hostsSecurityProfile.getSecurityProfileID()));
                }
                // Only an effective state of 0 turns the feature on; any other value leaves it
                // off. For example, an inherited host whose profile chain resolves to 0 gets on =
                // true but still overrides = false.
                switch (containerControlHost.getEffectiveContainerControlState(containerControlSecurityProfiles,
                        session)) {
                case 0:
                    on = true;
                    break;
                default:
                    on = false;
                    break;
                }
            } else {
                justShowToolTipAsInherited = true;
            }
            break;
        default:
            break;
        }

        // Always empty here; it is still passed to makeSummaryInstallState as the extra
        // configuration text.
        String extraConfigInfo = "";

        // The install state combines the on flag with the agent-version feature map. Its secondary
        // state drives the Docker check below, and isReallyOn picks the light.
        Host.ExtensionInstallState extensionInstallState = host.calculateInstallState(on, ContainerControlPluginConstants.CCTRL, agentVersionToFeatures, !showInheritance, session);

        // If Docker is not running, the summary becomes the Docker-not-installed text with a
        // NOT_SUPPORTED light and the method returns. The exception is a secondary state of
        // NO_AGENT_PACKAGE or NOT_SUPPORTED, which keeps its own summary. When Docker is running,
        // this check is skipped whatever the secondary state.
        if (!host.isDockerRunning() && (extensionInstallState.getSecondaryState() != Host.ExtensionInstallState.SecondaryState.NO_AGENT_PACKAGE && extensionInstallState.getSecondaryState() != Host.ExtensionInstallState.SecondaryState.NOT_SUPPORTED)) {
            host.setSummary(ContainerControlPluginConstants.CCTRL, PlatformResources.NOT_SUPPORTED_DOCKER_NOT_INSTALLED.getString(session), FeatureReportingObject.Light.NOT_SUPPORTED, false, session);
            return;
        }

        if (!justShowToolTipAsInherited) {
            tooltip = host.makeSummaryInstallState(extensionInstallState, null, extraConfigInfo, session);
        }

        // GREEN requires the install state to report really on, not just that on was requested.
        // The overrides flag tells the summary whether the value is set on the host or inherited,
        // and the filtered active errors are passed along with it.
        host.setSummaryState(ContainerControlPluginConstants.CCTRL, tooltip, extensionInstallState.isReallyOn() ? FeatureReportingObject.Light.GREEN : FeatureReportingObject.Light.GREY, overrides, filteredActiveHostError, session);
    }

    /**
     * Counts host-level overrides as one for a non-inherited state plus the host-level settings in
     * the CCTRL setting filter, excluding the object override. For example, state 0 with two such
     * settings gives 1 + 2 = 3, and state -1 with none gives 0.
     */
    public static int countHostLevelContainerControlOverrides(ContainerControlHost containerControlHost, TNSession session) throws SQLException {
        int count = 0;
        // -1 means the state is inherited
        if (containerControlHost.getContainerControlState() != -1) {
            count++;
        }
        // The setting filter comes from the system setting manager of the Container Control
        // platform namespace.
        Platform platform = Platform.getPlatform(ContainerControlPluginConstants.NAMESPACE);
        SystemSettingManager ssm = platform.getSystemSettingManager();
        return count + containerControlHost.countHostLevelSettingsNotIncludingObjectOverride(ssm.getSettingFilter(ContainerControlPluginConstants.CCTRL), session);
    }

    /**
     * Adds the short CCTRL summary tooltip as the audit header line, only when
     * ManagerGlobals.isVisible allows it under hideUnlicensed. The line reflects whatever summary
     * tooltip the host currently holds.
     */
    @Override
    public void getFullDescriptionHeader(Host host, AuditBuilder auditBuilder, boolean hideUnlicensed, TNSession session) {
        if (ManagerGlobals.isVisible(ContainerControlPluginConstants.CCTRL, hideUnlicensed, session.getContext())) {
            auditBuilder.append(ContainerControlAuditResources.CONTAINERCONTROL, host.getSummaryTooltipShort(ContainerControlPluginConstants.CCTRL));
        }
    }

    /**
     * Writes the full audit body in this order: a configuration heading, the four action settings,
     * the seven vulnerability threshold values, then an empty line. Each value is turned into
     * localized text through getActionResource before it is appended.
     */
    @Override
    public void getFullDescriptionBody(Host host, AuditBuilder auditBuilder, Date lastContactTime, Document agentConfiguration, boolean hideUnlicensed, TNSession session) throws Exception {
        if (ManagerGlobals.isVisible(ContainerControlPluginConstants.CCTRL, hideUnlicensed, session.getContext())) {
            Locale locale = session.getContext().getLocale();
            // General config
            auditBuilder.append(ContainerControlAuditResources.CONTAINERCONTROL_CONFIGS.getString(locale));

            // Read from host itself, so the audit shows the values stored on this host's
            // extension.
            ContainerControlHost cctrlHost = (ContainerControlHost) host.getExtension(ContainerControlPluginConstants.NAMESPACE);
            // Unscanned images action
            auditBuilder.append(ContainerControlAuditResources.UNSCANNED_IMAGES_ACTION, ContainerControlAuditResources.getActionResource(cctrlHost.getUnscannedImagesAction()).getString(locale));
            // Privileged containers action
            auditBuilder.append(ContainerControlAuditResources.PRIVILEGED_CONTAINER_ACTION, ContainerControlAuditResources.getActionResource(cctrlHost.getPrivilegedContainerAction()).getString(locale));
            // Malware detection action
            auditBuilder.append(ContainerControlAuditResources.MALWARE_DETECTED_ACTION, ContainerControlAuditResources.getActionResource(cctrlHost.getMalwareDetectedAction()).getString(locale));
            // Vul exceed threshold action
            auditBuilder.append(ContainerControlAuditResources.VUL_EXCEED_THRESHOLD_ACTION, ContainerControlAuditResources.getActionResource(cctrlHost.getVulExceedThresholdAction()).getString(locale));
            // Vul counters
            auditBuilder.append(ContainerControlAuditResources.VUL_THRESHOLD_DEFCON1, ContainerControlAuditResources.getActionResource(cctrlHost.getVulnerabilitiesThresholdDefCon1Count()).getString(locale));
            auditBuilder.append(ContainerControlAuditResources.VUL_THRESHOLD_CRITICAL, ContainerControlAuditResources.getActionResource(cctrlHost.getVulnerabilitiesThresholdCriticalCount()).getString(locale));
            auditBuilder.append(ContainerControlAuditResources.VUL_THRESHOLD_HIGH, ContainerControlAuditResources.getActionResource(cctrlHost.getVulnerabilitiesThresholdHighCount()).getString(locale));
            auditBuilder.append(ContainerControlAuditResources.VUL_THRESHOLD_MEDIUM, ContainerControlAuditResources.getActionResource(cctrlHost.getVulnerabilitiesThresholdMediumCount()).getString(locale));
            auditBuilder.append(ContainerControlAuditResources.VUL_THRESHOLD_LOW, ContainerControlAuditResources.getActionResource(cctrlHost.getVulnerabilitiesThresholdLowCount()).getString(locale));
            auditBuilder.append(ContainerControlAuditResources.VUL_THRESHOLD_NEGLIGIBLE, ContainerControlAuditResources.getActionResource(cctrlHost.getVulnerabilitiesThresholdNegligibleCount()).getString(locale));
            auditBuilder.append(ContainerControlAuditResources.VUL_THRESHOLD_UNKNOWN, ContainerControlAuditResources.getActionResource(cctrlHost.getVulnerabilitiesThresholdUnknownCount()).getString(locale));

            // Empty line that closes this block before whatever the builder appends next.
            auditBuilder.append("");

        }
    }

    /**
     * Left empty, so no Container Control override lines appear in the full description.
     */
    @Override
    public void getFullDescriptionForOverrides(Host host, AuditBuilder auditBuilder, Date lastContactTime, Document agentConfiguration, boolean hideUnlicensed, TNSession session) throws Exception {
        // do nothing as of now
    }

    /**
     * Same header as the full description. lastObject is not consulted, so the header shows only
     * the current tooltip.
     */
    @Override
    public void getChangedDescriptionHeader(Host host, Host lastObject, AuditBuilder auditBuilder, boolean hideUnlicensed, TNSession session) {
        if (ManagerGlobals.isVisible(ContainerControlPluginConstants.CCTRL, hideUnlicensed, session.getContext())) {
            auditBuilder.append(ContainerControlAuditResources.CONTAINERCONTROL, host.getSummaryTooltipShort(ContainerControlPluginConstants.CCTRL));
        }
    }

    /**
     * Compares the earlier snapshot lastObject with host setting by setting, in the same order as
     * the full body. appendIfChanged gets the old text first and the new text second. Both values
     * pass through getActionResource, so the comparison is made on localized text rather than raw
     * values.
     */
    @Override
    public void getChangedDescriptionBody(Host host, AuditBuilder auditBuilder, Date lastContactTime, Document agentConfiguration, Host lastObject, Date lastObjectContactDate, Document lastAgentConfiguration,
            boolean hideUnlicensed, TNSession session) throws Exception {
        if (ManagerGlobals.isVisible(ContainerControlPluginConstants.CCTRL, hideUnlicensed, session.getContext())) {
            Locale locale = session.getContext().getLocale();
            ContainerControlHost lastCctrlHost = (ContainerControlHost) lastObject.getExtension(ContainerControlPluginConstants.NAMESPACE);
            ContainerControlHost cctrlHost = (ContainerControlHost) host.getExtension(ContainerControlPluginConstants.NAMESPACE);

            auditBuilder.appendIfChanged(ContainerControlAuditResources.LONG_UNSCANNED_IMAGES_ACTION, ContainerControlAuditResources.getActionResource(lastCctrlHost.getUnscannedImagesAction()).getString(locale),
                    ContainerControlAuditResources.getActionResource(cctrlHost.getUnscannedImagesAction()).getString(locale));
            auditBuilder.appendIfChanged(ContainerControlAuditResources.LONG_PRIVILEGED_CONTAINER_ACTION, ContainerControlAuditResources.getActionResource(lastCctrlHost.getPrivilegedContainerAction()).getString(locale),
                    ContainerControlAuditResources.getActionResource(cctrlHost.getPrivilegedContainerAction()).getString(locale));
            auditBuilder.appendIfChanged(ContainerControlAuditResources.LONG_MALWARE_DETECTED_ACTION, ContainerControlAuditResources.getActionResource(lastCctrlHost.getMalwareDetectedAction()).getString(locale),
                    ContainerControlAuditResources.getActionResource(cctrlHost.getMalwareDetectedAction()).getString(locale));
            auditBuilder.appendIfChanged(ContainerControlAuditResources.LONG_VUL_EXCEED_THRESHOLD_ACTION, ContainerControlAuditResources.getActionResource(lastCctrlHost.getVulExceedThresholdAction()).getString(locale),
                    ContainerControlAuditResources.getActionResource(cctrlHost.getVulExceedThresholdAction()).getString(locale));
            auditBuilder.appendIfChanged(ContainerControlAuditResources.LONG_VUL_THRESHOLD_DEFCON1, ContainerControlAuditResources.getActionResource(lastCctrlHost.getVulnerabilitiesThresholdDefCon1Count()).getString(locale),
                    ContainerControlAuditResources.getActionResource(cctrlHost.getVulnerabilitiesThresholdDefCon1Count()).getString(locale));
            auditBuilder.appendIfChanged(ContainerControlAuditResources.LONG_VUL_THRESHOLD_CRITICAL, ContainerControlAuditResources.getActionResource(lastCctrlHost.getVulnerabilitiesThresholdCriticalCount()).getString(locale),
                    ContainerControlAuditResources.getActionResource(cctrlHost.getVulnerabilitiesThresholdCriticalCount()).getString(locale));
            auditBuilder.appendIfChanged(ContainerControlAuditResources.LONG_VUL_THRESHOLD_HIGH, ContainerControlAuditResources.getActionResource(lastCctrlHost.getVulnerabilitiesThresholdHighCount()).getString(locale),
                    ContainerControlAuditResources.getActionResource(cctrlHost.getVulnerabilitiesThresholdHighCount()).getString(locale));
            auditBuilder.appendIfChanged(ContainerControlAuditResources.LONG_VUL_THRESHOLD_MEDIUM, ContainerControlAuditResources.getActionResource(lastCctrlHost.getVulnerabilitiesThresholdMediumCount()).getString(locale),
                    ContainerControlAuditResources.getActionResource(cctrlHost.getVulnerabilitiesThresholdMediumCount()).getString(locale));
            auditBuilder.appendIfChanged(ContainerControlAuditResources.LONG_VUL_THRESHOLD_LOW, ContainerControlAuditResources.getActionResource(lastCctrlHost.getVulnerabilitiesThresholdLowCount()).getString(locale),
                    ContainerControlAuditResources.getActionResource(cctrlHost.getVulnerabilitiesThresholdLowCount()).getString(locale));
            auditBuilder.appendIfChanged(ContainerControlAuditResources.LONG_VUL_THRESHOLD_NEGLIGIBLE, ContainerControlAuditResources.getActionResource(lastCctrlHost.getVulnerabilitiesThresholdNegligibleCount()).getString(locale),
                    ContainerControlAuditResources.getActionResource(cctrlHost.getVulnerabilitiesThresholdNegligibleCount()).getString(locale));
            auditBuilder.appendIfChanged(ContainerControlAuditResources.LONG_VUL_THRESHOLD_UNKNOWN, ContainerControlAuditResources.getActionResource(lastCctrlHost.getVulnerabilitiesThresholdUnknownCount()).getString(locale),
                    ContainerControlAuditResources.getActionResource(cctrlHost.getVulnerabilitiesThresholdUnknownCount()).getString(locale));
        }
    }

    @Override
    public void getChangedDescriptionOverrides(Host configurationHost, AuditBuilder auditBuilder, Date lastContactTime, Document agentConfiguration, Host lastObject, Date lastObjectContactDate,
            Document lastAgentConfiguration, boolean hideUnlicensed, TNSession session) throws Exception {
        // do nothing as of now
    }

    /**
     * Adds nothing, so no extra objects are joined into the host's audit.
     */
    @Override
    public void getRelatedForAudit(Host host, List<PersistentObject<ITNSession>> addTo, TNSession session) throws SQLException {
        // do nothing
    }

    /**
     * Adds a join on ContainerControlHost to host queries built with this criteria.
     */
    @Override
    public void addJoinForExtension(Criteria criteria) {
        criteria.join(ContainerControlHost.class);
    }

    /**
     * Returns the cached extension from the host's properties after pointing it back at host, or
     * creates and caches a new one. Repeated calls therefore return the same object until the
     * property is replaced.
     */
    @Override
    public HostExtension getExtension(Host host) {
        ContainerControlHost returnObj = null;
        if (host.containsProperty("containercontrolhosts")) {
            returnObj = (ContainerControlHost) host.getProperty("containercontrolhosts");
            returnObj.setHost(host);
        } else {
            returnObj = createNewContainerControlHost(host);

        }
        return returnObj;
    }

    /**
     * Saves only the extension record. A cached extension is marked new when createObjects is set,
     * and its host ID is synced before saving. If no extension is cached, or the cached entry is
     * null, a new one is created and saved only when createObjects is true; otherwise nothing is
     * written.
     */
    @Override
    public void saveExtension(Host host, boolean createObjects, ITNSession session) throws SQLException {
        ContainerControlHost hostExt;
        if (host.containsProperty("containercontrolhosts")) {

            hostExt = (ContainerControlHost) host.getProperty("containercontrolhosts");
            if (hostExt != null) {
                if (createObjects) {
                    hostExt.setNew(true);
                }
                // Copies the host's ID only when the two differ, so the record is saved under the
                // host's current ID.
                if (!host.getHostID().equals(hostExt.getHostID())) {
                    hostExt.setHostID(host.getHostID());
                }
                hostExt.saveExtensionOnly(session);
            } else {
                if (createObjects) {
                    hostExt = createNewContainerControlHost(host);
                    hostExt.saveExtensionOnly(session);
                }
            }
        } else if (createObjects) {
            hostExt = createNewContainerControlHost(host);
            hostExt.saveExtensionOnly(session);
        }
    }

    /**
     * Marks a cached extension's properties as new. A host without one is left alone, and no
     * extension is created.
     */
    @Override
    public void setPropertiesToNew(Host host) {
        if (host.containsProperty("containercontrolhosts")) {
            ContainerControlHost hostExt = (ContainerControlHost) host.getProperty("containercontrolhosts");
            hostExt.setPropertiesToNew();
        }
    }

    /**
     * Links the new extension in both directions. It stores the host ID and the host, and the
     * host's property map stores it under containercontrolhosts, the key that getExtension,
     * saveExtension and setPropertiesToNew look up.
     */
    private ContainerControlHost createNewContainerControlHost(Host host) {
        ContainerControlHost returnObj;
        returnObj = new ContainerControlHost();
        returnObj.setHostID(host.getHostID());
        returnObj.setHost(host);

        host.getProperties().put("containercontrolhosts", returnObj);
        return returnObj;
    }

    /**
     * Records Container Control support in both maps. If the agent sends a bitmap and is at or
     * above the capability-mask version, the CCTRL bit decides. Otherwise, an agent at or above
     * the Container Control version counts as supporting it. Older agents leave both maps
     * untouched.
     */
    @Override
    public void setCapabilities(Integer capabilityBitMap, AgentVersion agentVersion, String componentList, Map<ModuleCode, Boolean> moduleEnabledMap,
            Map<Host.CapabilityMap.IAgentCapability, Boolean> agentCapabilityMap, boolean optimizedDSAType, TNSession session) {

        if (capabilityBitMap != null && agentVersion.compareTo(AgentVersionInfo.agentVersionSupportingCapabilityMask) >= 0) {
            // Agent reports feature capabilities as a bitmap

            boolean component = (capabilityBitMap & AgentCapability.CCTRL.getCapabilityValue()) != 0;
            moduleEnabledMap.put(ContainerControlPluginConstants.CCTRL, component);
            agentCapabilityMap.put(AgentCapability.CCTRL, component);
        } else if (agentVersion.compareTo(ContainerControlPluginConstants.agentVersionSupportingContainerControl) >= 0) {
            moduleEnabledMap.put(ContainerControlPluginConstants.CCTRL, true);
            agentCapabilityMap.put(AgentCapability.CCTRL, Boolean.TRUE);
        }
    }

    /**
     * Left empty; the reported version is not stored for Container Control.
     */
    @Override
    public void setAgentReportedVersion(Host host, String agentReportedVersion) {
        // do nothing as of now
    }

    /**
     * Left empty; deleting a host removes no Container Control records here.
     */
    @Override
    public void deleteWithoutConstraints(Host host, TNSession session) throws SQLException {
        // do nothing
    }

    /**
     * The bulk form by host IDs is empty as well.
     */
    @Override
    public void deleteWithoutConstraints(List<Integer> hostIDs, TNSession session) throws SQLException {
        // do nothing
    }
}
