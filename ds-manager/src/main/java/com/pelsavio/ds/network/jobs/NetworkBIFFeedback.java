/*
 * Builds the network-protection section of a periodic feedback report and appends it as an XML
 * fragment to the server entry of the report's first product. addBIFdata runs a fixed sequence of
 * queries in one tenant session. It counts event logs, separates customized DPI rules from default
 * ones, and reads per-host settings for active hosts. Only when a new whole hour has begun since
 * the stored last run time does it add per-rule event sums and distinct-host counts for that
 * window. All results go into one NetworkFeedbackData object, and default rules sit in a map keyed
 * by PayloadFilter2ID that both counting passes update in place. When the host-IPS telemetry flag
 * is on, each host also publishes a telemetry event, and policy-chain lookups are cached per
 * security profile across the host loop.
 */
package com.pelsavio.ds.network.jobs;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.BIFFeedbackPlugin;
import com.dranotix.manager.core.util.ISecurityProfileChainData;
import com.dranotix.manager.core.util.SecurityProfileChainData;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.NetworkSecurityProfile;
import com.pelsavio.ds.network.db.Counter3;
import com.pelsavio.ds.network.db.Counter3Peer;
import com.pelsavio.ds.network.db.HostInterfacePayloadFilter2;
import com.pelsavio.ds.network.db.HostInterfacePayloadFilter2Peer;
import com.pelsavio.ds.network.db.HostPayloadFilter2Peer;
import com.pelsavio.ds.network.db.NetworkHost;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2Peer;
import com.pelsavio.ds.network.db.settings.DeepPacketInspectionSettingEditable;
import com.pelsavio.ds.network.db.settings.FirewallSettingEditable;
import com.pelsavio.ds.network.jobs.object.bif.NetworkFeedbackData;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.manager.core.cloud.api.CloudResourceType;
import com.pelsavio.manager.core.events.EventsComponentFactory;
import com.pelsavio.manager.core.featureflags.DsmFeatureFlags;
import com.pelsavio.manager.core.rest.object.bif.BIFData;
import com.pelsavio.manager.core.telemetry.HostIPSInfoTelemetryEvent;

import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * A plug-in hook for the feedback job. Every working value lives in locals and in maps passed
 * between helpers, and the only fields are static finals, so nothing carries over between calls.
 */
public class NetworkBIFFeedback extends BIFFeedbackPlugin {
    // agent state codes counted as active agents
    private static final Integer[] unignoredStateList = {0, 310, 301, 501};
    // virtual types whose child VMs count as active agents
    private static final Integer[] unignoreVirtualTypeList = {4, 5};
    /**
     * These two constants are labels that the GetDPIRuleCount SQL writes into its Action column to
     * mark the prevented and detected branches of the UNION. They are not Counter3 action codes,
     * and the second aggregation loop compares against them.
     */
    private static final int ACTION_PREVENTED = 1;
    private static final int ACTION_DETECTED = 2;

