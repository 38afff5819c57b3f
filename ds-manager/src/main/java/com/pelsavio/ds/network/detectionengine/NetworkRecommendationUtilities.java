package com.pelsavio.ds.network.detectionengine;

import com.dranotix.manager.core.db.DetectionRuleToIndexPeer;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.HostConnectionTypePeer;
import com.pelsavio.ds.network.db.HostInterfaceConnectionTypePeer;
import com.pelsavio.ds.network.db.HostInterfacePayloadFilter2Peer;
import com.pelsavio.ds.network.db.HostPayloadFilter2Peer;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypePeer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2Peer;
import com.pelsavio.ds.network.db.view.LightPayloadFilter2;
import com.pelsavio.ds.network.db.view.LightPayloadFilter2Peer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Utilities for computing network (IPS) recommendations from in-memory recommendation data.
 *
 */
public class NetworkRecommendationUtilities
{
    /**
     * Logger.
     */
    protected static final Log log = LogFactory.getLog(NetworkRecommendationUtilities.class);

    /**
     * Updates the recommendation state for a host.
     * 
     * @param hostID host ID
     * @param securityProfileChain security profile Chain
     * @param indexInfos index information
     * @param session session
     * @throws SQLException e
     */
    public static void updateResolvedStatusOfHostRecommendationsForDPI(Integer hostID, LinkedList<Integer> securityProfileChain, List<DetectionRuleToIndexPeer.IndexInfo> indexInfos, TNSession session)
        throws SQLException
    {
        // Sets collapse IDs that are assigned through more than one path, such as host, interface
        // and profile.
        Set<Integer> assignedConnectionTypeIDSet = new HashSet<Integer>();
        Set<Integer> assignedPayloadFilterIDSet = new HashSet<Integer>();

        // Builds a subquery, not a list of IDs. It is reused in both IN clauses below, so the
        // host's interfaces are resolved inside each query.
        Select hostInterfaceIDs = Select.SelectHelper.create("hostinterfaces", "HostInterfaceID", new Where("HostID", hostID));

        //Get all applications assigned to host (both directly and indirectly)
        assignedConnectionTypeIDSet.addAll(HostConnectionTypePeer.getConnectionTypeIds(new Where("HostID", hostID), session));
        assignedConnectionTypeIDSet.addAll(HostInterfaceConnectionTypePeer.getConnectionTypeIDs(new Where("HostInterfaceID", Where.IN, hostInterfaceIDs), session));
        // A null or empty chain skips the profile query entirely, so no IN clause with zero values
        // is built.
        if (securityProfileChain!= null && securityProfileChain.size() > 0) {
            Where whereAssignedInChain = new Where("SecurityProfileID", Where.IN , Types.INTEGER, securityProfileChain.toArray());
            assignedConnectionTypeIDSet.addAll(SecurityProfileConnectionTypePeer.getConnectionTypeIds(whereAssignedInChain, session));
        }

        //Get all filters assigned to host (both directly and indirectly)
        assignedPayloadFilterIDSet.addAll(HostInterfacePayloadFilter2Peer.getPayloadFilter2IDs(new Where("HostInterfaceID", Where.IN, hostInterfaceIDs), session));
        assignedPayloadFilterIDSet.addAll(HostPayloadFilter2Peer.getPayloadFilter2Ids(new Where("HostID", hostID), session));
        if (securityProfileChain!= null && securityProfileChain.size() > 0) {
            Where whereAssignedInChain = new Where("SecurityProfileID", Where.IN , Types.INTEGER, securityProfileChain.toArray());
            assignedPayloadFilterIDSet.addAll(SecurityProfilePayloadFilter2Peer.getPayloadFilter2Ids(whereAssignedInChain, session));
        }

        // Resolves application types and filters separately against the same indexInfos. Each call
        // sees only the IDs of its own element type.
        HostRecoMemQuery.resolveHostRecommendation(hostID, NetworkPluginConstants.APPLICATIONTYPE,  assignedConnectionTypeIDSet, indexInfos, session);
        HostRecoMemQuery.resolveHostRecommendation(hostID, NetworkPluginConstants.PAYLOADFILTER,  assignedPayloadFilterIDSet, indexInfos, session);
    }
    
    /**
     * Per-application-type summary of its filters' recommendation, computed by
     * modifyRecommendationState. UNINITIALIZED means no filter of that type has been seen yet.
     */
    public enum ConnectionTypeRecommendationState {
        UNINITIALIZED,
        NONE,
        SOME,
        ALL
    }
    
