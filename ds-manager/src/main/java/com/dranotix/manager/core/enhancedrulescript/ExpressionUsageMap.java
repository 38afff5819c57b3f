package com.dranotix.manager.core.enhancedrulescript;

import com.dranotix.manager.core.db.DetectionExpression;
import com.dranotix.manager.core.db.DetectionExpressionRetriever;
import com.dranotix.manager.core.db.IHostBridge;
import com.dranotix.manager.core.db.ISecurityProfileBridge;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Which computers and policies use each detection expression (through the rule scripts of the
 * rules assigned to them), so that a changed expression updates just those. Each module adds
 * its rules' uses (ExpressionUsageMapPlugin).
 */
public class ExpressionUsageMap
{
    /** A module's part: the expressions its assigned rules call. */
    public abstract static class ExpressionUsageMapPlugin
    {
        /**
         * Adds, for each expression the module's rules call, the computers and policies the rules
         * are assigned to.
         */
        public abstract void addAssignmentsToMaps(Map<Integer, Set<Integer>> expressionIDtoHostIDsMap,
                        Map<Integer, Set<Integer>> expressionIDtoSecurityProfileIDsMap, Map<String, Integer> expressionNameToIDMap,
                        DetectionExpressionRetriever retriever, TNSession session) throws SQLException;

        /** Adds the computers of the assignments to each named expression (names without an expression are skipped). */
        protected void addHostBridges(Map<Integer, Set<Integer>> expressionIDtoHostIDsMap, List<? extends IHostBridge> assignments,
                        Set<String> expressionNames, Map<String, Integer> expressionNameToIDMap)
        {
            for (String name : expressionNames)
            {
                Integer id = expressionNameToIDMap.get(name);
                if (id == null)
                {
                    continue;
                }
                Set<Integer> hosts = expressionIDtoHostIDsMap.computeIfAbsent(id, k -> new HashSet<>());
                for (IHostBridge bridge : assignments)
                {
                    hosts.add(bridge.getHostID());
                }
            }
        }

        /** Adds the policies of the assignments to each named expression. */
        protected void addSecurityProfileBridges(Map<Integer, Set<Integer>> expressionIDtoSecurityProfileIDsMap,
                        List<? extends ISecurityProfileBridge> assignments, Set<String> expressionNames, Map<String, Integer> expressionNameToIDMap)
        {
            for (String name : expressionNames)
            {
                Integer id = expressionNameToIDMap.get(name);
                if (id == null)
                {
                    continue;
                }
                Set<Integer> profiles = expressionIDtoSecurityProfileIDsMap.computeIfAbsent(id, k -> new HashSet<>());
                for (ISecurityProfileBridge bridge : assignments)
                {
                    profiles.add(bridge.getSecurityProfileID());
                }
            }
        }
    }

    private static final ThingsByNamespace<ExpressionUsageMapPlugin> plugins = new ThingsByNamespace<>();

    public static void registerPlugin(Namespace namespace, ExpressionUsageMapPlugin plugin)
    {
        plugins.addTo(namespace, plugin);
    }

    public static void deregisterPlugins(Namespace namespace)
    {
        plugins.removeAllFrom(namespace);
    }

    private final Map<Integer, Set<Integer>> expressionIDtoHostIDs = new HashMap<>();
    private final Map<Integer, Set<Integer>> expressionIDtoSecurityProfileIDs = new HashMap<>();

    /** Builds the map from the tenant's expressions and the modules' assigned rules. */
    public static ExpressionUsageMap build(TNSession session) throws SQLException
    {
        ExpressionUsageMap map = new ExpressionUsageMap();
        DetectionExpressionRetriever retriever = new DetectionExpressionRetriever(session);
        Map<String, Integer> nameToID = new HashMap<>();
        for (Map.Entry<String, DetectionExpression> e : retriever.getAllDetectionExpressions().entrySet())
        {
            if (e.getValue() != null)
            {
                nameToID.put(e.getKey(), e.getValue().getDetectionExpressionID());
            }
        }
        for (ExpressionUsageMapPlugin plugin : plugins.getAll())
        {
            plugin.addAssignmentsToMaps(map.expressionIDtoHostIDs, map.expressionIDtoSecurityProfileIDs, nameToID, retriever, session);
        }
        return map;
    }

    /** The computers whose assigned rules use the expression. */
    public Set<Integer> getHostIDs(Integer detectionExpressionID)
    {
        Set<Integer> ids = expressionIDtoHostIDs.get(detectionExpressionID);
        return ids == null ? Collections.<Integer> emptySet() : Collections.unmodifiableSet(ids);
    }

    /** The policies whose assigned rules use the expression. */
    public Set<Integer> getSecurityProfileIDs(Integer detectionExpressionID)
    {
        Set<Integer> ids = expressionIDtoSecurityProfileIDs.get(detectionExpressionID);
        return ids == null ? Collections.<Integer> emptySet() : Collections.unmodifiableSet(ids);
    }
}
