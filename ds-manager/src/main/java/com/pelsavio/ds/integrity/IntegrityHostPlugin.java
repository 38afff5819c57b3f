/*
 * Adds integrity-monitoring behaviour to each Host through plugin callbacks. It stores summary
 * dates, a status light and tooltip, and reports whether a host has its own integrity
 * configuration. It writes audit text for assigned rules and overrides, keeps the IntegrityHost
 * extension object under the "integrityhosts" host property, and turns the agent's capability
 * bitmap into module and capability flags. It also removes per-host Entity data either at once or
 * in a deferred task. mergeSummaryFields reads the summary keys that populateSummaryFields stores,
 * so populateSummaryFields must run first on the host and on any child. The deferred delete reuses
 * the direct delete inside a new tenant session.
 */
package com.pelsavio.ds.integrity;

import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.AgentVersionInfo;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.ActiveHostError;
import com.dranotix.manager.core.db.FeatureReportingObject;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostExtension;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.hostobjects.AgentState;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ConfigurationInformationProvider;
import com.dranotix.manager.core.util.DSTelemetryUtils;
import com.dranotix.manager.core.util.ISecurityProfileChainData;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.integrity.db.Entity;
import com.pelsavio.ds.integrity.db.EntityPeer;
import com.pelsavio.ds.integrity.db.HostIntegrityRule;
import com.pelsavio.ds.integrity.db.HostIntegrityRulePeer;
import com.pelsavio.ds.integrity.db.IntegrityHost;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverridePeer;
import com.pelsavio.ds.integrity.db.IntegritySecurityProfile;
import com.pelsavio.ds.integrity.db.general.AgentCapability;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingHidden;
import com.pelsavio.ds.integrity.resources.IntegrityAuditResources;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.api.SystemSettingManager;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.manager.core.featureflags.DsmFeatureFlags;
import com.pelsavio.manager.core.telemetry.HostDeleteAsyncTelemetryEvent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Functionality the IntegrityManagement needs to add to the Host class.
 */
public class IntegrityHostPlugin extends Host.HostPlugin {
    /**
     * Shared logger, used by the deferred delete for its debug trace and its failure warning.
     */
    protected static final Log log = LogFactory.getLog(IntegrityHostPlugin.class);

    /**
     * Stores three date summaries taken from the host's own IntegrityHost extension: last event
     * fetch, last scan complete and last full baseline. It then hands off to populateSummaryIM,
     * which sets the status tooltip and light from configurationHost's settings.
     */
    public void populateSummaryFields(Host host, Host configurationHost, ConfigurationInformationProvider cip,
                                      SecurityProfile hostsSecurityProfile, List<ActiveHostError> filteredActiveHostError,
                                      boolean showInheritance, AgentState agentState, ISecurityProfileChainData securityProfileChainData,
                                      Map<String, Set<String>> agentVersionToFeatures,
                                      Map<String, Object> pluginDataMap, TNSession session) throws SQLException {
        // Summary.  Just a few fields.
        Namespace ns = IntegrityPluginConstants.NAMESPACE;
        // The localized NA text is passed to every MultiDate.set call below along with the stored
        // date.
        String na = PlatformResources.NA.getString(session);
        // Dates come from host, not configurationHost, so they describe the host being summarized
        // even when its configuration is read from another host.
        IntegrityHost integrityHost = (IntegrityHost) host.getExtension(ns);

        // last IM event fetch time
        Host.MultiDate m = new Host.MultiDate();
        m.set(session, integrityHost.getLastIntegrityLogFetch(), na);
        // The fetch time is stored three ways: the MultiDate itself, its smart string and its time
        // as a Long. mergeSummaryFields reads all three keys back. Scan and baseline times get
        // only the MultiDate key.
        host.addSummaryProperty(ns, "summaryLastIMEventFetch", m);
        host.addSummaryProperty(ns, "summaryLastIMEventFetchSmart", m.getSmartString());

        host.addSummaryProperty(ns, "summaryLastIMEventFetchLong", new Long(m.getTime()));

        // last IM scan complete time
        m = new Host.MultiDate();
        m.set(session, integrityHost.getLastIntegrityScanComplete(), na);
        host.addSummaryProperty(ns, "summaryLastIMScanComplete", m);

        // last Full Baseline completion
        m = new Host.MultiDate();
        m.set(session, integrityHost.getLastFullBaselineComplete(), na);
        host.addSummaryProperty(ns, "summaryLastFullBaselineComplete", m);

        // Argument order differs from this method's own parameters, because populateSummaryIM
        // takes cip before configurationHost.
        populateSummaryIM(host, cip, configurationHost, hostsSecurityProfile, filteredActiveHostError, showInheritance,
                          securityProfileChainData, agentVersionToFeatures, session);
    }