    /**
     * Splits the recommendations into IPS filter IDs recommended for assignment through their
     * application type, filter IDs recommended for assignment directly and filter IDs recommended
     * for removal directly.
     * 
     * @param hostRecommendations input from recommendations: {@link HostRecoMemQuery.IRecommendation}
     * @param connectionTypes application types to consider
     * @param payloadFilters IPS filters to consider
     * @param ipsFilterIdsRecommendedForAssignmentByConnectionType receives filter IDs recommended through their application type
     * @param ipsFilterIdsRecommendedForAssignmentDirect receives filter IDs recommended for assignment directly
     * @param ipsFilterIdsRecommendedForRemovalDirect receives filter IDs recommended for removal directly
     */
    static private void  getEffectiveIPSFilterIDsRecommended(
        Collection<? extends HostRecoMemQuery.IRecommendation> hostRecommendations,
        List<ConnectionType> connectionTypes,
        List<PayloadFilter2> payloadFilters,
        Set<Integer> ipsFilterIdsRecommendedForAssignmentByConnectionType,
        Set<Integer> ipsFilterIdsRecommendedForAssignmentDirect,
        Set<Integer> ipsFilterIdsRecommendedForRemovalDirect
        )
    {
        // On null or empty input, the three output sets are left exactly as the caller passed
        // them.
        if ( hostRecommendations==null || hostRecommendations.isEmpty())
        {
            return;
        }
        
        Map<Integer, ConnectionType> connectionTypeMap = new HashMap<Integer, ConnectionType> ();
        Map<Integer, ConnectionType> connectionTypeIgnoredMap = new HashMap<Integer, ConnectionType> ();
        Map<Integer, PayloadFilter2> payloadFilterMap = new HashMap<Integer, PayloadFilter2> ();
        Map<Integer, List<Integer>> parentMap = new HashMap<Integer, List<Integer>>(); 
        //maps appType to reco ( to be used later on to compare with the hosts of an ips filter reco ) 
        Map<Integer, HostRecoMemQuery.RecommendationSummary> connectionTypeToRecoSummaryMap = new HashMap<Integer, HostRecoMemQuery.RecommendationSummary>();

        // Types with recommendations off go only into the ignored map. Only considered types get
        // an entry in parentMap.
        for ( ConnectionType ct: connectionTypes)
        {
            if (ct.isRecommendationsOff())
            {
                connectionTypeIgnoredMap.put(ct.getConnectionTypeID(), ct);
            }
            else
            {
            	connectionTypeMap.put(ct.getConnectionTypeID(), ct);
            	parentMap.put( ct.getConnectionTypeID(), new ArrayList<Integer>());
            }
        }

        // Gather the objects of type payloadFilters of which we need to consider recommendations.
        for ( PayloadFilter2 pf: payloadFilters)
        {
        	// Filters with type 1, or with a recommendations mode other than 1, are left out of
        	// payloadFilterMap. Every recommendation naming them is then dropped by the pf==null
        	// checks below.
        	if ( (pf.getType() == 1) ||
                 (pf.getRecommendationsMode() != 1 ) )
        	{
        		continue;
        	}
        	
        	payloadFilterMap.put(pf.getPayloadFilter2ID(), pf);
        	// filters whose application type is not considered are not added to the parent map
        	List<Integer> list = parentMap.get(pf.getConnectionTypeID());
            // A filter whose type is ignored or absent from connectionTypes stays in
            // payloadFilterMap but is never added by an application-type recommendation.
            if ( list== null )
            {
        		continue;
        	}
        	list.add(pf.getPayloadFilter2ID());
        }
        
        // Separate first pass, so the removal branch can find an application type's summary
        // wherever it sits in the collection.
        for ( HostRecoMemQuery.IRecommendation innerReco: hostRecommendations)
        {
            if (innerReco.getElementType().equals(NetworkPluginConstants.APPLICATIONTYPE) && innerReco instanceof HostRecoMemQuery.RecommendationSummary)
            {
                connectionTypeToRecoSummaryMap.put(innerReco.getAssignObjectID(), (HostRecoMemQuery.RecommendationSummary) innerReco);
            }
        }
        
        for ( HostRecoMemQuery.IRecommendation hostRecommendation: hostRecommendations)
        {
            //AAAA. First parse recommendations for apps coverage 
            if ( hostRecommendation.getElementType().equals(NetworkPluginConstants.APPLICATIONTYPE) )
            {
            	// check if app is ignored
            	ConnectionType ct = connectionTypeMap.get(hostRecommendation.getAssignObjectID());
            	// parentMap has an entry for every key of connectionTypeMap, so the addAll below
            	// never receives null.
            	if ( ct==null )
                {
            		continue;                  
                }
            	
            	// add all filters of the application type
            	ipsFilterIdsRecommendedForAssignmentByConnectionType.addAll(parentMap.get(ct.getConnectionTypeID()));
            }
            
            // AAAB. Now start parsing for filters ( ips context ) to be assigned ( as direct recommendations )
            else if ( hostRecommendation.getElementType().equals(NetworkPluginConstants.PAYLOADFILTER) && hostRecommendation.isAssign())
            {
            	// check if filter is ignored
            	PayloadFilter2 pf = payloadFilterMap.get(hostRecommendation.getAssignObjectID());
            	if ( pf==null )
                {
            		continue;                  
                }
            	
            	// Only a type that is explicitly ignored blocks a direct assignment. A filter
            	// whose type is missing from connectionTypes is still assigned. The removal branch
            	// instead requires the type to be in connectionTypeMap.
            	ConnectionType ct = connectionTypeIgnoredMap.get(pf.getConnectionTypeID());
            	if ( ct!=null )
                {
            		log.debug("This filter is ignored due to the application type. ConnectionTypeID:" + pf.getConnectionTypeID() + " FilterID:" + pf.getPayloadFilter2ID());
            		continue;                  
                }
            	
            	// if other test succeded then add the filter for recom assignment
            	ipsFilterIdsRecommendedForAssignmentDirect.add(hostRecommendation.getAssignObjectID());
            }
            
            // AAAC. Now start parsing for filters ( ips context ) to be UNassigned ( as direct recommendations )
            else if ( hostRecommendation.getElementType().equals(NetworkPluginConstants.PAYLOADFILTER) && !hostRecommendation.isAssign() )
            {
            	// check if filter is ignored
            	PayloadFilter2 pf = payloadFilterMap.get(hostRecommendation.getAssignObjectID());
            	if ( pf==null )
                {
            		continue;                  
                }
            	ConnectionType ct = connectionTypeMap.get(pf.getConnectionTypeID());
            	if ( ct==null )
                {
            		// if a filter uses an ignored app then the filter is ignored
            		continue;                  
                }
            
            	//compare the hosts of the filter reco with the hosts of its appType reco
            	if (hostRecommendation instanceof HostRecoMemQuery.RecommendationSummary)
                {
            	    // A removal summary is dropped when its host list differs from the one for the
            	    // filter's application type. If that type has no summary, the removal is kept.
            	    HostRecoMemQuery.RecommendationSummary summary = (HostRecoMemQuery.RecommendationSummary)hostRecommendation;
            	    HostRecoMemQuery.RecommendationSummary innerReco = connectionTypeToRecoSummaryMap.get(pf.getConnectionTypeID());
                    //if the hosts differ, then ignore
                    if (innerReco != null)
                    {
                        // Sorts the host ID lists in place so the comparison ignores order. For
                        // example, [3,1] and [1,3] compare equal, while [1,1,2] and [1,2] still
                        // differ.
                        Collections.sort(summary.getHostIDs());
                        Collections.sort(innerReco.getHostIDs());
                        if (!summary.getHostIDs().equals(innerReco.getHostIDs()))
                        {
                            continue;
                        }
                    }
                }
            	
            	// Reached only for filters whose application type is considered and, for
            	// summaries, whose host list matches the type's list.
            	ipsFilterIdsRecommendedForRemovalDirect.add(hostRecommendation.getAssignObjectID());
            }
        }
    }
    
