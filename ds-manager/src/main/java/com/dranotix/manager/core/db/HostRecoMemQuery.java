package com.dranotix.manager.core.db;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction.ElementType;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Questions and changes on the recommendations kept by HostRecoMemDb. A recommendation is a
 * record of a computer's store (a detection rule index with its resolved and auto-applied flags)
 * read through the rule's IndexInfo: the element type, the object, assign or unassign.
 * Recommendations whose rule no longer recommends an element, or whose element is not on this
 * manager (no object ID), are left out of every answer.
 *
 * The recommendations of a computer are those of its last scan, resolved or not: a resolved one
 * is already followed by the computer's assignments (isResolved tells).
 */
public class HostRecoMemQuery
{
    /**
     * A recommendation for one computer (Recommendation) or the same recommendation for several
     * (RecommendationSummary).
     */
    public interface IRecommendation
    {
        ElementType getElementType();

        /**
         * The ID of the recommended object (an intrusion prevention rule, application type, ...).
         */
        Integer getAssignObjectID();

        /**
         * True to assign the object, false to unassign it.
         */
        boolean isAssign();

        /**
         * The detection rule that made the recommendation (for a summary, the first one).
         */
        Integer getDetectionRuleID();

        boolean isResolved();
    }

    /**
     * The recommendation of one detection rule for one computer.
     */
    public static class Recommendation implements IRecommendation
    {
        private final Integer hostID;

        private final DetectionRuleToIndexPeer.IndexInfo indexInfo;

        private final boolean resolved;

        private final boolean autoApplied;

        public Recommendation(Integer hostID, DetectionRuleToIndexPeer.IndexInfo indexInfo, boolean resolved, boolean autoApplied)
        {
            this.hostID = hostID;
            this.indexInfo = indexInfo;
            this.resolved = resolved;
            this.autoApplied = autoApplied;
        }

        public Integer getHostID()
        {
            return hostID;
        }

        public DetectionRuleToIndexPeer.IndexInfo getIndexInfo()
        {
            return indexInfo;
        }

        public int getIndex()
        {
            return indexInfo.getIndex();
        }

        public ElementType getElementType()
        {
            return indexInfo.getElementType();
        }

        public Integer getAssignObjectID()
        {
            return indexInfo.getAssignObjectID();
        }

        public boolean isAssign()
        {
            return indexInfo.isAssign();
        }

        public Integer getDetectionRuleID()
        {
            return indexInfo.getDetectionRuleID();
        }

        public boolean isResolved()
        {
            return resolved;
        }

        /**
         * True when the recommendation was applied automatically by the scan.
         */
        public boolean isAutoApplied()
        {
            return autoApplied;
        }

        public String toString()
        {
            return "Recommendation[host " + hostID + " " + indexInfo + (resolved ? " resolved" : "") + "]";
        }
    }

    /**
     * One recommendation (element type, object, assign or unassign) with the computers it is
     * made for.
     */
    public static class RecommendationSummary implements IRecommendation
    {
        private final ElementType elementType;

        private final Integer assignObjectID;

        private final boolean assign;

        private final Integer detectionRuleID;

        private final List<Integer> hostIDs = new ArrayList<Integer>();

        private boolean resolved = true;

        public RecommendationSummary(ElementType elementType, Integer assignObjectID, boolean assign, Integer detectionRuleID)
        {
            this.elementType = elementType;
            this.assignObjectID = assignObjectID;
            this.assign = assign;
            this.detectionRuleID = detectionRuleID;
        }

        public ElementType getElementType()
        {
            return elementType;
        }

        public Integer getAssignObjectID()
        {
            return assignObjectID;
        }

        public boolean isAssign()
        {
            return assign;
        }

        public Integer getDetectionRuleID()
        {
            return detectionRuleID;
        }

        /**
         * True when the recommendation is resolved on every computer.
         */
        public boolean isResolved()
        {
            return resolved;
        }

        /**
         * The computers the recommendation is made for; the list may be sorted in place.
         */
        public List<Integer> getHostIDs()
        {
            return hostIDs;
        }

        void addHost(Integer hostID, boolean hostResolved)
        {
            if (!hostIDs.contains(hostID))
            {
                hostIDs.add(hostID);
            }
            resolved = resolved && hostResolved;
        }