    /**
     * With a child host, each merged date is built from the two hosts' stored MultiDates through
     * the two-argument constructor. Without a child, the host's own values are copied under the
     * Merged keys, so readers can always use the Merged keys. Both paths need
     * populateSummaryFields to have run on the host, and also on the child when there is one.
     */
    public void mergeSummaryFields(Host host, Host childHost, TNSession session) {
        Namespace ns = IntegrityPluginConstants.NAMESPACE;
        if (childHost != null) {
            // Merge the host's dates with the child's dates.
            Host.MultiDate m = new Host.MultiDate((Host.MultiDate) host.getSummaryProperty(ns.toString(), "summaryLastIMEventFetch"),
                                        (Host.MultiDate) childHost.getSummaryProperty(ns.toString(), "summaryLastIMEventFetch"), session);
            // The merged fetch time again gets the object, smart-string and Long forms, matching
            // the unmerged keys.
            host.addSummaryProperty(ns, "summaryMergedLastIMEventFetch", m);
            host.addSummaryProperty(ns, "summaryMergedLastIMEventFetchSmart", m.getSmartString());
            host.addSummaryProperty(ns, "summaryMergedLastIMEventFetchLong", new Long(m.getTime()));

            m = new Host.MultiDate((Host.MultiDate) host.getSummaryProperty(ns.toString(), "summaryLastIMScanComplete"),
                              (Host.MultiDate) childHost.getSummaryProperty(ns.toString(), "summaryLastIMScanComplete"), session);
            host.addSummaryProperty(ns, "summaryMergedLastIMScanComplete", m);

            m = new Host.MultiDate((Host.MultiDate) host.getSummaryProperty(ns.toString(), "summaryLastFullBaselineComplete"),
                              (Host.MultiDate) childHost.getSummaryProperty(ns.toString(), "summaryLastFullBaselineComplete"), session);
            host.addSummaryProperty(ns, "summaryMergedLastFullBaselineComplete", m);
        } else {
            // No child: the five stored values are copied unchanged, so each Merged key mirrors
            // the host's own key.
            host.addSummaryProperty(ns, "summaryMergedLastIMEventFetch", host.getSummaryProperty(ns.toString(), "summaryLastIMEventFetch"));
            host.addSummaryProperty(ns, "summaryMergedLastIMEventFetchSmart", host.getSummaryProperty(ns.toString(), "summaryLastIMEventFetchSmart"));
            host.addSummaryProperty(ns, "summaryMergedLastIMEventFetchLong", host.getSummaryProperty(ns.toString(), "summaryLastIMEventFetchLong"));
            host.addSummaryProperty(ns, "summaryMergedLastIMScanComplete",
                                    host.getSummaryProperty(ns.toString(), "summaryLastIMScanComplete"));
            host.addSummaryProperty(ns, "summaryMergedLastFullBaselineComplete",
                                    host.getSummaryProperty(ns.toString(), "summaryLastFullBaselineComplete"));
        }
    }