    /**
     * Applies the same filtering as getEffectiveIPSFilterIDsRecommended but collects host IDs.
     * Only HostRecoMemQuery.Recommendation entries carry a single host and contribute.
     * ruleRecommendations must not be null.
     */
    public static Set<Integer> getEffectiveHostIDRecommendedForAssignmentByRule(
        Collection<? extends HostRecoMemQuery.IRecommendation> ruleRecommendations,
        List<ConnectionType> connectionTypes,
        List<PayloadFilter2> payloadFilters
        )
    {
        Set<Integer> hostIdsRecommendedForAssignmentByConnectionType = new HashSet<Integer> ();
        Set<Integer> hostIdsRecommendedForAssignmentDirect = new HashSet<Integer> ();
        Set<Integer> hostIdsRecommendedForRemovalDirect = new HashSet<Integer> ();
        // TreeSet, so the returned host IDs iterate in ascending order.
        Set<Integer> hostIdsRecommendedForAssignment = new TreeSet<Integer> ();
        
        if ( !ruleRecommendations.isEmpty())
        {
            Map<Integer, ConnectionType> connectionTypeMap = new HashMap<Integer, ConnectionType> ();
            Map<Integer, ConnectionType> connectionTypeIgnoredMap = new HashMap<Integer, ConnectionType> ();
            Map<Integer, PayloadFilter2> payloadFilterMap = new HashMap<Integer, PayloadFilter2> ();
            //ips app contains ips filter(s)
            Map<Integer, List<Integer>> parentMap = new HashMap<Integer, List<Integer>>(); 
            //maps appType to reco ( to be used later on to compare with the hosts of an ips filter reco ) 
            Map<Integer, HostRecoMemQuery.RecommendationSummary> connectionTypeToRecoSummaryMap = new HashMap<Integer, HostRecoMemQuery.RecommendationSummary> ();
            
            for ( ConnectionType ct: connectionTypes)
            {
                // Here a type is considered only when its recommendations mode is 1, unlike
                // isRecommendationsOff in the filter-ID variant.
                if (ct.isRecommendationsOff())
                {
                    connectionTypeIgnoredMap.put(ct.getConnectionTypeID(), ct);
                }
                if ( ct.getRecommendationsMode() != 1 )
                {
                    continue;
                }
                connectionTypeMap.put(ct.getConnectionTypeID(), ct);
                parentMap.put( ct.getConnectionTypeID(), new ArrayList<Integer>());
            }
            
            // Gather the objects of type payloadFilters of which we need to consider recommendations.
            for ( PayloadFilter2 pf: payloadFilters)
            {
                if ( (pf.getType() == 1) ||
                     (pf.getRecommendationsMode() != 1 ) )
                {
                    continue;
                } 
                payloadFilterMap.put(pf.getPayloadFilter2ID(), pf);
                // filters whose application type is not considered are not added to the parent map
                List<Integer> list = parentMap.get(pf.getConnectionTypeID());
                if ( list== null )
                {
                    continue;
                }
                list.add(pf.getPayloadFilter2ID());
            }
            
            for ( HostRecoMemQuery.IRecommendation innerReco: ruleRecommendations)
            {
                if (innerReco.getElementType().equals(NetworkPluginConstants.APPLICATIONTYPE) && innerReco instanceof HostRecoMemQuery.RecommendationSummary)
                {
                    connectionTypeToRecoSummaryMap.put(innerReco.getAssignObjectID(), (HostRecoMemQuery.RecommendationSummary) innerReco);
                }
            }
            
            for ( HostRecoMemQuery.IRecommendation hostRecommendation: ruleRecommendations)
            {
                //AAAA. First parse recommendations for apps coverage 
                if ( hostRecommendation.getElementType().equals(NetworkPluginConstants.APPLICATIONTYPE) )
                {
                    ConnectionType ct = connectionTypeMap.get(hostRecommendation.getAssignObjectID());
                    if ( ct==null )
                    {
                        continue;                  
                    }
                    
                    // Summary entries for an application type add no hosts. Only per-host
                    // recommendations do.
                    if (hostRecommendation instanceof HostRecoMemQuery.Recommendation)
                    {
                        //only add hostIDs to the list here, not the IPS filters under it.
                        hostIdsRecommendedForAssignmentByConnectionType.add(((HostRecoMemQuery.Recommendation)hostRecommendation).getHostID());
                    }
                }
                
                // AAAB. Now start parsing for filters ( ips context ) to be assigned ( as direct recommendations )
                else if ( hostRecommendation.getElementType().equals(NetworkPluginConstants.PAYLOADFILTER) && hostRecommendation.isAssign())
                {
                    // check if filter is ignored
                    PayloadFilter2 pf = payloadFilterMap.get(hostRecommendation.getAssignObjectID());
                    if ( pf==null )
                    {
                        continue;                  
                    }
                    
                    ConnectionType ct = connectionTypeIgnoredMap.get(pf.getConnectionTypeID());
                    if ( ct!=null )
                    {
                        log.debug("This filter is ignored due to the application type. ConnectionTypeID:" + pf.getConnectionTypeID() + " FilterID:" + pf.getPayloadFilter2ID());
                        continue;                  
                    }
                    
                    // if other test succeded then add the filter for recom assignment
                    if (hostRecommendation instanceof HostRecoMemQuery.Recommendation)
                    {
                        hostIdsRecommendedForAssignmentDirect.add(((HostRecoMemQuery.Recommendation)hostRecommendation).getHostID());
                    }
                }
                
                // AAAC. Now start parsing for filters ( ips context ) to be UNassigned ( as direct recommendations )
                else if ( hostRecommendation.getElementType().equals(NetworkPluginConstants.PAYLOADFILTER) && !hostRecommendation.isAssign() )
                {
                    // check if filter is ignored
                    PayloadFilter2 pf = payloadFilterMap.get(hostRecommendation.getAssignObjectID());
                    if ( pf==null )
                    {
                        continue;                  
                    }
                    ConnectionType ct = connectionTypeMap.get(pf.getConnectionTypeID());
                    if ( ct==null )
                    {
                        // if a filter uses an ignored app then the filter is ignored
                        continue;                  
                    }
                
                    //compare the hosts of the filter reco with the hosts of its appType reco
                    if (hostRecommendation instanceof HostRecoMemQuery.RecommendationSummary)
                    {
                        HostRecoMemQuery.RecommendationSummary summary = (HostRecoMemQuery.RecommendationSummary)hostRecommendation;
                        HostRecoMemQuery.RecommendationSummary innerReco = connectionTypeToRecoSummaryMap.get(pf.getConnectionTypeID());
                        //if the hosts differ, then ignore
                        if (innerReco != null)
                        {
                            Collections.sort(summary.getHostIDs());
                            Collections.sort(innerReco.getHostIDs());
                            if (!summary.getHostIDs().equals(innerReco.getHostIDs()))
                            {
                                continue;
                            }
                        }
                    }
                    if (hostRecommendation instanceof HostRecoMemQuery.Recommendation)
                    {
                        //only add hostIDs to the list here, not the IPS filters under it.
                        hostIdsRecommendedForRemovalDirect.add(((HostRecoMemQuery.Recommendation)hostRecommendation).getHostID());
                    }
                }
            }
        }
        // Order matters: by-type hosts, minus direct removals, plus direct assignments. A direct
        // assignment therefore wins over a removal. Example: by type {1,2,3}, removal {2,4},
        // direct {2,5} gives {1,3} and then {1,2,3,5}.
        hostIdsRecommendedForAssignment.addAll(hostIdsRecommendedForAssignmentByConnectionType);
        hostIdsRecommendedForAssignment.removeAll(hostIdsRecommendedForRemovalDirect);
        hostIdsRecommendedForAssignment.addAll(hostIdsRecommendedForAssignmentDirect);
        
        return hostIdsRecommendedForAssignment;
    }

