/*
 * Builds the data map for a recommendation report on application types and their IPS filters
 * (PayloadFilter2 rows) across a chosen set of hosts. A nested factory creates the provider, and
 * getReportData does all the work in one call. First it gathers each host's recommendations, with
 * host- and profile-level overrides applied. Then it expands recommended types into their enabled
 * filters, prunes types left with none, and compares the results with what is assigned to the host
 * or its profile chain. Last it loads names for the counters and builds a per-host table; one
 * Criteria object is reused and reset before every query.
 */
package com.pelsavio.ds.network.report;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.dranotix.manager.core.reports.AbstractReportDataProvider;
import com.dranotix.manager.core.reports.Report;
import com.dranotix.manager.core.reports.ReportUtilities;
import com.dranotix.manager.core.util.CounterUtilities;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObjectCache;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypeOverride;
import com.pelsavio.ds.network.db.ConnectionTypeOverridePeer;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.db.HostConnectionType;
import com.pelsavio.ds.network.db.HostConnectionTypePeer;
import com.pelsavio.ds.network.db.HostPayloadFilter2;
import com.pelsavio.ds.network.db.HostPayloadFilter2Peer;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Override;
import com.pelsavio.ds.network.db.PayloadFilter2OverridePeer;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.db.SecurityProfileConnectionType;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypePeer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2Peer;
import com.pelsavio.ds.network.util.CounterApplicationType;
import com.pelsavio.ds.network.util.CounterPayloadFilter2;
import com.pelsavio.ds.platform.objects.AssetPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Report data provider that computes every value in getReportData; it keeps no fields, so each
 * call starts from nothing.
 */
public class NetworkRecommendationReportDataProvider extends AbstractReportDataProvider {

    /**
     * Factory that passes "RecommendationReport" to its superclass and returns a new provider on
     * each createReportDataProvider call.
     */
    public static class NetworkRecommendationReportDataProviderFactory extends AbstractReportDataProviderFactory {
        public NetworkRecommendationReportDataProviderFactory() {
            super("RecommendationReport");
        }

        public NetworkRecommendationReportDataProvider createReportDataProvider() {
            return new NetworkRecommendationReportDataProvider();
        }
    }