    /**
     * Decides the status through a chain of early returns, then works out on/off, the overrides
     * flag, the tooltip and the light. The light is GREEN only when the install state is really on
     * and at least one rule is counted. Every other outcome that reaches the end gets GREY.
     */
    private void populateSummaryIM(Host host, ConfigurationInformationProvider cip, Host configurationHost,
                                   SecurityProfile hostsSecurityProfile, List<ActiveHostError> filteredActiveHostError,
                                   boolean showInheritance, ISecurityProfileChainData securityProfileChainData,
                                   Map<String, Set<String>> agentVersionToFeatures, TNSession session) throws SQLException {
        // Hosts that cannot run an agent get a blank tooltip and Light.NONE, and none of the later
        // checks run.
        if (!host.canRunAgent()) {
            host.setSummaryState(IntegrityPluginConstants.IM, "", FeatureReportingObject.Light.NONE, false, null, session);
            return;
        }

        // for this virtual type, leave the status blank and let the merge happen
        if (host.getVirtualType() == 3) {
            host.setSummaryState(IntegrityPluginConstants.IM, "", FeatureReportingObject.Light.NONE, false, null, session);
            return;
        }
        // DSVA-based hosts need platform, endpoint and activation checks
        if (Host.isDSVABasedType(host.getVirtualType())) {
            // The platform comes from configurationHost's virtual host type, normalized before the
            // check. isDSVABasedType is passed as true, so a non-Windows platform depends on the
            // enableAgentlessLinuxIM hidden setting.
            String normalizedPlatform = StringUtilities.normalizeVMwarePlatformName(configurationHost.getVirtualHostType());
            AgentVersion agentVersion = host.getAgentVersion();
            if (!isIMSupportedOnPlatform(normalizedPlatform, true, agentVersion, session)) {
                host.setSummary(IntegrityPluginConstants.IM, PlatformResources.NOT_SUPPORTED.getString(session), FeatureReportingObject.Light.NOT_SUPPORTED, false, session);
                return;
            }
            // The endpoint check is made against configurationHost in the session's context and
            // also yields NOT_SUPPORTED.
            if (!host.isVirtualAgentEndpointCapable(configurationHost, session.getContext())) {
                host.setSummary(IntegrityPluginConstants.IM, PlatformResources.NOT_SUPPORTED.getString(session), FeatureReportingObject.Light.NOT_SUPPORTED, false, session);
                return;
            }
            // NOT_ACTIVATED with a grey light is set only when both activation checks fail. Either
            // one passing lets the host go on to the state checks.
            if (!host.isNSX(session.getContext()) && !host.getCachedVirtualDsva(session.getContext()).getRegisteredWithNSX()) {
                host.setSummary(IntegrityPluginConstants.IM, PlatformResources.NOT_ACTIVATED.getString(session), FeatureReportingObject.Light.GREY, false, session);
                return;
            }
        }

        // These two checks run only in inheritance mode. If either one fails, the method ends here
        // and sets no further summary of its own.
        if (showInheritance) {
            if (isDisabledInCombinedMode(configurationHost, host, IntegrityPluginConstants.IM, IntegrityPluginConstants.FEATURE_ICON_IM, session)) {
                return;
            }
            if (!host.passPreCheck(IntegrityPluginConstants.IM, IntegrityPluginConstants.FEATURE_ICON_IM, session)) {
                return;
            }
        }

        // Defaults are off, overriding, and blank text. overrides becomes false only for state -1,
        // and a provider that reports an override sets it back to true.
        boolean on = false;
        boolean overrides = true;
        String tooltip = "";
        String extraOnOffInfo = "";

        // The state is read from configurationHost's extension, unlike the dates in
        // populateSummaryFields, which use host.
        IntegrityHost integrityHost = (IntegrityHost) configurationHost.getExtension(IntegrityPluginConstants.NAMESPACE);
        boolean justShowToolTipAsInherited = false;

        // State codes as handled here: -1 shows INHERITED and, in inheritance mode, resolves
        // through the profile chain. 0 is on, with real-time text only when canIMSupportRT allows
        // it. 1 is on. 2 stays off. Any other value stays off with an UNKNOWN tooltip.
        switch (integrityHost.getSystemIntegrityState()) {
        case -1:
            tooltip = PlatformResources.INHERITED.getString(session);
            overrides = false;
            if (showInheritance) {
                // The profile list stays null when the host has no security profile, and
                // getEffectiveSystemIntegrityState then receives null.
                List<IntegritySecurityProfile> integritySecurityProfilesInChain = null;
                if (hostsSecurityProfile != null) {
                    integritySecurityProfilesInChain = IntegritySecurityProfile.getIntegritySecurityProfiles(
                                                           securityProfileChainData.getProfilesInChainOrder(hostsSecurityProfile.getSecurityProfileID()));
                }
                int effectiveState = integrityHost.getEffectiveSystemIntegrityState(integritySecurityProfilesInChain, host.getCapabilityMapCached(session), session.getContext());
                // An effective state of 0 adds the real-time text without the canIMSupportRT test
                // that the direct case 0 applies. For example, effective 0 gives on=true with
                // REAL_TIME text, effective 1 gives on=true with no extra text, and anything else
                // leaves it off.
                switch (effectiveState) {
                case 0:
                    extraOnOffInfo = PlatformResources.REAL_TIME.getString(session);
                    on = true;
                    break;
                case 1:
                    on = true;
                    break;
                default:
                    break;
                }
            } else {
                // Without inheritance, on stays false and the plain INHERITED tooltip is kept,
                // because the install-state tooltip below is skipped.
                justShowToolTipAsInherited = true;
            }
            break;
        case 0:
            if (integrityHost.canIMSupportRT(session)) {
                extraOnOffInfo = PlatformResources.REAL_TIME.getString(session);
            }
            on = true;
            break;
        case 1:
            on = true;
            break;
        case 2:
            break;
        default:
            tooltip = PlatformResources.UNKNOWN.getString(session);
            break;
        }
        String extraConfigInfo = "";
        // rulesCount stays 0 when there is no provider, so the light cannot be GREEN in that case.
        long rulesCount = 0;
        Integer hostID = configurationHost.getHostID();
        if (cip != null) {
            // Run level 1 counts with getRulesCount and the other levels with ruleCount. Only run
            // level 2 adds the formatted rule text. For example, run level 2 with 4 rules puts
            // RULES formatted with 4 into extraConfigInfo.
            if (cip.getRunLevel() == 1) {
                rulesCount = cip.getRulesCount(hostID, IntegrityPluginConstants.IM);
            } else {
                rulesCount = cip.ruleCount(hostID, IntegrityPluginConstants.IM);
            }
            // A provider-reported override forces overrides to true even when the state was -1.
            if (cip.overrides(hostID, IntegrityPluginConstants.IM)) {
                overrides = true;
            }
            if (cip.getRunLevel() == 2) {
                extraConfigInfo = PlatformResources.RULES.format(session, new Object[] { Long.valueOf(rulesCount)});
            }
        }

        // The fourth argument is the inverse of showInheritance. The result drives both the
        // tooltip and the light.
        Host.ExtensionInstallState installState = host.calculateInstallState(on, IntegrityPluginConstants.IM,
                agentVersionToFeatures, !showInheritance, session);

        /* only need to bother with the tooltip if we aren't just going to display Inherited */
        if (!justShowToolTipAsInherited) {
            // The install-state tooltip replaces whatever text the state switch set, combining the
            // real-time and rule-count extras.
            tooltip = host.makeSummaryInstallState(installState, extraOnOffInfo, extraConfigInfo, session);
        }

        // Example: on with 3 rules gives GREEN, while on with 0 rules, or off with any count,
        // gives GREY.
        host.setSummaryState(IntegrityPluginConstants.IM, tooltip,
                             installState.isReallyOn() && rulesCount > 0 ? FeatureReportingObject.Light.GREEN : FeatureReportingObject.Light.GREY,
                             overrides, filteredActiveHostError, session);
    }