    /**
     * Gets the IDs of the filters which are recommended for assignment.
     * 
     * @param hostRecommendations list of {@link HostRecoMemQuery.IRecommendation}
     * @param connectionTypes application types to consider
     * @param payloadFilters IPS filters to consider
     * @return assignment IDs
     * @throws SQLException e
     */
    static public Set<Integer> getEffectiveIPSFilterIDsRecommendedForAssignment(
        Collection<? extends HostRecoMemQuery.IRecommendation> hostRecommendations,
        List<ConnectionType> connectionTypes,
        List<PayloadFilter2> payloadFilters
        ) throws SQLException
    {
        Set<Integer> ipsFilterIdsRecommendedForAssignmentByConnectionType = new HashSet<Integer> ();
        Set<Integer> ipsFilterIdsRecommendedForAssignmentDirect = new HashSet<Integer> ();
        Set<Integer> ipsFilterIdsRecommendedForRemovalDirect = new HashSet<Integer> ();
        
        // Fresh sets are passed in, so an empty or null recommendation collection yields an empty
        // result.
        getEffectiveIPSFilterIDsRecommended(
            hostRecommendations, 
            connectionTypes, 
            payloadFilters, 
            ipsFilterIdsRecommendedForAssignmentByConnectionType,
            ipsFilterIdsRecommendedForAssignmentDirect,
            ipsFilterIdsRecommendedForRemovalDirect);
        
        
        Set<Integer> ipsFilterIdsRecommendedForAssignment = new HashSet<Integer> ();
        // Same order as for hosts. Example: by type {10,11}, removal {11}, direct {11,12} gives
        // {10} and then {10,11,12}.
        ipsFilterIdsRecommendedForAssignment.addAll(ipsFilterIdsRecommendedForAssignmentByConnectionType);
        ipsFilterIdsRecommendedForAssignment.removeAll(ipsFilterIdsRecommendedForRemovalDirect);
        ipsFilterIdsRecommendedForAssignment.addAll(ipsFilterIdsRecommendedForAssignmentDirect);
        return ipsFilterIdsRecommendedForAssignment;
    }

