/*
 * Builds and caches, per tenant, the parent/child dependency graph between payload filters for the
 * installed VSU version. Each lookup reads the installed-version setting, then finds the tenant's
 * map from version to PayloadFilterDependency. When that version has no entry, the map is emptied
 * and a new entry is loaded from the database. refresh empties the tenant's map so the next lookup
 * rebuilds it. If no version is installed or loading fails, callers get an unloaded dependency
 * that is not stored.
 */
package com.pelsavio.ds.network.detectionengine;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.webclient.AssignableDependency;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.network.db.view.LightRecommendationPayloadFilter2;
import com.pelsavio.ds.network.db.view.LightRecommendationPayloadFilter2Peer;
import com.pelsavio.ds.platform.objects.mt.MultiTenantCache;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PayloadFilterDependencyCache {
    protected static final Log log = LogFactory.getLog(PayloadFilterDependencyCache.class);

    /**
     * Keyed by tenant; each value maps a VSU version string to its loaded dependency, and the size
     * function reports how many version entries that map holds.
     */
    protected static MultiTenantCache<ConcurrentHashMap<String, PayloadFilterDependency>> dependencyCache = new MultiTenantCache<>("payloadFilterDependencyCache", c -> {
        return (long) c.size();
    });

    public static void refresh(boolean force, TNSession session) {
        String vsuVersion = Settings.loadSystemSettingAsString(SystemSettingHidden.installedVSUVersion, session);
        // An empty setting means no VSU is installed, and then nothing is cleared.
        if (!vsuVersion.isEmpty()) {
            refresh(vsuVersion, force, session);
        }
    }

    public static void refresh(String vsuVersion, boolean force, TNSession session) {
        // Drops the tenant's whole version map, so the next getPayloadFilterDependency reloads
        // from the database.
        dependencyCache.clear(session.getTenantInfo());
    }

    public static PayloadFilterDependency getPayloadFilterDependency(TNSession session) {
        String vsuVersion = Settings.loadSystemSettingAsString(SystemSettingHidden.installedVSUVersion, session);
        if (!vsuVersion.isEmpty()) {
            return getPayloadFilterDependencyCache(vsuVersion, session);
        } else {
            // Not loaded and not cached, so its getFilterList returns null.
            return new PayloadFilterDependency();
        }
    }
    
    private static PayloadFilterDependency getPayloadFilterDependencyCache(String vsuVersion, TNSession session) {
        PayloadFilterDependency dependency;
        try {
            ConcurrentHashMap<String, PayloadFilterDependency> map = dependencyCache.get(session.getTenantInfo());
            // The first lookup for a tenant registers an empty map, which is then filled below.
            if (map == null) {
                map = new ConcurrentHashMap<>();
                dependencyCache.put(session.getTenantInfo(), map);
            }
            dependency = map.get(vsuVersion);
            if (dependency == null) {
                // A miss drops entries for any previously installed version before the new one is
                // built.
                map.clear(); // only maintain a single VSU
                dependency = new PayloadFilterDependency();
                dependency.load(session);
                // Another thread may have stored this version meanwhile; putIfAbsent returns that
                // entry, and it is used instead so callers share one instance.
                PayloadFilterDependency otherCache = map.putIfAbsent(vsuVersion, dependency);
                if (otherCache != null) {
                    dependency = otherCache;
                }
            }
        } catch (SQLException ex) {
            log.error("Could not get payload filter dependency cache for version " + vsuVersion, ex);
            dependency = new PayloadFilterDependency();
        }
        return dependency;
    }

    /**
     * Holds the full filter list and fills the inherited parentToChildMap and childToParentMap
     * with links keyed by PayloadFilter2ID.
     */
    public static class PayloadFilterDependency extends AssignableDependency implements Serializable {
        private static final long serialVersionUID = 1L;
        List<LightRecommendationPayloadFilter2> filterList = null;

        /**
         * Loads the cache
         *
         * @throws SQLException
         * @exception java.sql.SQLException If an error occurs
         */
        synchronized protected void load(TNSession session) throws SQLException {
            long startTime = System.currentTimeMillis();
            // Both maps are emptied first so a reload does not keep links from the previous load.
            parentToChildMap.clear();
            childToParentMap.clear();
            filterList = LightRecommendationPayloadFilter2Peer.doSelect(new Criteria(), session);
            // Indexes the loaded filters by TBUID; for a duplicate TBUID the later filter wins.
            Map<String, LightRecommendationPayloadFilter2> tbuidMap = new HashMap<>();
            for (LightRecommendationPayloadFilter2 filter : filterList) {
                tbuidMap.put(filter.getTBUID(), filter);
            }
            for (LightRecommendationPayloadFilter2 parent : filterList) {
                String childString = parent.getRequiresTBUIDs();
                // A filter that requires nothing gets no parentToChildMap entry at all.
                if (childString.isEmpty()) {
                    continue;
                }
                Set<Integer> childList = new HashSet<>();
                // Tokens are used as-is, without trimming, and unknown TBUIDs are skipped.
                // Example: parent ID 10 requiring "A,X", where A has ID 20 and X is absent, gives
                // parentToChildMap 10 -> {20} and childToParentMap 20 -> {10}.
                String[] childTBUIDs = childString.split(",");
                for (String tbuid : childTBUIDs) {
                    LightRecommendationPayloadFilter2 child = tbuidMap.get(tbuid);
                    if (child != null) {
                        Set<Integer> parentList = childToParentMap.get(child.getPayloadFilter2ID());
                        if (parentList == null) {
                            parentList = new HashSet<>();
                            childToParentMap.put(child.getPayloadFilter2ID(), parentList);
                        }
                        parentList.add(parent.getPayloadFilter2ID());
                        childList.add(child.getPayloadFilter2ID());
                    }
                }
                // A parent whose required TBUIDs all failed to resolve is still stored, with an
                // empty set.
                parentToChildMap.put(parent.getPayloadFilter2ID(), childList);
            }
            if (log.isDebugEnabled()) {
                log.debug("Built payloadfilter dependency cache in: " + (System.currentTimeMillis() - startTime) + "ms");
            }
        }

        /**
         * Synchronized on the same lock as load, so a caller during a reload waits and then gets
         * the new list.
         */
        synchronized public List<LightRecommendationPayloadFilter2> getFilterList() {
            return filterList;
        }
    }
}