    /**
     * Returns true as soon as any of three counts is positive: settings plus explicit state, rule
     * assignments, then rule overrides. A positive count skips the later queries.
     */
    public boolean hasHostLevelConfiguration(Host host, TNSession session) throws SQLException {
        IntegrityHost integrityHost = (IntegrityHost) host.getExtension(IntegrityPluginConstants.NAMESPACE);

        int overrideCount = countHostLevelIntegrityOverrides(integrityHost, session);
        if (overrideCount > 0) {
            return true;
        }

        overrideCount = countHostLevelIntegrityRuleAssignments(integrityHost, session);
        if (overrideCount > 0) {
            return true;
        }

        overrideCount = countHostLevelIntegrityRuleOverrides(integrityHost, session);
        if (overrideCount > 0) {
            return true;
        }

        return false;
    }

    public static int countHostLevelIntegrityOverrides(IntegrityHost integrityHost, TNSession session) throws SQLException {
        // Any explicit state other than -1 counts as one override. For example, state 1 with 2
        // host-level IM settings gives 3.
        int i = (integrityHost.getSystemIntegrityState() == -1) ? 0 : 1;
        SystemSettingManager manager = Platform.getPlatform(IntegrityPluginConstants.NAMESPACE).getSystemSettingManager();
        // The setting filter comes from the platform's system setting manager, limited to IM
        // settings.
        return integrityHost.countHostLevelSettingsNotIncludingObjectOverride(manager.getSettingFilter(IntegrityPluginConstants.IM), session) + i;
    }

    public static int countHostLevelIntegrityRuleAssignments(IntegrityHost integrityHost, TNSession session) throws SQLException {
        // Counts HostIntegrityRule rows for this host ID. getRelatedForAudit selects the same
        // rows.
        return HostIntegrityRulePeer.doCount(new Criteria().where("HostID", integrityHost.getHostID()), session);
    }

    public static int countHostLevelIntegrityRuleOverrides(IntegrityHost integrityHost, TNSession session) throws SQLException {
        // Counts IntegrityRuleOverride rows for this host ID. getRelatedForAudit also selects
        // these.
        return IntegrityRuleOverridePeer.doCount(new Criteria().where("HostID", integrityHost.getHostID()), session);
    }

    /**
     * Appends the short IM tooltip only when ManagerGlobals.isVisible allows IM for this flag and
     * context. The tooltip must already have been set by the summary code.
     */
    public void getFullDescriptionHeader(Host host, AuditBuilder a, boolean hideUnlicensedModulesAuditDesc, TNSession session) {
        if (ManagerGlobals.isVisible(IntegrityPluginConstants.IM, hideUnlicensedModulesAuditDesc, session.getContext())) {
            a.append(IntegrityAuditResources.SYSTEMINTEGRITY, host.getSummaryTooltipShort(IntegrityPluginConstants.IM));
        }
    }