    /**
     * Gets the IDs of the filters which are recommended for unassignment.
     * 
     * @param hostRecommendations list of {@link HostRecoMemQuery.IRecommendation}
     * @param connectionTypes application types to consider
     * @param payloadFilters IPS filters to consider
     * @return  unassignment IDs
     * @throws SQLException e
     */
    static public Set<Integer> getEffectiveIPSFilterIDsRecommendedForUnassignment(
        Collection<? extends HostRecoMemQuery.IRecommendation> hostRecommendations,
        List<ConnectionType> connectionTypes,
        List<PayloadFilter2> payloadFilters
        ) throws SQLException
    {
        Set<Integer> ipsFilterIdsRecommendedForAssignmentByConnectionType = new HashSet<Integer> ();
        Set<Integer> ipsFilterIdsRecommendedForAssignmentDirect = new HashSet<Integer> ();
        Set<Integer> ipsFilterIdsRecommendedForRemovalDirect = new HashSet<Integer> ();
        
        getEffectiveIPSFilterIDsRecommended(
            hostRecommendations, 
            connectionTypes, 
            payloadFilters, 
            ipsFilterIdsRecommendedForAssignmentByConnectionType,
            ipsFilterIdsRecommendedForAssignmentDirect,
            ipsFilterIdsRecommendedForRemovalDirect);
        
        // Direct removals are returned as collected. An ID that a direct assignment puts back in
        // the assignment result is not subtracted here, so it can appear in both.
        return ipsFilterIdsRecommendedForRemovalDirect;
    }
    
