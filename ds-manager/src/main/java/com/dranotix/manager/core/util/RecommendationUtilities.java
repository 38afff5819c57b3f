package com.dranotix.manager.core.util;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction.ElementType;
import com.dranotix.manager.core.db.DetectionRuleToIndexPeer;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.dranotix.manager.core.db.RecommendableVCPersistentObject;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Recommendations across the modules: each module registers how it marks a computer's
 * recommendations resolved (a resolved status callback) and how it words the recommendation
 * summary of its rules pages (a string generator per element type).
 */
public final class RecommendationUtilities {

    private static final Log log = LogFactory.getLog(RecommendationUtilities.class);

    /**
     * What a resolved status callback works on: a computer (its policy chain) and the detection
     * rule indexes to consider.
     */
    public static class ResolvedStatusCallbackData {
        private final Integer hostID;
        private final LinkedList<Integer> securityProfileChain;
        private final List<DetectionRuleToIndexPeer.IndexInfo> indexInfos;
        private final TNSession connection;

        public ResolvedStatusCallbackData(Integer hostID, LinkedList<Integer> securityProfileChain,
                List<DetectionRuleToIndexPeer.IndexInfo> indexInfos, TNSession connection) {
            this.hostID = hostID;
            this.securityProfileChain = securityProfileChain;
            this.indexInfos = indexInfos;
            this.connection = connection;
        }

        public Integer getHostID() {
            return hostID;
        }

        public LinkedList<Integer> getSecurityProfileChain() {
            return securityProfileChain;
        }

        public List<DetectionRuleToIndexPeer.IndexInfo> getIndexInfos() {
            return indexInfos;
        }

        public TNSession getConnection() {
            return connection;
        }
    }

    /**
     * Words a module's recommendation summary for a computer or policy, '#'-separated: what is
     * assigned, what to assign and unassign, optionally a policy-level note, and the count
     * recommended for assignment last.
     */
    public abstract static class RecommendationStringGenerator {
        /**
         * @param t the element type the generator is registered for
         * @param types the element types of the page
         * @param hostID the computer, or null for a policy
         * @param hostSecurityProfileID the computer's policy, or the policy
         */
        public abstract String generateRecommendationInfoString(Locale locale, ElementType t, ElementType[] types, Integer hostID,
                Integer hostSecurityProfileID, TNSession session) throws SQLException;
    }

    private static final ThingsByNamespace<IVoidCallback<ResolvedStatusCallbackData, SQLException>> resolvedStatusCallbacks =
            new ThingsByNamespace<>();

    private static final Map<Namespace, Map<ElementType, RecommendationStringGenerator>> generators = new LinkedHashMap<>();

    private RecommendationUtilities() {
    }

    public static void registerResolvedStatusCallback(Namespace namespace, IVoidCallback<ResolvedStatusCallbackData, SQLException> callback) {
        resolvedStatusCallbacks.addTo(namespace, callback);
    }

    public static void deregisterAllResolvedStatusCallbacks(Namespace namespace) {
        resolvedStatusCallbacks.removeAllFrom(namespace);
    }

    public static synchronized void registerRecommendationStringGenerator(Namespace namespace, ElementType t,
            RecommendationStringGenerator generator) {
        generators.computeIfAbsent(namespace, k -> new LinkedHashMap<>()).put(t, generator);
    }

    public static synchronized void deregisterAllRecommendationStringGenerators(Namespace namespace) {
        generators.remove(namespace);
    }

    private static synchronized RecommendationStringGenerator getGenerator(ElementType t) {
        for (Map<ElementType, RecommendationStringGenerator> forNamespace : generators.values()) {
            RecommendationStringGenerator generator = forNamespace.get(t);
            if (generator != null) {
                return generator;
            }
        }
        return null;
    }

    /**
     * Has every module mark which of the computer's recommendations its current configuration
     * (its own and its policies') already carries out.
     */
    public static void updateResolvedStatusOfHostRecommendations(Integer hostID, LinkedList<Integer> securityProfileChain,
            List<DetectionRuleToIndexPeer.IndexInfo> indexInfos, TNSession session) throws SQLException {
        ResolvedStatusCallbackData data = new ResolvedStatusCallbackData(hostID, securityProfileChain, indexInfos, session);
        for (IVoidCallback<ResolvedStatusCallbackData, SQLException> callback : resolvedStatusCallbacks.getAll()) {
            callback.performVoidCallback(data);
        }
    }

    /**
     * The recommendation summary of a rules page: that of the first of its element types a
     * generator is registered for; "" when there is none.
     *
     * @param hostID the computer, or null for a policy
     */
    public static String generateRecommendationInfoString(ElementType[] types, Integer hostID, Integer securityProfileID, Locale locale,
            TNSession session) throws SQLException {
        if (types == null) {
            return "";
        }
        for (ElementType t : types) {
            RecommendationStringGenerator generator = getGenerator(t);
            if (generator != null) {
                return generator.generateRecommendationInfoString(locale, t, types, hostID, securityProfileID, session);
            }
        }
        log.debug("No recommendation string generator for the page's element types");
        return "";
    }

    /**
     * The IDs of the objects of type t recommended for assignment (resolved or not), leaving out
     * objects whose recommendations are off (ignored or disabled). With objects null, no object
     * is left out.
     */
    public static Set<Integer> getEffectiveIDsRecommendedForAssignment(Collection<? extends HostRecoMemQuery.IRecommendation> recommendations,
            Collection<? extends RecommendableVCPersistentObject> objects, ElementType t) {
        Set<Integer> result = new HashSet<>();
        if (recommendations == null) {
            return result;
        }
        Set<Integer> off = new HashSet<>();
        if (objects != null) {
            for (RecommendableVCPersistentObject object : objects) {
                if (object.isRecommendationsOff() && object.getObjectID() != null) {
                    off.add(object.getObjectID());
                }
            }
        }
        for (HostRecoMemQuery.IRecommendation recommendation : recommendations) {
            if (!recommendation.isAssign() || recommendation.getAssignObjectID() == null) {
                continue;
            }
            if (t != null && !t.equals(recommendation.getElementType())) {
                continue;
            }
            if (!off.contains(recommendation.getAssignObjectID())) {
                result.add(recommendation.getAssignObjectID());
            }
        }
        return result;
    }
}