    /**
     * Fills one NetworkFeedbackData and appends it at the end. Each step logs its elapsed time
     * when debug is on, reusing starttime. SQL and JAXB failures are logged and stop the build
     * before the append, so the section is added either whole or not at all.
     */
    @Override
    public void addBIFdata(BIFData data, ILimitedContext context, TNSession tnSession, T0Session t0session) {

        //Firewall packet logs
        long packetLogCount = 0;
        // IPS attack packet logs
        long payloadLogCount = 0;
        long starttime = 0;
        tnSession.getPersistenceInstance();
        try {
            NetworkFeedbackData networkBIFData = new NetworkFeedbackData();

            starttime = System.currentTimeMillis();
            try {
                // The empty Criteria has no filter, so this counts every stored payload log event.
                payloadLogCount = EventsComponentFactory.getEventRetrieval().doCount(EventType.PAYLOADLOG, new Criteria(), tnSession);
            } finally {
                // The finally block records the count even when doCount throws, leaving it at 0.
                // The exception still propagates to the outer catch, which abandons the whole
                // section, so this value only reaches output when the count succeeded.
                NetworkFeedbackData.IPSEventLogCount ipsEventLogCount = new NetworkFeedbackData.IPSEventLogCount(payloadLogCount);
                networkBIFData.setIPSEventLogCount(ipsEventLogCount);
            }
            if (log.isDebugEnabled()) {
                log.debug("BIF::NetworkFeedback - Build IPSEventLogCount in " + (System.currentTimeMillis() - starttime) + " ms");
            }

            starttime = System.currentTimeMillis();
            try {
                // Same pattern as above, for firewall packet log events.
                packetLogCount = EventsComponentFactory.getEventRetrieval().doCount(EventType.PACKETLOG, new Criteria(), tnSession);
            } finally {
                NetworkFeedbackData.FWEventLogCount fwEventLogCount = new NetworkFeedbackData.FWEventLogCount(packetLogCount);
                networkBIFData.setFWEventLogCount(fwEventLogCount);
            }
            if (log.isDebugEnabled()) {
                log.debug("BIF::NetworkFeedback - Build FWEventLogCount in " + (System.currentTimeMillis() - starttime) + " ms");
            }


            starttime = System.currentTimeMillis();
            Criteria criteria = new Criteria();
            // Rules matching this TBUID condition are counted as customized, and only the list
            // size is kept. The default-rule query below uses NOT_EQUAL on the same column and
            // value, so the two selections never overlap.
            Where newPayloadFilter2Where = new Where("payloadfilter2s", "TBUID", Where.Operator.EQUAL, Types.VARCHAR, "");
            criteria.setWhere(newPayloadFilter2Where);
            List<PayloadFilter2> payloadFilter2s = PayloadFilter2Peer.doSelect(criteria, tnSession);
            int userCreateIPSRuleCount = payloadFilter2s.size();
            NetworkFeedbackData.CustomizedIPSRule customizedIPSRule = new NetworkFeedbackData.CustomizedIPSRule(userCreateIPSRuleCount);
            networkBIFData.setCustomizedIPSRule(customizedIPSRule);
            if (log.isDebugEnabled()) {
                log.debug("BIF::NetworkFeedback - Build CustomizedIPSRule in " + (System.currentTimeMillis() - starttime) + " ms");
            }

            //get default DPI rule list
            starttime = System.currentTimeMillis();
            Where defaultDPIWhere = new Where("payloadfilter2s", "TBUID", Where.Operator.NOT_EQUAL, Types.VARCHAR, "");
            // The Criteria object is reused for several queries, so it must be cleared before each
            // new Where is set.
            criteria.clear();
            criteria.setWhere(defaultDPIWhere);
            List<PayloadFilter2> defaultDPIRuleList = PayloadFilter2Peer.doSelect(criteria, tnSession);
            if (log.isDebugEnabled()) {
                log.debug("BIF::NetworkFeedback - Get defaultDPIRuleList in " + (System.currentTimeMillis() - starttime) + " ms");
            }

            starttime = System.currentTimeMillis();
            Map<Integer, NetworkFeedbackData.DPIRule> defaultDPIRuleMap = new HashMap<Integer, NetworkFeedbackData.DPIRule>();
            // Each default rule starts with four zero counters. It is keyed by PayloadFilter2ID so
            // counter rows can find it directly. Collectors.toMap throws IllegalStateException if
            // two rows share an ID.
            defaultDPIRuleMap = defaultDPIRuleList.stream().collect(Collectors.toMap(PayloadFilter2::getPayloadFilter2ID,
                    p -> new NetworkFeedbackData.DPIRule(p.getIdentifier(), 0L, 0L, 0L, 0L)));
            if (log.isDebugEnabled()) {
                log.debug("BIF::NetworkFeedback - Build defaultDPIRuleMap in " + (System.currentTimeMillis() - starttime) + " ms");
            }

            starttime = System.currentTimeMillis();
            //get active agent list
            Where selectDsaAgentWhere = getActiveAgentWhere();
            criteria.clear();
            criteria.setWhere(selectDsaAgentWhere);
            // These hosts are the population for the setting counts and for telemetry.
            List<Host> hosts = HostPeer.doSelectNoHidden(criteria, tnSession);
            if (log.isDebugEnabled()) {
                log.debug("BIF::NetworkFeedback - Build getActiveAgent in " + (System.currentTimeMillis() - starttime) + " ms");
            }

            starttime = System.currentTimeMillis();
            int disableAutoApplyIPSRuleCount = 0;
            int enableInterfaceIsolationCount = 0;
            // The flag is checked once per call for this tenant, with false as the default, so
            // every host in one run gets the same decision.
            boolean isIPSTelemetryFeatureFlagEnabled = FeatureFlagClient.instance().boolVariation(DsmFeatureFlags.HOST_IPS_TELEMETRY.getKey(), context.getTenantInfo().getID(), false);
            // These caches are keyed by security profile ID and live only for this call. Hosts
            // that share a profile reuse the chain and the policy-level rule IDs instead of
            // querying again.
            Map<Integer, List<NetworkSecurityProfile>> cachedNetworkSecurityProfilesInChain = new HashMap<>();
            Map<Integer, List<Integer>> cachedSecurityProfileLevelDPIRuleIDs = new HashMap<>();
            for (Host host : hosts) {
                // Both settings are resolved for the host together with its security profile. An
                // auto-apply value of 0 counts as disabled here. The raw int is also passed to
                // telemetry, which reports auto-implementing only when the value is 1.
                int enableAutoApplyIPSRule = Settings.loadHostSettingWithSecurityProfile(DeepPacketInspectionSettingEditable.detectionEngineStateAutoApplyDPIRules, host.getHostID(), host.getSecurityProfileID(), tnSession).getValueAsInt();
                boolean enableInterfaceIsolation = Settings.loadHostSettingWithSecurityProfile(FirewallSettingEditable.enableExclusiveInterfaces, host.getHostID(), host.getSecurityProfileID(), tnSession).getValueAsBoolean();
                if (enableAutoApplyIPSRule == 0) {
                    disableAutoApplyIPSRuleCount += 1;
                }
                if (enableInterfaceIsolation) {
                    enableInterfaceIsolationCount += 1;
                }
                // Telemetry errors are caught inside collectIPSTelemetry, so one failing host does
                // not interrupt the setting counts for the rest.
                if (isIPSTelemetryFeatureFlagEnabled) {
                    collectIPSTelemetry(context, tnSession, host, enableAutoApplyIPSRule, cachedNetworkSecurityProfilesInChain, cachedSecurityProfileLevelDPIRuleIDs);
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("BIF::NetworkFeedback - counting for DisableAutoApply and EnableInterfaceIsolation in " + (System.currentTimeMillis() - starttime) + " ms");
            }


            if (log.isDebugEnabled()) {
                log.debug("how many hosts that auto apply ips rule:" + disableAutoApplyIPSRuleCount);
            }
            NetworkFeedbackData.AutoApplyIPSRuleAfterRecoScan autoApplyIPSRuleAfterRecoScan = new NetworkFeedbackData.AutoApplyIPSRuleAfterRecoScan(false, disableAutoApplyIPSRuleCount);
            NetworkFeedbackData.InterfaceIsolation interfaceIsolation = new NetworkFeedbackData.InterfaceIsolation(true, enableInterfaceIsolationCount);
            networkBIFData.setAutoApplyIPSRuleAfterRecoScan(autoApplyIPSRuleAfterRecoScan);
            networkBIFData.setInterfaceIsolation(interfaceIsolation);

            // The window runs from the last-run setting to now, both truncated to the start of
            // their hour.
            NetworkCounterDatePeriod dateperiod = new NetworkCounterDatePeriod(tnSession);
            if (log.isDebugEnabled()) {
                log.debug("Get payloadfilter count, from: " + dateperiod.getDateFrom() + ", to: " + dateperiod.getDateTo());
            }

            //don't go furthur if it has run once already this period
            if (dateperiod.IsTheSame()) {
                log.debug("The event has been sent in this period, skip getting default DPI rules and events count");
            } else {
                // Copies are sorted because Arrays.binarySearch needs sorted input, and sorting
                // Counter3's own arrays would reorder data other code reads.
                Integer[] detectActionCodeArray = Counter3.ACTIONS_DETECTED.clone();
                Integer[] preventActionCodeArray = Counter3.ACTIONS_PREVENTED.clone();
                Arrays.sort(detectActionCodeArray);
                Arrays.sort(preventActionCodeArray);


                //build a DPIRule list for DPI events statistics
                starttime = System.currentTimeMillis();
                // Each returned row carries an Action, a PayloadFilter2ID and the summed Value
                // read back through getWithSum.
                List<Counter3> payloadfiltereventcountlist = getDPIEventCountList(dateperiod, tnSession);
                if (log.isDebugEnabled()) {
                    log.debug("BIF::NetworkFeedback - getDPIEventCountList in " + (System.currentTimeMillis() - starttime) + " ms");
                }

                starttime = System.currentTimeMillis();
                // Rows for rules missing from the default map, such as customized rules, are
                // ignored. Prevent is tested first, so a code listed in both arrays counts as
                // prevented, and a code in neither array is dropped.
                for (Counter3 eventsum : payloadfiltereventcountlist) {
                    NetworkFeedbackData.DPIRule feedbackrule = defaultDPIRuleMap.get(eventsum.getPayloadFilter2ID());
                    if (feedbackrule != null) {
                        Integer action = eventsum.getAction();
                        if (Arrays.binarySearch(preventActionCodeArray, action) >= 0) {
                            feedbackrule.addPreventEventCount(eventsum.getWithSum());
                        } else if (Arrays.binarySearch(detectActionCodeArray, action) >= 0) {
                            feedbackrule.addDetectEventCount(eventsum.getWithSum());
                        }
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug("BIF::NetworkFeedback - build DPI event stat in " + (System.currentTimeMillis() - starttime) + " ms");
                }

                starttime = System.currentTimeMillis();
                // Returns, per rule and per action label, how many distinct hosts had matching
                // counters in the window.
                List<NetworkCounterRuleCount> rulecountlist = GetDPIRuleCount(dateperiod, tnSession);
                if (log.isDebugEnabled()) {
                    log.debug("BIF::NetworkFeedback - GetDPIRuleCount in " + (System.currentTimeMillis() - starttime) + " ms");
                }

                starttime = System.currentTimeMillis();
                //aggregate the count together
                for (NetworkCounterRuleCount rulecount : rulecountlist) {
                    NetworkFeedbackData.DPIRule feedbackrule = defaultDPIRuleMap.get(rulecount.GetPayloadFilter2ID());
                    if (feedbackrule != null) {
                        Integer action = Integer.valueOf(rulecount.GetAction());
                        if (ACTION_PREVENTED == rulecount.GetAction()) {
                            feedbackrule.addPreventHostCount(rulecount.GetCountByRuleAndAction());
                        } else if (ACTION_DETECTED == rulecount.GetAction()) {
                            feedbackrule.addDetectHostCount(rulecount.GetCountByRuleAndAction());
                        }
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug("BIF::NetworkFeedback - build DPI rule stat in " + (System.currentTimeMillis() - starttime) + " ms");
                }
            }

            //orgnize the rule data to bif xml element
            NetworkFeedbackData.DefaultDPIRule defaultDPIRule = new NetworkFeedbackData.DefaultDPIRule();
            // RuleCount covers every default rule. The list keeps only rules whose isCountZero is
            // false.
            defaultDPIRule.setRuleCount(defaultDPIRuleMap.size());
            defaultDPIRule.setDPIRuleList(new ArrayList<NetworkFeedbackData.DPIRule>(defaultDPIRuleMap.values().stream().filter(r -> !r.isCountZero()).collect(Collectors.toList())));

            networkBIFData.setDefaultDPIRule(defaultDPIRule);

            StringWriter writer = new StringWriter();
            // A new JAXBContext is created on each call.
            JAXBContext jaxbContext = JAXBContext.newInstance(NetworkFeedbackData.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.marshal(networkBIFData, writer);
            // The XML declaration is stripped so the fragment can sit inside the enclosing
            // feedback document. It goes to the server of the first product, and get(0) throws
            // IndexOutOfBoundsException if the product list is empty.
            data.getProducts().get(0).getServer().appendPluginFeedbackData(writer.getBuffer().toString().replaceFirst("<\\?xml.*\\?>", ""));

        } catch (SQLException e) {
            // Nothing has been appended when either catch runs, because the append is the last
            // step of the try block.
            log.error("Error retrieving kpiIndicator details: ", e);
        } catch (JAXBException e) {
            log.error("Error transforming kpiIndicator into XML: ", e);
        }
    }

    /**
     * Gathers one host's IPS telemetry. The profile chain resolves the effective shield state, and
     * a host in state 2 (off) publishes nothing. Otherwise it counts rules assigned at policy
     * level, at host level and at both, then publishes one event. Every Exception is caught so the
     * caller's host loop keeps going.
     */
    private void collectIPSTelemetry(ILimitedContext context, TNSession tnSession, Host host,
                                                 int enableAutoApplyIPSRule,
                                                 Map<Integer, List<NetworkSecurityProfile>> cachedNetworkSecurityProfilesInChain,
                                                 Map<Integer, List<Integer>> cachedSecurityProfileLevelDPIRuleIDs) {
        try {
            List<NetworkSecurityProfile> networkSecurityProfilesInChain = getNetworkSecurityProfilesInChain(host, cachedNetworkSecurityProfilesInChain, tnSession);
            NetworkHost networkHost = (NetworkHost) host.getExtension(NetworkPluginConstants.NAMESPACE);
            // The chain passed here is null when the host has no security profile ID or its
            // profile could not be loaded.
            int vulnerabilityShieldState = networkHost.getEffectiveVulnerabilityShieldState(networkSecurityProfilesInChain, tnSession);
            // IPS is off for this host
            if (vulnerabilityShieldState == 2) {
                return;
            }

            // This lookup runs only after the off check, so hosts with IPS off never populate the
            // rule-ID cache.
            List<Integer> securityProfileLevelDPIRuleIDs = getSecurityProfileLevelDPIRuleIDs(host, networkSecurityProfilesInChain, cachedSecurityProfileLevelDPIRuleIDs, tnSession);
            int countSecurityProfileLevelDPIRules = securityProfileLevelDPIRuleIDs.size();
            // The host-level count and the overlap count both include rules assigned on the host's
            // interfaces.
            int countHostLevelDPIRules = countDPIRulesAssignedOnHost(host, tnSession);
            int countDPIRulesAssignedOnBothHostAndPolicy = countDPIRulesAssignedOnBothHostAndPolicy(host, securityProfileLevelDPIRuleIDs, tnSession);

            DSTelemetry.getInstance().publishTelemetryEvent(new HostIPSInfoTelemetryEvent.Builder()
                    .withTenantGuid(context.getTenantInfo().getTenantGUID())
                    .withHostID(host.getHostID())
                    .withIPSStatus(convertVulnerabilityShieldStateToStr(vulnerabilityShieldState))
                    .withAutoImplementingRules(enableAutoApplyIPSRule == 1)
                    .withAssignedOnPolicyRulesCount(countSecurityProfileLevelDPIRules)
                    .withAssignedOnHostRulesCount(countHostLevelDPIRules)
                    .withAssignedOnBothHostAndPolicyRulesCount(countDPIRulesAssignedOnBothHostAndPolicy)
            );

            // The format string records the numeric state meanings used in this code: 0 on, 1
            // passive, 2 off.
            log.debug(String.format("IPS telemetry data: " +
                            "hostID=%d, " +
                            "vulnerabilityShieldState=%d (on=0, passive=1, off=2), " +
                            "enableAutoApplyIPSRule=%d, " +
                            "policy level IPS rules count=%d, " +
                            "host level IPS rules count=%d, " +
                            "host and policy level rules count=%d",
                    host.getHostID(),
                    vulnerabilityShieldState,
                    enableAutoApplyIPSRule,
                    countSecurityProfileLevelDPIRules,
                    countHostLevelDPIRules,
                    countDPIRulesAssignedOnBothHostAndPolicy));

        } catch (Exception e) {
            log.error("Error collecting IPS telemetry: ", e);
        }
    }

    /**
     * Returns the host's profile inheritance chain as NetworkSecurityProfile objects. It returns
     * null when the host has no security profile ID or its profile cannot be loaded. Only
     * successful lookups are cached, so a missing profile is looked up again for each host that
     * references it.
     */
    private List<NetworkSecurityProfile> getNetworkSecurityProfilesInChain(Host host, Map<Integer, List<NetworkSecurityProfile>> cachedNetworkSecurityProfilesInChain, TNSession tnSession) throws SQLException {
        List<NetworkSecurityProfile> networkSecurityProfilesInChain = null;

        Integer securityProfileID = host.getSecurityProfileID();
        if (securityProfileID != null) {

            if (cachedNetworkSecurityProfilesInChain.containsKey(securityProfileID)){
                networkSecurityProfilesInChain = cachedNetworkSecurityProfilesInChain.get(securityProfileID);
            }else {
                SecurityProfile hostsSecurityProfile = host.getSecurityProfile(securityProfileID, tnSession);


                if (hostsSecurityProfile != null) {
                    // The chain of profile IDs is loaded first, then the profiles in that order.
                    // They are wrapped so the ordered chain can be asked for starting from the
                    // host's own profile.
                    List<Integer> securityProfileChain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, tnSession);
                    List<SecurityProfile> securityProfilesInChainOrder = SecurityProfileChainUtils.getProfilesInChainOrder(securityProfileChain, tnSession);
                    ISecurityProfileChainData securityProfileChainData = new SecurityProfileChainData(securityProfileID, securityProfileChain, securityProfilesInChainOrder);

                    networkSecurityProfilesInChain = NetworkSecurityProfile.getNetworkSecurityProfiles(
                            securityProfileChainData.getProfilesInChainOrder(hostsSecurityProfile.getSecurityProfileID()));
                    cachedNetworkSecurityProfilesInChain.put(securityProfileID,networkSecurityProfilesInChain);
                }
            }
        }
        return networkSecurityProfilesInChain;
    }

    /**
     * Returns the policy-level rule IDs for the host's profile, cached by profile ID. Without a
     * profile ID it returns a fresh empty list and caches nothing. A cached list object is shared
     * by every host with that profile, so callers must only read it.
     */
    private List<Integer> getSecurityProfileLevelDPIRuleIDs(Host host, List<NetworkSecurityProfile> networkSecurityProfilesInChain, Map<Integer, List<Integer>> cachedSecurityProfileLevelDPIRuleIDs, TNSession tnSession) throws SQLException {
        Integer securityProfileID = host.getSecurityProfileID();
        List<Integer> securityProfileLevelDPIRuleIDs = new ArrayList<>();

        if (securityProfileID != null) {
            if (cachedSecurityProfileLevelDPIRuleIDs.containsKey(securityProfileID)) {
                securityProfileLevelDPIRuleIDs= cachedSecurityProfileLevelDPIRuleIDs.get(securityProfileID);
            }else{
                securityProfileLevelDPIRuleIDs = generateSecurityProfileLevelDPIRuleIDs(networkSecurityProfilesInChain, tnSession);
                cachedSecurityProfileLevelDPIRuleIDs.put(securityProfileID, securityProfileLevelDPIRuleIDs);
            }
        }

        return securityProfileLevelDPIRuleIDs;
    }

    /**
     * Collects the PayloadFilter2IDs assigned to any profile in the chain, which covers inherited
     * profiles as well as the host's own. DISTINCT with only PayloadFilter2ID populated lists each
     * rule once: for a chain [8, 3] with rule 12 on both profiles, 12 appears once. A null chain
     * yields an empty list without a query.
     */
    private List<Integer> generateSecurityProfileLevelDPIRuleIDs(List<NetworkSecurityProfile> networkSecurityProfilesInChain, TNSession tnSession) throws SQLException {

        List<Integer> ruleIDs = new ArrayList<>();
        if (networkSecurityProfilesInChain != null) {
            List<Integer> securityProfileIDsInChain = networkSecurityProfilesInChain.stream()
                    .map(NetworkSecurityProfile::getSecurityProfileID).collect(Collectors.toList());

            Where selectRulesBySecurityProfileIDs = new Where(
                    "SecurityProfileID", Where.IN, Types.INTEGER, securityProfileIDsInChain);
            Criteria criteria = new Criteria().setWhere(selectRulesBySecurityProfileIDs);
            criteria.addPropertiesToPopulate(new String[]{"PayloadFilter2ID"});
            criteria.setDistinct();
            List<SecurityProfilePayloadFilter2> selectResults = SecurityProfilePayloadFilter2Peer.doSelect(
                    criteria, tnSession);

            ruleIDs.addAll(selectResults.stream()
                    .map(SecurityProfilePayloadFilter2::getPayloadFilter2ID)
                    .collect(Collectors.toList()));
        }

        return ruleIDs;
    }

    /**
     * Adds the rows of direct host assignments to the distinct rules across the host's interfaces.
     * A rule assigned both on the host and on an interface is counted twice. Example: rule 5 on
     * the host and on two interfaces gives 1 + 1 = 2.
     */
    private int countDPIRulesAssignedOnHost(Host host, TNSession tnSession) throws SQLException {

        int countHostLevelDPIRules = HostPayloadFilter2Peer.doCount(new Criteria().where(
                "HostID", host.getHostID()),
                tnSession);
        int countHostInterfaceLevelDPIRules = countHostInterfaceLevelDPIRules(tnSession, host);

        return countHostLevelDPIRules + countHostInterfaceLevelDPIRules;
    }

    private int countHostInterfaceLevelDPIRules(TNSession tnSession, Host host) throws SQLException {

        Criteria criteria = new Criteria();
        // The subselect picks every interface ID belonging to this host.
        Where selectByHostID = new Where(
                "HostInterfaceID", Where.IN, Select.SelectHelper.create(
                "hostinterfaces", "HostInterfaceID", new Where("HostID", host.getHostID())));
        criteria.setWhere(selectByHostID);
        criteria.addPropertiesToPopulate(new String[]{"PayloadFilter2ID"});
        // DISTINCT on PayloadFilter2ID counts a rule once even when several interfaces carry it,
        // and the list size is the count.
        criteria.setDistinct();
        List<HostInterfacePayloadFilter2> selectResults = HostInterfacePayloadFilter2Peer.doSelect(
                criteria, tnSession);
        return selectResults.size();
    }

    /**
     * Uses the same two-part sum as countDPIRulesAssignedOnHost, limited to rule IDs that are also
     * assigned at policy level.
     */
    private int countDPIRulesAssignedOnBothHostAndPolicy(Host host, List<Integer> securityProfileLevelDPIRuleIDs, TNSession tnSession) throws SQLException {

        return countHostPayloadFiltersAlsoAssignedOnPolicies(host, securityProfileLevelDPIRuleIDs, tnSession) +
                countHostInterfacePayloadFiltersAlsoAssignedOnPolicies(host, securityProfileLevelDPIRuleIDs, tnSession);
    }

    /**
     * Counts host-level assignment rows whose rule ID is in the policy-level list.
     */
    private int countHostPayloadFiltersAlsoAssignedOnPolicies(Host host, List<Integer> securityProfileLevelDPIRuleIDs, TNSession tnSession) throws SQLException {
        Criteria criteria = new Criteria();
        Where selectByHostID = new Where(
                "HostID", host.getHostID());

        Where selectPayloadFilterIDsAlsoAssignedOnPolicies = new Where(
                "PayloadFilter2ID", Where.IN, Types.INTEGER, securityProfileLevelDPIRuleIDs);
        criteria.setWhere(new Where(selectByHostID, Where.AND, selectPayloadFilterIDsAlsoAssignedOnPolicies));

        return HostPayloadFilter2Peer.doCount(criteria, tnSession);
    }

    /**
     * Counts distinct rules on the host's interfaces whose ID is also in the policy-level list.
     */
    private int countHostInterfacePayloadFiltersAlsoAssignedOnPolicies(Host host, List<Integer> securityProfileLevelDPIRuleIDs, TNSession tnSession) throws SQLException {
        Criteria criteria = new Criteria();

        Where selectByHostID = new Where(
                "HostInterfaceID", Where.IN, Select.SelectHelper.create(
                "hostinterfaces", "HostInterfaceID", new Where("HostID", host.getHostID())));
        Where selectPayloadFilterIDsAlsoAssignedOnPolicies = new Where(
                "PayloadFilter2ID", Where.IN, Types.INTEGER, securityProfileLevelDPIRuleIDs);
        criteria.setWhere(new Where(selectByHostID, Where.AND, selectPayloadFilterIDsAlsoAssignedOnPolicies));

        criteria.addPropertiesToPopulate(new String[]{"PayloadFilter2ID"});
        criteria.setDistinct();
        List<HostInterfacePayloadFilter2> selectResults = HostInterfacePayloadFilter2Peer.doSelect(
                criteria, tnSession);
        return selectResults.size();
    }

    /**
     * Maps the numeric shield state to the label sent in telemetry. Any value outside the four
     * listed cases becomes "unknown".
     */
    private String convertVulnerabilityShieldStateToStr(int vulnerabilityShieldState) {
        switch (vulnerabilityShieldState) {
            case 0:
                return "prevent";
            case -1:
                return "inherited";
            case 2:
                return "off";
            case 1:
                return "detect";
            default:
                return "unknown";
        }
    }

    /**
     * Builds an OR of three groups. The first is hosts whose AgentStateCode is in
     * unignoredStateList. The second is hosts with VirtualType 3 that have any agent activated.
     * The third is hosts of VirtualType 1, or of VirtualType 0 with cloud type
     * VCLOUD_VIRTUAL_MACHINE, whose HostID is the ParentHostID of at least one activated host with
     * a VirtualType in unignoreVirtualTypeList.
     */
    private Where getActiveAgentWhere() {
        Where selectDsa = new Where("AgentStateCode", Where.IN, Types.Type.INTEGER, unignoredStateList);
        Where selectDsva = new Where(new Where("VirtualType", Where.EQUAL, Types.Type.INTEGER, Integer.valueOf(3)), Where.AND, Host.generateAnyAgentActivatedWhere());
        Criteria childVmSelectCri = new Criteria();
        childVmSelectCri.setWhere(new Where(new Where("VirtualType", Where.IN, Types.Type.INTEGER, unignoreVirtualTypeList), Where.AND, Host.generateAnyAgentActivatedWhere()));
        // This subselect yields the ParentHostID values of the matching child hosts.
        Select childVmSelect = Select.SelectHelper.create("hosts", "ParentHostID", childVmSelectCri);
        Where selectvCenterVm = new Where("VirtualType", Where.EQUAL, Types.Type.INTEGER, Integer.valueOf(1));
        Where selectvCloudVm = new Where(new Where("VirtualType", Where.EQUAL, Types.Type.INTEGER, Integer.valueOf(0)), Where.AND, new Where("CloudObjectType", Where.EQUAL, Types.Type.INTEGER, CloudResourceType.VCLOUD_VIRTUAL_MACHINE.getTypeCode()));
        Where selectVms = new Where(new Where(selectvCenterVm, Where.OR, selectvCloudVm), Where.AND, new Where("HostID", Where.IN, childVmSelect));
        Where selectVMAgent = new Where(selectDsva, Where.OR, selectVms);
        return new Where(selectDsa, Where.OR, selectVMAgent);
    }


    /**
     * Reads counter3s rows whose CountDate falls within the period through TimeFilter, restricted
     * to TYPE_PAYLOAD rows. It requests Value summed alongside Action and PayloadFilter2ID.
     */
    private List<Counter3> getDPIEventCountList(NetworkCounterDatePeriod dateperiod, TNSession session) throws SQLException {
        Criteria crit = new Criteria();
        new TimeFilter(dateperiod.getDateFrom(), dateperiod.getDateTo()).appendToCriteria(crit, "counter3s", "CountDate");
        crit.withSum("counter3s", "Value");
        crit.addPropertyToPopulate("Action");
        crit.addPropertyToPopulate("PayloadFilter2ID");
        crit.where(Where.AND, new Where("counter3s", "Type", Where.EQUAL, Types.INTEGER, Integer.valueOf(Counter3.TYPE_PAYLOAD)));
        List<Counter3> dpieventcountlist = Counter3Peer.doSelect(crit, session);
        return dpieventcountlist;
    }


    /**
     * Each UNION branch selects distinct (rule, host) pairs whose counter row lies in [from, to)
     * with an action in the prevented or detected code list, and tags them with label 1 or 2. The
     * outer GROUP BY then counts hosts per rule and label. Example: host 7 logging rule 12 under
     * two prevent codes on three days yields one pair, so it counts once.
     */
    private List<NetworkCounterRuleCount> GetDPIRuleCount(NetworkCounterDatePeriod dateperiod, TNSession session) throws SQLException {
        // The code lists come from integer arrays joined as "(a,b,...)" and are inlined into the
        // SQL text; only the dates and the type are bound parameters.
        String and_action_in_prevented = " AND counter3s.Action in "
                + Arrays.stream(Counter3.ACTIONS_PREVENTED).map(a -> String.valueOf(a)).collect(Collectors.joining(",", "(", ")"));

        String and_action_in_detected = " AND counter3s.Action in "
                + Arrays.stream(Counter3.ACTIONS_DETECTED).map(a -> String.valueOf(a)).collect(Collectors.joining(",", "(", ")"));

        String sqlstmt = "SELECT Action, PayloadFilter2ID, COUNT(1) AS CountByRuleAndAction FROM"
                + " ( "
                + "SELECT DISTINCT " + String.valueOf(ACTION_PREVENTED) + " AS Action, PayloadFilter2ID, HostID FROM counter3s"
                + " WHERE (counter3s.CountDate >= ? AND counter3s.CountDate < ?) AND counter3s.Type = ?" + and_action_in_prevented
                + " UNION "
                + "SELECT DISTINCT " + String.valueOf(ACTION_DETECTED) + ", PayloadFilter2ID, HostID FROM counter3s"
                + " WHERE (counter3s.CountDate >= ? AND counter3s.CountDate < ?) AND counter3s.Type = ?" + and_action_in_detected
                + " ) T GROUP BY Action, PayloadFilter2ID";

        List<NetworkCounterRuleCount> countlist = new ArrayList<NetworkCounterRuleCount>();
        // Try-with-resources closes the statement, and under JDBC closing a Statement also closes
        // its ResultSet.
        try (PreparedStatement pstmt = session.getConnection().prepareStatement(sqlstmt)) {
            Timestamp from_timestamp = new java.sql.Timestamp(dateperiod.getDateFrom().getTime());
            Timestamp to_timestamp = new java.sql.Timestamp(dateperiod.getDateTo().getTime());
            // Parameters 1 to 3 belong to the prevented branch and 4 to 6 to the detected branch.
            // Both branches use the same window and the same type value, 2.
            pstmt.setTimestamp(1, from_timestamp);
            pstmt.setTimestamp(2, to_timestamp);
            pstmt.setTimestamp(4, from_timestamp);
            pstmt.setTimestamp(5, to_timestamp);

            pstmt.setInt(3, 2);
            pstmt.setInt(6, 2);

            ResultSet rset = pstmt.executeQuery();
            while (rset.next()) {
                // The columns are, in order, the action label, the rule ID, and the distinct host
                // count.
                countlist.add(new NetworkCounterRuleCount(rset.getInt(1),
                        rset.getInt(2),
                        rset.getLong(3)
                ));
            }
        }
        return countlist;
    }

    /**
     * The reporting window runs from the last-run setting truncated to the start of its hour to
     * the current time truncated the same way. Example: a last run at 09:42 and a current time of
     * 11:15 give 09:00 to 11:00.
     */
    private class NetworkCounterDatePeriod {
        private Date dateFrom;
        private Date dateTo;

        public Date getDateFrom() {
            return dateFrom;
        }

        public Date getDateTo() {
            return dateTo;
        }

        public NetworkCounterDatePeriod(TNSession session) {
            dateFrom = Settings.loadSystemSettingAsDate(SystemSettingHidden.bifFeedbackLastRunTime, session);
            // Calendar.getInstance uses the default time zone and only minutes, seconds and
            // milliseconds are zeroed, so the hour boundaries are in that zone.
            Calendar calFrom = Calendar.getInstance();
            calFrom.setTime(dateFrom);
            calFrom.set(Calendar.MINUTE, 0);
            calFrom.set(Calendar.SECOND, 0);
            calFrom.set(Calendar.MILLISECOND, 0);
            dateFrom = calFrom.getTime();
            Calendar calTo = Calendar.getInstance();
            calTo.set(Calendar.MINUTE, 0);
            calTo.set(Calendar.SECOND, 0);
            calTo.set(Calendar.MILLISECOND, 0);
            dateTo = calTo.getTime();
        }

        /**
         * Returns true when no whole hour has started since the last run, comparing the two Dates
         * by their millisecond values.
         */
        public boolean IsTheSame() {
            return dateTo.equals(dateFrom);
        }
    }

    /**
     * Holds one row of the GetDPIRuleCount result: the action label (1 or 2), the rule ID, and the
     * number of distinct hosts.
     */
    private class NetworkCounterRuleCount {
        private int action;
        private int payloadFilter2ID;
        private long countByRuleAndAction;

        public int GetAction() {
            return action;
        }

        public int GetPayloadFilter2ID() {
            return payloadFilter2ID;
        }

        public long GetCountByRuleAndAction() {
            return countByRuleAndAction;
        }

        public NetworkCounterRuleCount(int action, int payloadFilter2ID, long countByRuleAndAction) {
            this.action = action;
            this.payloadFilter2ID = payloadFilter2ID;
            this.countByRuleAndAction = countByRuleAndAction;
        }
    }


}
