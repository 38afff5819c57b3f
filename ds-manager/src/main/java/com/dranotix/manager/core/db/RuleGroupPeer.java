/*
 * Static queries for rule groups in a tenant's database, plus a cache per tenant ID that maps tag
 * names to groups. The first retrieveByTagName for a tenant reads the whole table and may publish
 * the resulting map, and clearCache drops both the map and the load token so that the next lookup
 * reads the table again. The loads map holds one token per tenant, so a read that overlaps a clear
 * or a newer read does not publish its map.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Queries of the rule groups, with a per tenant cache of the groups by tag name (cleared when
 * rules or groups change).
 */
public class RuleGroupPeer extends PersistentPeer
{
    public static RuleGroup retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        return primaryKeyID == null ? null : (RuleGroup)PersistentPeer.retrieveByPK(new RuleGroup(), primaryKeyID, session);
    }

    public static List<RuleGroup> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(RuleGroup.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(RuleGroup.TABLE_NAME, where, session);
    }

    /**
     * Maps tenant ID to tag name to group; the cached RuleGroup objects themselves are handed to
     * callers.
     */
    private static final Map<Integer, Map<String, RuleGroup>> cache = new ConcurrentHashMap<Integer, Map<String, RuleGroup>>();

    /**
     * Holds the token of the newest load started for each tenant; a load publishes its map only
     * while its own token is still present.
     */
    private static final Map<Integer, Object> loads = new ConcurrentHashMap<Integer, Object>();

    /**
     * Tries the session's tenant, then the context's tenant, and otherwise falls back to 0, so
     * every caller without tenant info shares the key 0.
     */
    private static Integer tenantID(Object contextOrSession)
    {
        if (contextOrSession instanceof TNSession && ((TNSession)contextOrSession).getTenantInfo() != null)
        {
            return ((TNSession)contextOrSession).getTenantInfo().getID();
        }
        if (contextOrSession instanceof ILimitedContext && ((ILimitedContext)contextOrSession).getTenantInfo() != null)
        {
            return ((ILimitedContext)contextOrSession).getTenantInfo().getID();
        }
        return Integer.valueOf(0);
    }

    /**
     * The group of the tag name, or null.
     */
    public static RuleGroup retrieveByTagName(String tagName, TNSession session)
        throws SQLException
    {
        Integer tenantID = tenantID(session);
        Map<String, RuleGroup> groups = cache.get(tenantID);
        if (groups == null)
        {
            groups = new HashMap<String, RuleGroup>();
            Object load = new Object();
            // The token is registered before the read. If clearCache runs during the select, or a
            // later load replaces the token, the check below fails and this map is used only for
            // the current call.
            loads.put(tenantID, load);
            for (RuleGroup group : doSelect(new Criteria(), session))
            {
                // If two rows shared a tag, the later row would replace the earlier one, but
                // TagName's unique key allows only one group per tag.
                groups.put(group.getTagName(), group);
            }
            // The check and the publish run under the same lock as clearCache, so a clear cannot
            // fall between them.
            synchronized (cache)
            {
                if (loads.get(tenantID) == load)
                {
                    cache.put(tenantID, groups);
                }
            }
        }
        // Returns null when no group has the tag; a null tagName is looked up as an ordinary
        // HashMap key.
        return groups.get(tagName);
    }

    public static void clearCache(TNSession session)
    {
        synchronized (cache)
        {
            // The token is removed along with the map, so a load still in progress fails its token
            // check and does not put back data read before the clear.
            loads.remove(tenantID(session));
            cache.remove(tenantID(session));
        }
    }

    public static void clearCache(ILimitedContext context)
    {
        synchronized (cache)
        {
            loads.remove(tenantID(context));
            cache.remove(tenantID(context));
        }
    }
}