    /**
     * Returns only isDPIVisible when DPI is not visible. Otherwise the map also carries counters,
     * per-host counts, totals, icon paths and a per-host table. Stages run in order:
     * recommendations per host, assignment comparison and pruning, name loading, then table
     * building. Each stage reads maps the earlier ones filled. Each query is preceded by clear()
     * so conditions from the previous query don't carry over.
     */
    public Map<String, Object> getReportData(Report report) throws Exception {
        Criteria criteria = new Criteria();

        // Totals across all hosts, taken from the pruned sets; a type recommended on three hosts
        // adds three.
        int nRecommendedAppType = 0;
        int nRecommendedIPSFilter = 0;
        int numAssignedRecAppTypes = 0;
        int numAssignedRecIPSFilters = 0;
        ArrayList<Host> hostsWithRecommendations = new ArrayList<>();
        // Filled near the end from the name queries; the table stage looks up names here by ID.
        HashMap<Integer, ConnectionType> connectionTypeMap = new HashMap<>();
        HashMap<Integer, PayloadFilter2> ipsFilterMap = new HashMap<>();

        // Per application type, the enabled filter IDs gathered over every host that recommends
        // it; the set is shared between hosts and entries are only ever added.
        HashMap<Integer, HashSet<Integer>> applicationTypeToIPSFilters = new HashMap<>();

        // First-stage results per host; the second stage edits these same sets in place, adding
        // enabled filters of recommended types and removing retracted types and
        // unassign-recommended filters.
        HashMap<Integer, Set<Integer>> hostToRecommendedApplicationTypes = new HashMap<>();
        HashMap<Integer, Set<Integer>> hostToRecommendedIPSFilters = new HashMap<>();
        // Filters the host has recommendations to unassign (isAssign false), subtracted later from
        // its recommended filters.
        HashMap<Integer, Set<Integer>> hostToRecommendedUnassignIPSFilters = new HashMap<>();

        // IDs assigned directly to the host plus those assigned to any profile in its inheritance
        // chain.
        HashMap<Integer, Set<Integer>> hostToAssignedApplicationTypes = new HashMap<>();
        HashMap<Integer, Set<Integer>> hostToAssignedIPSFilters = new HashMap<>();

        // Number of hosts recommending each ID after pruning: hosts A {5, 7} and B {5} give {5=2,
        // 7=1}. The key sets also decide which rows the name queries load.
        HashMap<Integer, Integer> recommendedApplicationTypeCount = new HashMap<>();
        HashMap<Integer, Integer> recommendedIPSFilterCount = new HashMap<>();

        List<CounterApplicationType> counterApplicationTypes = new ArrayList<>();
        List<CounterPayloadFilter2> counterPayloadFilters = new ArrayList<>();
        Map<String, Object> parameters = new HashMap<>();

        // Decided from the DPI constant, the user's choice to hide unlicensed modules and the
        // connection context; when false the returned map holds only this flag.
        boolean isDPIVisible = ManagerGlobals.isVisible(NetworkPluginConstants.DPI, report.isUserChooseToHideUnlicensedModules(), report.getConnection().getContext());
        parameters.put("isDPIVisible", new Boolean(isDPIVisible));

        if (!isDPIVisible)
            return parameters;


        criteria.clear();
        List<Host> selectedHosts = null;
        // Type 0 uses the report's own host list; any other type turns the filter into conditions
        // on the hosts table's HostID, using the report's host groups and security profiles, and
        // selects through doSelectNoHidden.
        if (report.getHostFilter().getType() == 0) {
            selectedHosts = report.getHosts();
        } else {
            report.getHostFilter().appendToCriteria(criteria, "hosts", "HostID", report.getHostGroups(), report.getSecurityProfiles());
            selectedHosts = HostPeer.doSelectNoHidden(criteria, report.getConnection());
        }

        // Fetched once with a null first argument and reused for every host's recommendation
        // lookup.
        HostRecoMemQuery.MaskedIndexInfos maskedIndexInfos = HostRecoMemQuery.getMaskedIndexInfos(null, report.getConnection());

        // Link each host to its recommendations
        for (Host host : selectedHosts) {

            Integer hostID = host.getHostID();
            Integer securityProfileID = host.getSecurityProfileID();

            criteria.clear();

            Collection<HostRecoMemQuery.Recommendation> hostRecommendations = HostRecoMemQuery.getRecommendations(host.getHostID(), maskedIndexInfos, report.getConnection());
            // Hosts with no recommendations are left out of every later stage and all per-host
            // output. A host whose recommendations are all of element types ignored below is still
            // kept, with empty sets and zero counts.
            if (hostRecommendations.size() == 0)
                continue;
            else
                hostsWithRecommendations.add(host);

            HashMap<Integer, ConnectionTypeOverride> connectionTypeOverrideMap = new HashMap<>();
            HashMap<Integer, PayloadFilter2Override> payloadFilterOverrideMap = new HashMap<>();

            criteria.clear();
            // Overrides may be set on the host or its security profile, so rows matching either
            // are loaded. The map is keyed by type ID, so if both exist for one type, the row the
            // query returns last is used.
            criteria.where(ConnectionTypeOverride.TABLE_NAME, "HostID", Where.EQUAL, Types.INTEGER, hostID);
            if (securityProfileID != null)
                criteria.where(Where.Connector.OR, new Where(ConnectionTypeOverride.TABLE_NAME, "SecurityProfileID", Where.EQUAL, Types.INTEGER, securityProfileID));

            List<ConnectionTypeOverride> connectionTypeOverrides = ConnectionTypeOverridePeer.doSelect(criteria, report.getConnection());

            for (ConnectionTypeOverride connectionTypeOverride : connectionTypeOverrides) {
                connectionTypeOverrideMap.put(connectionTypeOverride.getConnectionTypeID(), connectionTypeOverride);
            }

            criteria.clear();
            // Same host-or-profile lookup for filter overrides, keyed by filter ID with the same
            // last-row-wins rule.
            criteria.where(PayloadFilter2Override.TABLE_NAME, "HostID", Where.EQUAL, Types.INTEGER, hostID);
            if (securityProfileID != null)
                criteria.where(Where.Connector.OR, new Where(PayloadFilter2Override.TABLE_NAME, "SecurityProfileID", Where.EQUAL, Types.INTEGER, securityProfileID));

            List<PayloadFilter2Override> payloadFilterOverrides = PayloadFilter2OverridePeer.doSelect(criteria, report.getConnection());

            for (PayloadFilter2Override payloadFilterOverride : payloadFilterOverrides) {
                payloadFilterOverrideMap.put(payloadFilterOverride.getPayloadFilter2ID(), payloadFilterOverride);
            }

            // Created up front so lookups below and in the second stage never return null for a
            // kept host.
            hostToRecommendedApplicationTypes.put(hostID, new HashSet<Integer>());
            hostToRecommendedIPSFilters.put(hostID, new HashSet<Integer>());
            hostToRecommendedUnassignIPSFilters.put(hostID, new HashSet<Integer>());

            for (HostRecoMemQuery.Recommendation hostRecommendation : hostRecommendations) {
                // Element types other than the application type and payload filter constants match
                // neither branch and are dropped.
                if (hostRecommendation.getElementType().equals(NetworkPluginConstants.APPLICATIONTYPE)) {
                    ConnectionType ct = PersistentObjectCache.getObject(ConnectionType.class, hostRecommendation.getAssignObjectID(), report.getConnection());
                    ConnectionTypeOverride cto = connectionTypeOverrideMap.get(ct.getConnectionTypeID());
                    boolean ignoreRecommendations = ct.isIgnoreRecommendations();
                    // Use the recommendation mode set in the override table; the ct is the cache's shared object and is left as it is.
                    if (cto != null && cto.getRecommendationsMode() != null) {
                        // A non-null override mode replaces the type's own flag; only
                        // RECOMMENDATIONS_MODE_IGNORED means ignore, so any other override mode
                        // re-enables a type that ignores recommendations on its own.
                        ignoreRecommendations = cto.getRecommendationsMode().intValue() == ConnectionType.RECOMMENDATIONS_MODE_IGNORED;
                    }
                    Set<Integer> recommendedApplicationTypes = hostToRecommendedApplicationTypes.get(hostID);
                    if (!ignoreRecommendations){
                        recommendedApplicationTypes.add(hostRecommendation.getAssignObjectID());
                    }
                } else if (hostRecommendation.getElementType().equals(NetworkPluginConstants.PAYLOADFILTER)) {
                    // Only assign recommendations get the on/off check; unassign recommendations
                    // are recorded below whatever the filter's mode.
                    if (hostRecommendation.isAssign()) {
                        PayloadFilter2 pf = PersistentObjectCache.getObject(PayloadFilter2.class, hostRecommendation.getAssignObjectID(), report.getConnection());
                        PayloadFilter2Override pfo = payloadFilterOverrideMap.get(pf.getPayloadFilter2ID());
                        boolean recommendationsOff = pf.isRecommendationsOff();
                        // Use the recommendation mode set in the override table; the pf is the cache's shared object and is left as it is.
                        if (pfo != null && pfo.getRecommendationsMode() != null) {
                            // When an override mode is set, the static helper turns it into the
                            // off flag in place of the filter's own setting.
                            recommendationsOff = PayloadFilter2.isRecommendationsOff(pfo.getRecommendationsMode().intValue());
                        }
                        Set<Integer> recommendedIPSFilters = hostToRecommendedIPSFilters.get(hostID);
                        if (!recommendationsOff) {
                            recommendedIPSFilters.add(hostRecommendation.getAssignObjectID());
                        }
                    } else {
                        Set<Integer> recommendedUnassignIPSFilters = hostToRecommendedUnassignIPSFilters.get(hostID);
                        recommendedUnassignIPSFilters.add(hostRecommendation.getAssignObjectID());
                    }
                }
            }
        }

        Map<Integer, Integer> hostNumAssignedRecAppTypesMap = new HashMap<>();
        Map<Integer, Integer> hostNumAssignedRecIPSFiltersMap = new HashMap<>();
        Map<Integer, Integer> recommendedApplicationTypesMap = new HashMap<>();
        Map<Integer, Integer> recommendedIPSFiltersMap = new HashMap<>();

        // Second stage: compares each kept host's recommendations with its assignments, expands
        // recommended types into enabled filters and drops types left with none.
        for (Host host : hostsWithRecommendations) {
            int hostNumAssignedRecAppTypes = 0, hostNumAssignedRecIPSFilters = 0;
            Integer hostID = host.getHostID();
            Set<Integer> recommendedApplicationTypes = new HashSet<>();
            Set<Integer> recommendedIPSFilters = new HashSet<>();
            Set<Integer> recommendedUnassignIPSFilters = new HashSet<>();
            Set<Integer> assignedApplicationTypeIds = new HashSet<>();
            Set<Integer> assignedPayloadFilterIds = new HashSet<>();

            criteria.clear();
            criteria.where(PayloadFilter2Override.TABLE_NAME, "HostID", Where.EQUAL, Types.INTEGER, hostID);
            if (host.getSecurityProfileID() != null)
                criteria.where(Where.Connector.OR, new Where(PayloadFilter2Override.TABLE_NAME, "SecurityProfileID", Where.EQUAL, Types.INTEGER, host.getSecurityProfileID()));

            // The first stage's override map was local to its iteration, so the same
            // host-or-profile query runs again for the expansion below.
            List<PayloadFilter2Override> payloadFilterOverrides = PayloadFilter2OverridePeer.doSelect(criteria, report.getConnection());
            HashMap<Integer, PayloadFilter2Override> payloadFilterOverrideMap = new HashMap<>();

            for (PayloadFilter2Override payloadFilterOverride : payloadFilterOverrides)
                payloadFilterOverrideMap.put(payloadFilterOverride.getPayloadFilter2ID(), payloadFilterOverride);

            // Stays empty when the host has no security profile, which skips both profile queries
            // below.
            LinkedList<Integer> profileChain = new LinkedList<>();
            if (host.getSecurityProfileID() != null)
                profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(host.getSecurityProfileID(), report.getConnection());

            // Application types assigned to the host directly or through its profile chain
            criteria.clear();
            // Direct host assignments come from hostconnectiontypes rows for this host.
            criteria.where("hostconnectiontypes", "HostID", Where.EQUAL, Types.INTEGER, hostID);
            List<HostConnectionType> hostConnectionTypes = HostConnectionTypePeer.doSelect(criteria, report.getConnection());

            for (HostConnectionType hostConnectionType : hostConnectionTypes)
                assignedApplicationTypeIds.add(hostConnectionType.getConnectionTypeID());

            if (profileChain.size() > 0) {
                criteria.clear();
                // Assignments on any profile in the chain count as assigned to the host; the set
                // merges duplicates between host and profile rows.
                criteria.where("securityprofileconnectiontypes", "SecurityProfileID", Where.IN, Types.INTEGER, profileChain.toArray());
                List<SecurityProfileConnectionType> securityProfileConnectionTypes = SecurityProfileConnectionTypePeer.doSelect(criteria, report.getConnection());
                for (SecurityProfileConnectionType securityProfileConnectionType : securityProfileConnectionTypes)
                    assignedApplicationTypeIds.add(securityProfileConnectionType.getConnectionTypeID());
            }
            hostToAssignedApplicationTypes.put(hostID, assignedApplicationTypeIds);

            // IPS filters assigned to the host directly or through its profile chain
            criteria.clear();
            criteria.where("hostpayloadfilter2s", "HostID", Where.EQUAL, Types.INTEGER, hostID);
            List<HostPayloadFilter2> hostPayloadFilters = HostPayloadFilter2Peer.doSelect(criteria, report.getConnection());

            for (HostPayloadFilter2 hostPayloadFilter : hostPayloadFilters)
                assignedPayloadFilterIds.add(hostPayloadFilter.getPayloadFilter2ID());

            if (profileChain.size() > 0) {
                criteria.clear();
                criteria.where("securityprofilepayloadfilter2s", "SecurityProfileID", Where.IN, Types.INTEGER, profileChain.toArray());
                List<SecurityProfilePayloadFilter2> securityProfilePayloadFilters = SecurityProfilePayloadFilter2Peer.doSelect(criteria, report.getConnection());
                for (SecurityProfilePayloadFilter2 securityProfilePayloadFilter : securityProfilePayloadFilters)
                    assignedPayloadFilterIds.add(securityProfilePayloadFilter.getPayloadFilter2ID());
            }
            hostToAssignedIPSFilters.put(hostID, assignedPayloadFilterIds);

            // These are the set objects held in the per-host maps, not copies, so the changes
            // below are what the table stage later reads.
            recommendedIPSFilters = hostToRecommendedIPSFilters.get(hostID);
            recommendedUnassignIPSFilters = hostToRecommendedUnassignIPSFilters.get(hostID);
            recommendedApplicationTypes = hostToRecommendedApplicationTypes.get(hostID);
            // Collected and removed after the loop, since removing from
            // recommendedApplicationTypes while iterating it would throw
            // ConcurrentModificationException.
            List<Integer> retractApplicationTypesIfNoRecommendedIpsFilters = new ArrayList<>();
            for (Integer applicationTypeID : recommendedApplicationTypes) {
                criteria.clear();
                criteria.where("payloadfilter2s", "ConnectionTypeID", Where.EQUAL, Types.INTEGER, applicationTypeID);
                // Every filter whose ConnectionTypeID is this type, whether or not it was
                // recommended itself.
                List<PayloadFilter2> applicationTypePayloadFilters = PayloadFilter2Peer.doSelect(criteria, report.getConnection());

                // This set is shared by every host that recommends the application type and keeps
                // the filters added while earlier hosts were processed. The emptiness test below
                // reads hostIPSFilters, this host's own filters of the type.
                HashSet<Integer> ipsFilters = applicationTypeToIPSFilters.get(applicationTypeID);
                if (ipsFilters == null) {
                    ipsFilters = new HashSet<>();
                    applicationTypeToIPSFilters.put(applicationTypeID, ipsFilters);
                }
                HashSet<Integer> hostIPSFilters = new HashSet<>();

                for (PayloadFilter2 payloadFilter : applicationTypePayloadFilters) {
                    PayloadFilter2Override pfo = payloadFilterOverrideMap.get(payloadFilter.getPayloadFilter2ID());
                    // Set the recommendation mode on the pf to what is set in the override table.
                    if (pfo != null && pfo.getRecommendationsMode() != null) {
                        // Applied before the off check so the host's or profile's override decides
                        // whether the filter counts.
                        payloadFilter.setRecommendationsMode(pfo.getRecommendationsMode().intValue());
                    }
                    // An enabled filter of a recommended type becomes recommended for the host
                    // even without its own recommendation.
                    if (!payloadFilter.isRecommendationsOff() ){
                        // Set the recommended filter of the host only if its not off.
                        recommendedIPSFilters.add(payloadFilter.getPayloadFilter2ID());
                        // Set the Application's recommended filter if its not off
                        ipsFilters.add(payloadFilter.getPayloadFilter2ID());
                        hostIPSFilters.add(payloadFilter.getPayloadFilter2ID());
                    }
                }
                // Example: type 9 has enabled filters 101 and 102 and the host has unassign
                // recommendations for both, so hostIPSFilters ends empty and type 9 is retracted
                // for this host; the shared set for type 9 still keeps 101 and 102.
                hostIPSFilters.removeAll(recommendedUnassignIPSFilters);

                // A type whose filters are all off also lands here, since hostIPSFilters never
                // gets an entry.
                if (hostIPSFilters.size() <= 0 ){
                    retractApplicationTypesIfNoRecommendedIpsFilters.add(applicationTypeID);
                }
            }

            // Retract applicationTypeIDs and deleted filters from filters and appType.
            recommendedApplicationTypes.removeAll(retractApplicationTypesIfNoRecommendedIpsFilters);
            // Runs after the expansion so unassign recommendations also remove filters added from
            // recommended types; in the example, 101 and 102 leave here.
            recommendedIPSFilters.removeAll(recommendedUnassignIPSFilters);
            retractApplicationTypesIfNoRecommendedIpsFilters.clear();

            nRecommendedAppType += recommendedApplicationTypes.size();
            nRecommendedIPSFilter += recommendedIPSFilters.size();

            // Each recommended type assigned to the host, directly or through the chain, adds one
            // to the global and per-host assigned counts; each type adds one to its host count.
            for (Integer recommendedAppTypeID : recommendedApplicationTypes) {
                if (assignedApplicationTypeIds.contains(recommendedAppTypeID)) {
                    numAssignedRecAppTypes += 1;
                    hostNumAssignedRecAppTypes += 1;
                }
                Integer count = recommendedApplicationTypeCount.get(recommendedAppTypeID);
                if (count == null) {
                    recommendedApplicationTypeCount.put(recommendedAppTypeID, new Integer(1));
                } else {
                    recommendedApplicationTypeCount.put(recommendedAppTypeID, new Integer(count.intValue() + 1));
                }
            }

            for (Integer recommendedIPSFilterID : recommendedIPSFilters) {
                if (assignedPayloadFilterIds.contains(recommendedIPSFilterID)) {
                    numAssignedRecIPSFilters += 1;
                    hostNumAssignedRecIPSFilters += 1;
                }
                // Same counting for filters: one per host recommending the filter.
                Integer count = recommendedIPSFilterCount.get(recommendedIPSFilterID);
                if (count == null) {
                    recommendedIPSFilterCount.put(recommendedIPSFilterID, new Integer(1));
                } else {
                    recommendedIPSFilterCount.put(recommendedIPSFilterID, new Integer(count.intValue() + 1));
                }
            }

            // Recorded for every host with recommendations, zero counts included.
            hostNumAssignedRecAppTypesMap.put(host.getHostID(), new Integer(hostNumAssignedRecAppTypes));
            hostNumAssignedRecIPSFiltersMap.put(host.getHostID(), new Integer(hostNumAssignedRecIPSFilters));
            recommendedApplicationTypesMap.put(host.getHostID(), new Integer(recommendedApplicationTypes.size()));
            recommendedIPSFiltersMap.put(host.getHostID(), new Integer(recommendedIPSFilters.size()));
        }

        criteria.clear();
        // Loads only ID and name for types recommended on at least one host; since only keys of
        // recommendedApplicationTypeCount are requested, the count lookup below finds each
        // returned ID.
        criteria.where("connectiontypes", "ConnectionTypeID", Where.Operator.IN, Types.INTEGER, recommendedApplicationTypeCount.keySet().toArray());
        criteria.addPropertyToPopulate("ConnectionTypeID");
        criteria.addPropertyToPopulate("Name");
        List<ConnectionType> applicationTypeList = ConnectionTypePeer.doSelect(criteria, report.getConnection());

        for (ConnectionType applicationType : applicationTypeList) {
            long numberOfRecommendations = recommendedApplicationTypeCount.get(applicationType.getConnectionTypeID()).longValue();

            // Pairs the type's name with the number of hosts recommending it, in the report's
            // locale.
            CounterApplicationType counter = new CounterApplicationType(applicationType.getName(), numberOfRecommendations, applicationType.getConnectionTypeID(), report.getLocale());
            counterApplicationTypes.add(counter);
            connectionTypeMap.put(applicationType.getConnectionTypeID(), applicationType);
        }

        CounterUtilities.sortAndSummarizeCounters(counterApplicationTypes);

        criteria.clear();
        // ConnectionTypeID is populated because both the extra type load and the table stage read
        // it to find each filter's type.
        criteria.where("payloadfilter2s", "PayloadFilter2ID", Where.Operator.IN, Types.INTEGER, recommendedIPSFilterCount.keySet().toArray());
        criteria.addPropertyToPopulate("PayloadFilter2ID");
        criteria.addPropertyToPopulate("Name");
        criteria.addPropertyToPopulate("Description");
        criteria.addPropertyToPopulate("ConnectionTypeID");
        List<PayloadFilter2> payloadFilterList = PayloadFilter2Peer.doSelect(criteria, report.getConnection());

        for (PayloadFilter2 payloadFilter : payloadFilterList) {
            long numberOfRecommendations = recommendedIPSFilterCount.get(payloadFilter.getPayloadFilter2ID()).longValue();

            CounterPayloadFilter2 counter = new CounterPayloadFilter2(payloadFilter.getName(), numberOfRecommendations, payloadFilter.getPayloadFilter2ID(), report.getLocale());
            counterPayloadFilters.add(counter);
            ipsFilterMap.put(payloadFilter.getPayloadFilter2ID(), payloadFilter);
        }

        CounterUtilities.sortAndSummarizeCounters(counterPayloadFilters);
        // Only the list is cleared; the filter objects stay reachable through ipsFilterMap.
        payloadFilterList.clear();

        ArrayList<Integer> allRecommendedIPSFilters = new ArrayList<Integer>();
        ArrayList<Integer> connectionTypeIPSFilters = new ArrayList<Integer>();

        // Finds recommended filters outside every recommended type's shared set, whose types the
        // query above did not load. Example: filters {101, 205} with type 9 holding {101, 102}
        // leave {205}.
        allRecommendedIPSFilters.addAll(recommendedIPSFilterCount.keySet());

        for (Integer connectionTypeID : recommendedApplicationTypeCount.keySet()) {
            // Each key here came from a host's recommended types, all of which got an entry during
            // expansion, so get never returns null.
            connectionTypeIPSFilters.addAll(applicationTypeToIPSFilters.get(connectionTypeID));
        }

        allRecommendedIPSFilters.removeAll(connectionTypeIPSFilters);

        // Load the application types of recommended filters whose application type is not itself recommended
        if (allRecommendedIPSFilters.size() > 0) {
            List<Integer> connectionTypesToAdd = new ArrayList<Integer>();

            for (Integer ipsFilterID : allRecommendedIPSFilters) {
                // Needed because the table stage reads each recommended filter's type name from
                // connectionTypeMap.
                connectionTypesToAdd.add(ipsFilterMap.get(ipsFilterID).getConnectionTypeID());
            }

            allRecommendedIPSFilters.clear();

            criteria.clear();
            criteria.where("connectiontypes", "ConnectionTypeID", Where.Operator.IN, Types.INTEGER, connectionTypesToAdd.toArray());
            criteria.addPropertyToPopulate("ConnectionTypeID");
            criteria.addPropertyToPopulate("Name");
            List<ConnectionType> extraApplicationTypeList = ConnectionTypePeer.doSelect(criteria, report.getConnection());
            for (ConnectionType connectionType : extraApplicationTypeList) {
                connectionTypeMap.put(connectionType.getConnectionTypeID(), connectionType);
            }
        }

        // TreeMaps keep hosts in host ID order and, within a host, types in ID order.
        Map<Integer, Map<Integer, Map<String, Object>>> connectionTypeBeanMapMap = new TreeMap<>();

        // Prepare data
        for (Host host : hostsWithRecommendations) {

            Integer hostID = host.getHostID();
            Map<Integer, Map<String, Object>> connectionTypeBeanMap = new TreeMap<>();

            // Pruned recommended types go in first, marked recommended TRUE; assigned covers
            // direct and profile-chain assignment.
            for (Integer connectionTypeID : hostToRecommendedApplicationTypes.get(hostID)) {
                ConnectionType connectionType = connectionTypeMap.get(connectionTypeID);
                Map<String, Object> connectionTypeBean = new HashMap<>();
                connectionTypeBean.put("connectionTypeName", connectionType.getName());
                connectionTypeBean.put("assigned", new Boolean(hostToAssignedApplicationTypes.get(hostID).contains(connectionTypeID)));
                connectionTypeBean.put("recommended", Boolean.TRUE);

                connectionTypeBeanMap.put(connectionTypeID, connectionTypeBean);
            }

            for (Integer ipsFilterID : hostToRecommendedIPSFilters.get(hostID)) {
                PayloadFilter2 ipsFilter = ipsFilterMap.get(ipsFilterID);
                Integer connectionTypeID = ipsFilter.getConnectionTypeID();
                ConnectionType connectionType = connectionTypeMap.get(connectionTypeID);
                // A filter whose type is already in the host's table joins that entry; otherwise a
                // new entry gets recommended FALSE, so a type shows up when only its filters are
                // recommended.
                Map<String, Object> connectionTypeBean = connectionTypeBeanMap.get(connectionTypeID);
                if (connectionTypeBean == null) {
                    connectionTypeBean = new HashMap<>();
                    connectionTypeBean.put("connectionTypeName", connectionType.getName());
                    connectionTypeBean.put("assigned", new Boolean(hostToAssignedApplicationTypes.get(hostID).contains(connectionTypeID)));
                    connectionTypeBean.put("recommended", Boolean.FALSE);

                    connectionTypeBeanMap.put(connectionTypeID, connectionTypeBean);
                }
                Map<String, Boolean> IPSFilterMap;
                // Created on a type's first filter and reused after; a TreeMap keyed by filter
                // name, so names come out sorted, each mapped to whether it is assigned to the
                // host or its chain.
                if (connectionTypeBean.containsKey("ipsFilters")) {
                    IPSFilterMap = (Map) connectionTypeBean.get("ipsFilters");
                } else {
                    IPSFilterMap = new TreeMap<>();
                }

                IPSFilterMap.put(ipsFilter.getName(), new Boolean(hostToAssignedIPSFilters.get(hostID).contains(ipsFilterID)));
                connectionTypeBean.put("ipsFilters", IPSFilterMap);
            }
            connectionTypeBeanMapMap.put(host.getHostID(), connectionTypeBeanMap);
        }
        hostsWithRecommendations.clear();

        // Counter lists for the whole report; icon asset paths are mapped through ReportUtilities.
        parameters.put("applicationTypes", counterApplicationTypes);
        parameters.put("payloadFilters", counterPayloadFilters);

        parameters.put("applicationTypeIconPath", ReportUtilities.mapReportIconAssetPathToPath(new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/application_type.svg")));
        parameters.put("disabledApplicationTypeIconPath", ReportUtilities.mapReportIconAssetPathToPath(new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/application_type_disabled.svg")));
        parameters.put("payloadFilterIconPath", ReportUtilities.mapReportIconAssetPathToPath(NetworkPluginConstants.FEATURE_ICON_DPI));

        // Per-host maps keyed by host ID; the table nests host ID, type ID, then a bean with
        // connectionTypeName, assigned, recommended and, when filters exist, ipsFilters.
        parameters.put("hostNumAssignedRecAppTypesMap", hostNumAssignedRecAppTypesMap);
        parameters.put("hostNumAssignedRecIPSFiltersMap", hostNumAssignedRecIPSFiltersMap);
        parameters.put("recommendedApplicationTypesMap", recommendedApplicationTypesMap);
        parameters.put("recommendedIPSFiltersMap", recommendedIPSFiltersMap);

        parameters.put("nRecommendedAppType", new Integer(nRecommendedAppType));
        parameters.put("numAssignedRecAppTypes", new Integer(numAssignedRecAppTypes));
        parameters.put("nRecommendedIPSFilter", new Integer(nRecommendedIPSFilter));
        parameters.put("numAssignedRecIPSFilters", new Integer(numAssignedRecIPSFilters));
        parameters.put("connectionTypeBeanMapMap", connectionTypeBeanMapMap);

        return parameters;
    }
}