    /**
     * Writes a heading at depth 0 and one rule name per line at depth 1. It writes NONE when no
     * rule resolves, then a blank line.
     */
    public void getFullDescriptionBody(Host host, AuditBuilder a, Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
    throws Exception {
        if (ManagerGlobals.isVisible(IntegrityPluginConstants.IM, hideUnlicensedModulesAuditDesc, session.getContext())) {
            ResourceManager rm = ResourceManager.getInstance(session.getLocale(), IntegrityPluginConstants.NAMESPACE);
            a.setDepth(0);
            a.append(rm.getString("all.audit.host.integrityRules"));
            a.setDepth(1);
            List<IntegrityRule> integrityRules = getIntegrityRulesFromAudit(snapshot, date, session);
            for (IntegrityRule rule : integrityRules) {
                a.append(rule.getFullName());
            }
            if (integrityRules.isEmpty()) {
                a.append(PlatformResources.NONE.getString(session));
            }
            a.append(""); // blank line after the section
        }
    }

    /**
     * Collects rule IDs from the HostIntegrityRule rows in the snapshot and loads each rule as it
     * stood at date. Rules that history cannot return are dropped. IDs are kept in a list, so a
     * rule listed twice in the snapshot appears twice.
     */
    public static List<IntegrityRule> getIntegrityRulesFromAudit(Document snapshot, Date date, TNSession session) throws Exception {
        List<IntegrityRule> integrityRules = new ArrayList<IntegrityRule>();
        List<Integer> integrityRuleIDs = new ArrayList<Integer>();
        List<HostIntegrityRule> hostIntegrityRules = SystemEventPeer.<HostIntegrityRule>getPersistentObjectsFromSnapshot(HostIntegrityRule.class, snapshot);
        for (HostIntegrityRule hir : hostIntegrityRules) {
            integrityRuleIDs.add(hir.getIntegrityRuleID());
        }
        for (Integer id : integrityRuleIDs) {
            IntegrityRule ir = SystemEventPeer.getPersistentObjectFromHistory(IntegrityRule.class, id, date, session);
            if (ir != null) {
                integrityRules.add(ir);
            }
        }

        // Sorting ignores case, so "alpha" comes before "Beta".
        Collections.sort(integrityRules, (o1, o2) -> o1.getFullName().compareToIgnoreCase(o2.getFullName()));

        return integrityRules;
    }

    /**
     * The override section is written by IntegrityRuleOverridePeer, and only when IM is visible.
     */
    public void getFullDescriptionForOverrides(Host host, AuditBuilder a, Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
    throws Exception {
        if (ManagerGlobals.isVisible(IntegrityPluginConstants.IM, hideUnlicensedModulesAuditDesc, session.getContext())) {
            IntegrityRuleOverridePeer.getFullDescription(a, date, snapshot, session);
        }
    }

    /**
     * appendIfChanged gets the previous and current short tooltips so the header can show the
     * change.
     */
    public void getChangedDescriptionHeader(Host host, Host last, AuditBuilder a, boolean hideUnlicensedModulesAuditDesc, TNSession session) {
        if (ManagerGlobals.isVisible(IntegrityPluginConstants.IM, hideUnlicensedModulesAuditDesc, session.getContext())) {
            a.appendIfChanged(IntegrityAuditResources.SYSTEMINTEGRITY,
                              last.getSummaryTooltipShort(IntegrityPluginConstants.IM),
                              host.getSummaryTooltipShort(IntegrityPluginConstants.IM));
        }
    }

    /**
     * Compares the sets of rule IDs in the old and new snapshots. New IDs produce "assigned" lines
     * and vanished IDs produce "unassigned" lines. Both kinds are looked up in history at date,
     * and IDs that resolve to null write nothing.
     */
    public void getChangedDescriptionBody(Host host, AuditBuilder a,
                                          Date date, Document snapshot,
                                          Host lastObject, Date lastDate, Document lastSnapshot,
                                          boolean hideUnlicensedModulesAuditDesc, TNSession session)
    throws Exception {
        if (ManagerGlobals.isVisible(IntegrityPluginConstants.IM, hideUnlicensedModulesAuditDesc, session.getContext())) {
            ResourceManager rm = ResourceManager.getInstance(session.getLocale(), IntegrityPluginConstants.NAMESPACE);

            List<HostIntegrityRule> wasHostIntegrityRules = SystemEventPeer.<HostIntegrityRule>getPersistentObjectsFromSnapshot(HostIntegrityRule.class, lastSnapshot);
            List<HostIntegrityRule> isHostIntegrityRules = SystemEventPeer.<HostIntegrityRule>getPersistentObjectsFromSnapshot(HostIntegrityRule.class, snapshot);
            // Sets collapse duplicate IDs. For example, was {5,7} and is {7,9} give 9 assigned, 5
            // unassigned, and nothing for 7.
            HashSet<Integer> wasIntegrityRuleIDs = new HashSet<Integer>();
            HashSet<Integer> isIntegrityRuleIDs = new HashSet<Integer>();
            for (HostIntegrityRule s : wasHostIntegrityRules) {
                wasIntegrityRuleIDs.add(s.getIntegrityRuleID());
            }
            for (HostIntegrityRule s : isHostIntegrityRules) {
                isIntegrityRuleIDs.add(s.getIntegrityRuleID());
            }
            for (Integer id : isIntegrityRuleIDs) {
                if (!wasIntegrityRuleIDs.contains(id)) {
                    IntegrityRule rule = SystemEventPeer.getPersistentObjectFromHistory(IntegrityRule.class, id, date, session);
                    if (rule != null) {
                        a.append(rm.format("all.audit.host.integrityRuleAssigned", new Object[] { rule.getFullName() }));
                    }
                }
            }
            for (Integer id : wasIntegrityRuleIDs) {
                if (!isIntegrityRuleIDs.contains(id)) {
                    IntegrityRule ir = SystemEventPeer.getPersistentObjectFromHistory(IntegrityRule.class, id, date, session);
                    if (ir != null) {
                        a.append(rm.format("all.audit.host.integrityRuleUnassigned", new Object[] { ir.getFullName() }));
                    }
                }
            }
        }
    }

    /**
     * The override differences between the two snapshots are written by IntegrityRuleOverridePeer,
     * and only when IM is visible.
     */
    public void getChangedDescriptionOverrides(Host host, AuditBuilder a, Date date, Document snapshot,
            Host lastObject, Date lastDate, Document lastSnapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws Exception {
        if (ManagerGlobals.isVisible(IntegrityPluginConstants.IM, hideUnlicensedModulesAuditDesc, session.getContext())) {
            IntegrityRuleOverridePeer.getChangedDescription(a, date, snapshot, lastDate, lastSnapshot, session);
        }
    }

    /**
     * Adds the host's rule assignments and then its rule overrides to the audit list, keyed by
     * host ID.
     */
    public void getRelatedForAudit(Host host, List<PersistentObject<ITNSession>> addTo, TNSession session) throws SQLException {
        Integer hostID = host.getHostID();
        addTo.addAll(HostIntegrityRulePeer.doSelect(new Criteria().where("HostID", hostID), session));
        addTo.addAll(IntegrityRuleOverridePeer.doSelect(new Criteria().where("HostID", hostID), session));
    }

    public void addJoinForExtension(Criteria criteria) {
        // Adds IntegrityHost to the join of the given host query.
        criteria.join(IntegrityHost.class);
    }

    /**
     * Reuses the stored extension, resetting its host reference on each call. If none is stored,
     * it creates one and stores it under the same key, so later calls find it.
     */
    public HostExtension getExtension(Host host) {
        IntegrityHost integrityHost;
        if (host.containsProperty("integrityhosts")) {
            integrityHost = (IntegrityHost) host.getProperty("integrityhosts");
            integrityHost.setHost(host);
        } else {
            integrityHost = createNewIntegrityHost(host);
        }
        return integrityHost;
    }

    /**
     * Saves the stored extension when there is one. createExtension marks it new, or creates one
     * when the property is missing or null. Without createExtension and with no stored object,
     * nothing is saved.
     */
    public void saveExtension(Host host, boolean createExtension, ITNSession session) throws SQLException {
        if (host.containsProperty("integrityhosts")) {
            IntegrityHost integrityHost = (IntegrityHost) host.getProperty("integrityhosts");
            if (integrityHost != null) {
                if (createExtension) {
                    integrityHost.setNew(true);
                }
                // Copies the host's ID onto the extension when they differ. The host ID must be
                // non-null here because equals is called on it.
                if (!host.getHostID().equals(integrityHost.getHostID())) {
                    integrityHost.setHostID(host.getHostID());
                }
                integrityHost.saveExtensionOnly(session);
            } else if (createExtension) {
                integrityHost = createNewIntegrityHost(host);
                integrityHost.saveExtensionOnly(session);
            }
        } else if (createExtension) {
            IntegrityHost integrityHost = createNewIntegrityHost(host);
            integrityHost.saveExtensionOnly(session);
        }
    }

    /**
     * Acts only on an extension that already exists and never creates one.
     */
    public void setPropertiesToNew(Host host) {
        if (host.containsProperty("integrityhosts")) {
            IntegrityHost integrityHost = (IntegrityHost) host.getProperty("integrityhosts");
            integrityHost.setPropertiesToNew();
        }
    }

    /**
     * Copies the host ID, sets the back-reference, and stores the new object in the host's
     * property map under the key that getExtension, saveExtension and setPropertiesToNew check.
     */
    private IntegrityHost createNewIntegrityHost(Host host) {
        IntegrityHost integrityHost = new IntegrityHost();
        integrityHost.setHostID(host.getHostID());
        integrityHost.setHost(host);
        host.getProperties().put("integrityhosts", integrityHost);
        return integrityHost;
    }

    /**
     * With a bitmap and an agent new enough for capability masks, IM requires the IM bit and
     * platform support. IM_RT is forced TRUE for agents that have the IM bit but are older than
     * the RT-mask version, and otherwise follows its own bit. Without a usable mask, agents at or
     * above the system-integrity version get IM TRUE and IM_RT is not set, and older agents get
     * nothing. agentVersion must be non-null, since it is compared on every path.
     */
    public void setCapabilities(Integer bitmap, AgentVersion agentVersion, String platform,
                                Map<ModuleCode, Boolean> moduleMap, Map<Host.CapabilityMap.IAgentCapability, Boolean> capabilityMap,
                                boolean isDSVABasedType, TNSession session) {
        if (bitmap != null && agentVersion.compareTo(AgentVersionInfo.agentVersionSupportingCapabilityMask) >= 0) {
            // canIM needs both the IM bit and platform support, and the same value is written to
            // the module map and the capability map.
            boolean canIM = (bitmap & AgentCapability.IM.getCapabilityValue()) != 0 &&
                            isIMSupportedOnPlatform(platform, isDSVABasedType, agentVersion, session);
            moduleMap.put(IntegrityPluginConstants.IM, canIM);
            capabilityMap.put(AgentCapability.IM, canIM);
            // The IM_RT decision checks only the bitmap and agent version, not platform support.
            if ((bitmap & AgentCapability.IM.getCapabilityValue()) != 0 && agentVersion.compareTo(AgentVersionInfo.agentVersionSupportingRTCapabilityMask) < 0) {
                capabilityMap.put(AgentCapability.IM_RT, Boolean.TRUE);
            } else {
                capabilityMap.put(AgentCapability.IM_RT, (bitmap & AgentCapability.IM_RT.getCapabilityValue()) != 0);
            }
        } else if (agentVersion.compareTo(IntegrityPluginConstants.agentVersionSupportingSystemIntegrity) >= 0) {
            // Agent that supports IM but reports no capability mask.
            moduleMap.put(IntegrityPluginConstants.IM, Boolean.TRUE);
            capabilityMap.put(AgentCapability.IM, Boolean.TRUE);
        }
    }

    /**
     * Agent-based hosts are always supported, and so are DSVA-based hosts on a Windows platform.
     * Other DSVA-based platforms depend on the enableAgentlessLinuxIM hidden setting.
     */
    private boolean isIMSupportedOnPlatform(String platform, boolean isDSVABasedType,
                                            AgentVersion agentVersion, TNSession session) {
        boolean isPlatformSupported = true;
        if (isDSVABasedType) {
            if ((StringUtilities.isWindowsHostPlatform(platform))) {
                isPlatformSupported = true;
            } else {
                isPlatformSupported = Settings.loadSystemSettingAsBoolean(IntegritySettingHidden.enableAgentlessLinuxIM, session);
            }
        }
        return isPlatformSupported;
    }


    /**
     * Keeps the time the agent first reported a version supporting the viewable baseline. A
     * downgrade below that version clears it, and a first report at or above it sets it to now. It
     * is left alone when already set and still supported, or unset and still unsupported.
     */
    public void setAgentReportedVersion(Host host, String agentVersion) {
        IntegrityHost integrityHost = (IntegrityHost) host.getExtension(IntegrityPluginConstants.NAMESPACE);
        AgentVersion newAgentVersion = Host.getAgentVersion(agentVersion);
        if (integrityHost.getBeganSupportingViewableBaseline() != null) {
            if (newAgentVersion.compareTo(IntegrityPluginConstants.agentVersionSupportingViewableBaseline) < 0) {
                integrityHost.setBeganSupportingViewableBaseline(null);
            }
        } else if (newAgentVersion.compareTo(IntegrityPluginConstants.agentVersionSupportingViewableBaseline) >= 0) {
            integrityHost.setBeganSupportingViewableBaseline(new Date());
        }
    }

    /**
     * Removes integrity monitoring specific data without checking constraints.
     */
    public void deleteWithoutConstraints(Host host, TNSession session) throws SQLException {
        // Wraps the single host ID in a one-element list and uses the list version.
        deleteWithoutConstraints(Collections.singletonList(host.getHostID()), session);
    }

    public void deleteWithoutConstraints(List<Integer> hostIds, TNSession session) throws SQLException {
        // The upgrade phase is read on every call. Phase 0 keeps the Entity rows and nulls their
        // AGENTENTITYID, and any other phase deletes them. For example, hosts [12,15] in phase 0
        // are updated, while in phase 1 they are deleted.
        final int updatePhase = Settings.loadSystemSettingAsInt(SystemSettingHidden.integrityMonitoringEventUpgradePhase, session);
        Where hostIdWhere = Entity.HOSTID_COLUMN.in(hostIds);
        if (updatePhase == 0) {
            // In phase 0 the Entity rows are kept; only their AGENTENTITYID is cleared.
            Values values = new Values();
            values.add(Entity.AGENTENTITYID_COLUMN, null);
            EntityPeer.doUpdate(values, hostIdWhere, session);
        } else {
            EntityPeer.doDelete(hostIdWhere, session);
        }
    }

    @Override
    public boolean supportDeleteWithoutConstraintsAsync(TNSession session) {
        // The flag is evaluated per tenant ID, with 0 when the session has no tenant info and
        // false as the default.
        if (!FeatureFlagClient.instance().boolVariation(DsmFeatureFlags.IMDATA_ASYNC_DELETE.getKey(),
                session.getTenantInfo() == null ? Integer.valueOf(0) : session.getTenantInfo().getID(), false)) {
            return false;
        }
        return true;
    }

    @Override
    public void deleteWithoutConstraintsAsync(List<Integer> hostIds, TNSession session) throws SQLException {
        log.debug("try to delete integrity monitoring data of terminated host asynchronously.");
        // The tenant ID is read now for use inside the deferred task. Unlike
        // supportDeleteWithoutConstraintsAsync, this line needs tenant info to be present.
        Integer tenantID = session.getTenantInfo().getID();
        // Timing starts before scheduling, so the reported duration covers the wait until changes
        // are visible as well as the delete.
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // The deletion is deferred through performWhenChangesVisibleAsync rather than run in the
        // caller's session.
        session.performWhenChangesVisibleAsync(() -> {
            // Starts empty so the failure event still has a GUID value if the tenant lookup
            // throws.
            String tenantGUID = "";
            try {
                SystemContext sysContext = Tenants.getTenantSystemContext(tenantID);
                tenantGUID = sysContext.getTenantInfo().getTenantGUID();
                // A new session from the tenant's system context does the delete and is closed by
                // try-with-resources. The caller's session is not used inside the task.
                try (TNSession tnSession = sysContext.beginConnection()) {
                    deleteWithoutConstraints(hostIds, tnSession);
                }
                stopWatch.stop();
                DSTelemetry.getInstance().publishTelemetryEvent(
                    new HostDeleteAsyncTelemetryEvent.Builder()
                        .withCategory(DSTelemetryUtils.Category.INTEGRITY_MONITORING)
                        .withDuration(stopWatch.getTime())
                        .withHostsNum(hostIds.size())
                        .withAsyncDeletedSuccess(true)
                        .withHostIds(new ArrayList<>(hostIds))
                        .withTenantGuid(tenantGUID)
                );
            } catch (Exception e){
                // On failure the same event is published with success false. The stopwatch was not
                // stopped, so the duration is the time elapsed so far.
                DSTelemetry.getInstance().publishTelemetryEvent(
                    new HostDeleteAsyncTelemetryEvent.Builder()
                        .withCategory(DSTelemetryUtils.Category.INTEGRITY_MONITORING)
                        .withDuration(stopWatch.getTime())
                        .withHostsNum(hostIds.size())
                        .withAsyncDeletedSuccess(false)
                        .withHostIds(new ArrayList<>(hostIds))
                        .withTenantGuid(tenantGUID)
                );
                // The exception is logged with the host IDs and not rethrown, so the caller of the
                // async delete is not told of the failure.
                log.warn("There is a exception when deleting integrity monitoring data. The host ids:" + hostIds.toString() + ". Clean the data in maintenance job. ", e);
            }
        });
    }

}