        /**
         * Adds the host IDs to the set.
         */
        public void addHostIDs(List<Integer> ids, Set<Integer> target, TNSession session)
        {
            if (ids != null)
            {
                target.addAll(ids);
            }
        }

        public String toString()
        {
            return "RecommendationSummary[" + (assign ? "assign " : "unassign ") + elementType + " " + assignObjectID + " hosts " + hostIDs + "]";
        }
    }

    /**
     * The IndexInfos of the detection rules that recommend elements of some types, by index.
     */
    public static class MaskedIndexInfos
    {
        private final Map<Integer, DetectionRuleToIndexPeer.IndexInfo> infos;

        public MaskedIndexInfos(Map<Integer, DetectionRuleToIndexPeer.IndexInfo> infos)
        {
            this.infos = infos;
        }

        /**
         * The IndexInfo of the index, null when its rule is of another type or recommends
         * nothing.
         */
        public DetectionRuleToIndexPeer.IndexInfo get(int index)
        {
            return infos.get(Integer.valueOf(index));
        }

        public Collection<DetectionRuleToIndexPeer.IndexInfo> getIndexInfos()
        {
            return Collections.unmodifiableCollection(infos.values());
        }

        public int size()
        {
            return infos.size();
        }
    }

    /**
     * The IndexInfos of the rules that recommend elements of these types (null for all types).
     */
    public static MaskedIndexInfos getMaskedIndexInfos(ElementType[] types, TNSession session)
        throws SQLException
    {
        return getMaskedIndexInfos(session, types == null ? null : new HashSet<ElementType>(Arrays.asList(types)));
    }

    /**
     * The IndexInfos of the rules that recommend elements of these types (null for all types).
     */
    public static MaskedIndexInfos getMaskedIndexInfos(TNSession session, Set<ElementType> types)
        throws SQLException
    {
        Map<Integer, DetectionRuleToIndexPeer.IndexInfo> infos = new TreeMap<Integer, DetectionRuleToIndexPeer.IndexInfo>();
        for (DetectionRuleToIndexPeer.IndexInfo info : DetectionRuleToIndexPeer.getIndexInfosByIndex(session).values())
        {
            if (info.getAssignObjectID() != null && (types == null || types.contains(info.getElementType())))
            {
                infos.put(info.getIndex(), info);
            }
        }
        return new MaskedIndexInfos(infos);
    }

    private static MaskedIndexInfos getMaskedIndexInfos(TNSession session, ElementType type)
        throws SQLException
    {
        return getMaskedIndexInfos(session, type == null ? null : Collections.singleton(type));
    }

    /**
     * The recommendations of a computer whose rules are in the masked IndexInfos.
     */
    public static List<Recommendation> getRecommendations(Integer hostID, MaskedIndexInfos maskedIndexInfos, TNSession session)
        throws SQLException
    {
        List<Recommendation> recommendations = new ArrayList<Recommendation>();
        if (hostID == null)
        {
            return recommendations;
        }
        addRecommendations(HostRecoMemDb.getHostRecommendationStore(hostID, false, session), maskedIndexInfos, recommendations);
        return recommendations;
    }

    private static void addRecommendations(HostRecoMemStore store, MaskedIndexInfos maskedIndexInfos, List<Recommendation> recommendations)
    {
        for (HostRecoMemStore.Record record : store.getRecordList())
        {
            DetectionRuleToIndexPeer.IndexInfo info = maskedIndexInfos.get(record.getIndex());
            if (info != null)
            {
                recommendations.add(new Recommendation(store.getHostID(), info, record.isResolved(), record.isAutoApplied()));
            }
        }
    }

    /**
     * The recommendations of a computer whose rules are in the masked IndexInfos (as
     * getRecommendations).
     */
    public static List<Recommendation> getRecommendationsForSet(Integer hostID, MaskedIndexInfos maskedIndexInfos, TNSession session)
        throws SQLException
    {
        return getRecommendations(hostID, maskedIndexInfos, session);
    }