    /**
     * Returns one state per application type. The empty Criteria loads every filter, not only
     * those passed elsewhere, so every filter's connection type must appear in connectionTypes.
     */
    static public HashMap<Integer, ConnectionTypeRecommendationState> constructRecommendationMap(List<ConnectionType> connectionTypes, Collection<Integer> filterIDsRecommendedForAssignment, TNSession con) throws SQLException {
        HashMap<Integer, ConnectionTypeRecommendationState> filterStates = new HashMap<Integer, ConnectionTypeRecommendationState>(connectionTypes.size());
        
        for (ConnectionType connectionType :connectionTypes) {
            // Types that end up with no filters keep UNINITIALIZED in the result.
            filterStates.put(connectionType.getConnectionTypeID(), ConnectionTypeRecommendationState.UNINITIALIZED);
        }
        
        Criteria crit = new Criteria();
        List<LightPayloadFilter2> allFilters = LightPayloadFilter2Peer.doSelect(crit, con);
        
        for (LightPayloadFilter2 filter : allFilters) {
            boolean recommended = filterIDsRecommendedForAssignment.contains(filter.getPayloadFilter2ID());
            modifyRecommendationState(filterStates, filter, recommended);
        }
        
        return filterStates;
    }
    
    /**
     * Updates the recommendation state of the filter's application type with one filter.
     * 
     * @param filterStates states per application type ID
     * @param filter the filter
     * @param recommended whether the filter is recommended for assignment
     */
    static private void modifyRecommendationState(HashMap<Integer, ConnectionTypeRecommendationState> filterStates, LightPayloadFilter2 filter, boolean recommended)
    {   
    	// Switching on a missing map entry (null) throws NullPointerException, which happens for a
    	// filter whose type was not seeded above.
    	switch (filterStates.get(filter.getConnectionTypeID())) 
        {
        // The first filter sets ALL or NONE. The first later filter that disagrees moves the state
        // to SOME, which never changes afterwards. Example: recommended, recommended, not
        // recommended gives ALL, ALL, SOME.
        case UNINITIALIZED:
            if (!recommended) {filterStates.put(filter.getConnectionTypeID(), ConnectionTypeRecommendationState.NONE);}
            else {filterStates.put(filter.getConnectionTypeID(), ConnectionTypeRecommendationState.ALL);}
            break;
        case NONE:
            if (recommended) {filterStates.put(filter.getConnectionTypeID(), ConnectionTypeRecommendationState.SOME);}
            break;
        case ALL:
            if (!recommended) {filterStates.put(filter.getConnectionTypeID(), ConnectionTypeRecommendationState.SOME);}
            break;
        default:
            break;
        }
    }

}