    /**
     * The recommendations of these computers whose rules are in the masked IndexInfos.
     */
    public static List<Recommendation> getRecommendationsForSet(Collection<Integer> hostIDs, MaskedIndexInfos maskedIndexInfos, TNSession session)
        throws SQLException
    {
        List<Recommendation> recommendations = new ArrayList<Recommendation>();
        for (HostRecoMemStore store : HostRecoMemDb.getHostRecommendationStores(hostIDs, session).values())
        {
            addRecommendations(store, maskedIndexInfos, recommendations);
        }
        return recommendations;
    }

    /**
     * The recommendations of elements of these types (null for all) for the computers that use
     * the security profile directly, one summary a recommendation.
     */
    public static List<RecommendationSummary> getRecommendationSummarys(Integer securityProfileID, ElementType[] types, TNSession session)
        throws SQLException
    {
        return getRecommendationSummarysForDirectAssignedSet(getHostIDsOfSecurityProfile(securityProfileID, session),
            getMaskedIndexInfos(types, session), session);
    }

    /**
     * As getRecommendationSummarys, with the types as a set.
     */
    public static List<RecommendationSummary> getRecommendationSummarysForProfile(Integer securityProfileID, Set<ElementType> types, TNSession session)
        throws SQLException
    {
        return getRecommendationSummarysForDirectAssignedSet(getHostIDsOfSecurityProfile(securityProfileID, session),
            getMaskedIndexInfos(session, types), session);
    }

    /**
     * The recommendations of elements of these types (null for all) for these computers, one
     * summary a recommendation.
     */
    public static List<RecommendationSummary> getRecommendationSummarysForDirectAssignedSet(Set<Integer> hostIDs, Set<ElementType> types, TNSession session)
        throws SQLException
    {
        return getRecommendationSummarysForDirectAssignedSet(hostIDs, getMaskedIndexInfos(session, types), session);
    }

    private static List<RecommendationSummary> getRecommendationSummarysForDirectAssignedSet(Collection<Integer> hostIDs,
        MaskedIndexInfos maskedIndexInfos, TNSession session)
        throws SQLException
    {
        Map<String, RecommendationSummary> summaries = new LinkedHashMap<String, RecommendationSummary>();
        for (Recommendation recommendation : getRecommendationsForSet(hostIDs, maskedIndexInfos, session))
        {
            String key = recommendation.getElementType() + "/" + recommendation.getAssignObjectID() + "/" + recommendation.isAssign();
            RecommendationSummary summary = summaries.get(key);
            if (summary == null)
            {
                summary = new RecommendationSummary(recommendation.getElementType(), recommendation.getAssignObjectID(), recommendation.isAssign(),
                    recommendation.getDetectionRuleID());
                summaries.put(key, summary);
            }
            summary.addHost(recommendation.getHostID(), recommendation.isResolved());
        }
        return new ArrayList<RecommendationSummary>(summaries.values());
    }

    /**
     * The computers (not hidden) whose security profile is this one.
     */
    static Set<Integer> getHostIDsOfSecurityProfile(Integer securityProfileID, TNSession session)
        throws SQLException
    {
        Set<Integer> hostIDs = new HashSet<Integer>();
        if (securityProfileID == null)
        {
            return hostIDs;
        }
        Criteria criteria = new Criteria(new Where(Host.SECURITYPROFILEID, securityProfileID));
        criteria.addPropertiesToPopulate(new String[] { Host.HOSTID });
        for (Host host : HostPeer.doSelectNoHidden(criteria, session))
        {
            hostIDs.add(host.getHostID());
        }
        return hostIDs;
    }

    /**
     * The IDs of the objects of the type that the computer's recommendations name, to assign or
     * to unassign.
     */
    public static Set<Integer> getHostObjIDsForHost(Integer hostID, ElementType type, TNSession session)
        throws SQLException
    {
        Set<Integer> ids = new HashSet<Integer>();
        for (Recommendation recommendation : getRecommendations(hostID, getMaskedIndexInfos(session, type), session))
        {
            ids.add(recommendation.getAssignObjectID());
        }
        return ids;
    }

    /**
     * The IDs of the objects of the type that the recommendations of the profile's computers name,
     * to assign or to unassign.
     */
    public static Set<Integer> getHostObjIDsForSecurityProfile(Integer securityProfileID, ElementType type, TNSession session)
        throws SQLException
    {
        Set<Integer> ids = new HashSet<Integer>();
        for (Recommendation recommendation : getRecommendationsForSet(getHostIDsOfSecurityProfile(securityProfileID, session),
            getMaskedIndexInfos(session, type), session))
        {
            ids.add(recommendation.getAssignObjectID());
        }
        return ids;
    }

    /**
     * The IDs of the objects of the type recommended for assignment to these computers.
     */
    public static Set<Integer> getHostObjIDs(Set<Integer> hostIDs, ElementType type, TNSession session)
        throws SQLException
    {
        Set<Integer> ids = new HashSet<Integer>();
        for (Recommendation recommendation : getRecommendationsForSet(hostIDs, getMaskedIndexInfos(session, type), session))
        {
            if (recommendation.isAssign())
            {
                ids.add(recommendation.getAssignObjectID());
            }
        }
        return ids;
    }

    /**
     * The unresolved recommendations of the type on all computers: host ID to the IDs of the
     * recommended objects.
     *
     * @param ruleSpecific true for the recommendations of single objects (all of them, as every
     *        recommendation kept names its object); kept for the callers that tell
     */
    public static Map<Integer, List<Integer>> getUnresolvedRecommendationsForAction(ElementType type, boolean ruleSpecific, TNSession session)
        throws SQLException
    {
        MaskedIndexInfos infos = getMaskedIndexInfos(session, type);
        Map<Integer, List<Integer>> result = new TreeMap<Integer, List<Integer>>();
        for (HostRecoMemStore store : HostRecoMemDb.getAllHostRecommendationStores(session).values())
        {
            for (HostRecoMemStore.Record record : store.getRecordList())
            {
                DetectionRuleToIndexPeer.IndexInfo info = infos.get(record.getIndex());
                if (info == null || record.isResolved())
                {
                    continue;
                }
                List<Integer> objectIDs = result.get(store.getHostID());
                if (objectIDs == null)
                {
                    objectIDs = new ArrayList<Integer>();
                    result.put(store.getHostID(), objectIDs);
                }
                if (!objectIDs.contains(info.getAssignObjectID()))
                {
                    objectIDs.add(info.getAssignObjectID());
                }
            }
        }
        return result;
    }

    /**
     * Marks the computer's recommendations of the type resolved: those for the object when
     * ruleSpecific, all of the type otherwise. HostRecoMemDb.markComplete stores the change.
     */
    public static void resolveHostRecommendation(Integer hostID, ElementType type, boolean ruleSpecific, Integer objectID, TNSession session)
        throws SQLException
    {
        if (hostID == null)
        {
            return;
        }
        MaskedIndexInfos infos = getMaskedIndexInfos(session, type);
        HostRecoMemStore store = HostRecoMemDb.getHostRecommendationStore(hostID, false, session);
        boolean changed = false;
        for (HostRecoMemStore.Record record : store.getRecordList())
        {
            DetectionRuleToIndexPeer.IndexInfo info = infos.get(record.getIndex());
            if (info != null && (!ruleSpecific || info.getAssignObjectID().equals(objectID)))
            {
                changed |= store.setResolved(record.getIndex(), true);
            }
        }
        if (changed)
        {
            HostRecoMemDb.markChanged(hostID, session);
        }
    }

    /**
     * Sets the resolved flag of the computer's recommendations of the type from its assignments:
     * an assign recommendation is resolved when the object is assigned, an unassign one when it
     * is not. Only the recommendations of rules among the IndexInfos are touched.
     * HostRecoMemDb.markComplete stores the change.
     */
    public static void resolveHostRecommendation(Integer hostID, ElementType type, Set<Integer> assignedObjectIDs,
        List<DetectionRuleToIndexPeer.IndexInfo> indexInfos, TNSession session)
        throws SQLException
    {
        if (hostID == null || indexInfos == null)
        {
            return;
        }
        Map<Integer, DetectionRuleToIndexPeer.IndexInfo> infos = new TreeMap<Integer, DetectionRuleToIndexPeer.IndexInfo>();
        for (DetectionRuleToIndexPeer.IndexInfo info : indexInfos)
        {
            if (info.getAssignObjectID() != null && type.equals(info.getElementType()))
            {
                infos.put(info.getIndex(), info);
            }
        }
        HostRecoMemStore store = HostRecoMemDb.getHostRecommendationStore(hostID, false, session);
        boolean changed = false;
        for (HostRecoMemStore.Record record : store.getRecordList())
        {
            DetectionRuleToIndexPeer.IndexInfo info = infos.get(record.getIndex());
            if (info != null)
            {
                boolean assigned = assignedObjectIDs != null && assignedObjectIDs.contains(info.getAssignObjectID());
                changed |= store.setResolved(record.getIndex(), info.isAssign() == assigned);
            }
        }
        if (changed)
        {
            HostRecoMemDb.markChanged(hostID, session);
        }
    }

    /**
     * Adds the recommendation of the detection rule for the computer, replacing the rule's
     * earlier one.
     *
     * @param saveAndNotify true to store the computer's recommendations in the session and tell
     *        the other nodes now; false leaves that to the caller (markComplete, or
     *        HostRecoMemDb.saveHostRecommendationStore and notifyOtherNodesToReloadForHosts)
     */
    public static void createRecommendations(Integer hostID, String detectionRuleTBUID, boolean resolved, boolean autoApplied,
        boolean saveAndNotify, TNSession session)
        throws SQLException
    {
        int index = DetectionRuleToIndexPeer.getIndexForTBUID(detectionRuleTBUID, session);
        HostRecoMemStore store = HostRecoMemDb.getHostRecommendationStore(hostID, false, session);
        store.putRecord(index, resolved, autoApplied);
        HostRecoMemDb.markChanged(hostID, session);
        if (saveAndNotify)
        {
            saveAndNotify(Collections.singletonList(hostID), session);
        }
    }

    /**
     * Drops all recommendations of the computer (before a new scan stores its own) and stores
     * the empty set in the session.
     */
    public static void clearRecommendations(Integer hostID, TNSession session)
        throws SQLException
    {
        HostRecoMemDb.getHostRecommendationStore(hostID, false, session).clear();
        HostRecoMemDb.markChanged(hostID, session);
        saveAndNotify(Collections.singletonList(hostID), session);
    }

    /**
     * Drops, on every computer, the recommendations of the object (it is being deleted).
     */
    public static void deleteHostRecommendationOfObjID(ElementType type, Integer objectID, TNSession session)
        throws SQLException
    {
        Set<Integer> indexes = new HashSet<Integer>();
        for (DetectionRuleToIndexPeer.IndexInfo info : getMaskedIndexInfos(session, type).getIndexInfos())
        {
            if (info.getAssignObjectID().equals(objectID))
            {
                indexes.add(info.getIndex());
            }
        }
        removeIndexes(indexes, session);
    }

    /**
     * Drops, on every computer, the recommendations of the detection rules (they are being
     * deleted).
     */
    public static void deleteHostRecommendationForDetectionRules(List<DetectionRule> detectionRules, TNSession session)
        throws SQLException
    {
        Set<Integer> indexes = new HashSet<Integer>();
        for (DetectionRule detectionRule : detectionRules)
        {
            indexes.add(DetectionRuleToIndexPeer.getIndexForTBUID(detectionRule.getTBUID(), session));
        }
        removeIndexes(indexes, session);
    }

    private static void removeIndexes(Set<Integer> indexes, TNSession session)
        throws SQLException
    {
        if (indexes.isEmpty())
        {
            return;
        }
        List<Integer> changedHosts = new ArrayList<Integer>();
        for (HostRecoMemStore store : HostRecoMemDb.getAllHostRecommendationStores(session).values())
        {
            boolean changed = false;
            for (Integer index : indexes)
            {
                changed |= store.removeRecord(index.intValue());
            }
            if (changed)
            {
                HostRecoMemDb.markChanged(store.getHostID(), session);
                changedHosts.add(store.getHostID());
            }
        }
        saveAndNotify(changedHosts, session);
    }

    private static void saveAndNotify(List<Integer> hostIDs, TNSession session)
        throws SQLException
    {
        if (hostIDs.isEmpty())
        {
            return;
        }
        for (Integer hostID : hostIDs)
        {
            HostRecoMemDb.saveHostRecommendationStore(hostID, session);
        }
        HostRecoMemDb.notifyOtherNodesToReloadForHosts(hostIDs, session);
    }
}
