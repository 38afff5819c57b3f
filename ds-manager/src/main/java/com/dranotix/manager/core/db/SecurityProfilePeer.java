/*
 * Reads and writes the securityprofiles table through PersistentPeer's generic static operations,
 * typed for SecurityProfile. Only doSelect runs its criteria through withExtensions, which lets
 * each registered plug-in add a join so every module's extension row is loaded with the policy.
 * retrieveByPK, doSelectMap and getSubProfilesOf go through doSelect, so they also return policies
 * with their extensions. The NoExtensions, ForUpdate and count paths pass the criteria unchanged.
 * After a successful bulk update or delete, the tenant's mapped-profile cache in
 * SecurityProfileChainUtils is cleared.
 */
package com.dranotix.manager.core.db;

import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Static access to the securityprofiles table. doSelect and retrieveByPK load each module's
 * extension row with the policy (the registered plug-ins' joins); the NoExtensions forms load the
 * policy's own columns only.
 */
public class SecurityProfilePeer extends PersistentPeer
{
    /**
     * The same Criteria object goes to every plug-in and is returned, not a copy, so each
     * plug-in's join adds to one query. A null criteria is replaced by an empty one, so the joins
     * still apply when selecting every policy.
     */
    private static Criteria withExtensions(Criteria criteria)
    {
        Criteria crit = criteria == null ? new Criteria() : criteria;
        for (SecurityProfile.SecurityProfilePlugin plugin : SecurityProfile.getSecurityProfilePlugins())
        {
            plugin.addJoinForExtension(crit);
        }
        return crit;
    }

    /**
     * Builds an equality Where on SecurityProfileID and runs it through doSelect, so the extension
     * joins apply, unlike retrieveByPKNoExtensions. A null ID returns null without querying. An
     * empty result throws ObjectNotFoundSQLException. Otherwise the first row found is returned.
     */
    public static SecurityProfile retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        if (primaryKeyID == null)
        {
            return null;
        }
        List<SecurityProfile> found = doSelect(new Criteria(new Where(SecurityProfile.TABLE_NAME, SecurityProfile.SECURITYPROFILEID,
            Where.EQUAL, com.dranotix.persistence1.Types.INTEGER, primaryKeyID)), session);
        if (found.isEmpty())
        {
            throw new ObjectNotFoundSQLException("Object not found.");
        }
        return found.get(0);
    }

    /**
     * Skips the extension joins and uses the generic primary-key lookup, so the null and not-found
     * checks of retrieveByPK do not run here.
     */
    public static SecurityProfile retrieveByPKNoExtensions(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        return (SecurityProfile)PersistentPeer.retrieveByPK(new SecurityProfile(), primaryKeyID, session);
    }

    public static List<SecurityProfile> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(SecurityProfile.class, withExtensions(criteria), session);
    }

    public static List<SecurityProfile> doSelectNoExtensions(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(SecurityProfile.class, criteria, session);
    }

    /**
     * The criteria gets no extension joins, so locked rows come back without their modules' rows.
     */
    public static List<SecurityProfile> doSelectForUpdate(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelectForUpdate(SecurityProfile.class, criteria, false, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(SecurityProfile.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate(SecurityProfile.TABLE_NAME, values, where, session);
        // The cache is cleared only after the update returns; if the update throws, this line is
        // not reached.
        SecurityProfileChainUtils.clearMappedProfileCache(session.getTenantInfo());
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(SecurityProfile.TABLE_NAME, where, session);
        // As in doUpdate, the cache is cleared only when the delete did not throw.
        SecurityProfileChainUtils.clearMappedProfileCache(session.getTenantInfo());
    }

    public static void toXML(Collection<SecurityProfile> items, XMLWriter writer, ITNSession session)
        throws Exception
    {
        PersistentPeer.toXML(SecurityProfile.class, items, writer, session);
    }

    public static String getUniqueName(String defaultName, TNSession session)
        throws SQLException
    {
        return PersistentPeer.getUniqueName(SecurityProfile.class, SecurityProfile.NAME, defaultName, session);
    }

    /**
     * The policies by ID.
     */
    public static Map<Integer, SecurityProfile> doSelectMap(Criteria criteria, TNSession session)
        throws SQLException
    {
        // Built from doSelect, so the values carry their extensions. A HashMap does not keep the
        // select order.
        Map<Integer, SecurityProfile> map = new HashMap<Integer, SecurityProfile>();
        for (SecurityProfile profile : doSelect(criteria, session))
        {
            map.put(profile.getSecurityProfileID(), profile);
        }
        return map;
    }

    /**
     * The policies below the given ones (at any depth) that pass the filter; a policy that does
     * not pass it is left out with the policies below it.
     */
    public static List<SecurityProfile> getSubProfilesOf(Integer[] securityProfileIDs, Predicate<SecurityProfile> filter, TNSession session)
        throws SQLException
    {
        // Groups every policy by its parent, using one doSelect, so the walk below runs without
        // further queries. Policies with no parent are not added to this index.
        Map<Integer, List<SecurityProfile>> children = new HashMap<Integer, List<SecurityProfile>>();
        for (SecurityProfile profile : doSelect(new Criteria(), session))
        {
            Integer parent = profile.getParentSecurityProfileID();
            if (parent != null)
            {
                children.computeIfAbsent(parent, k -> new ArrayList<SecurityProfile>()).add(profile);
            }
        }
        // The LinkedHashMap keeps discovery order and also serves as the visited set, so a policy
        // reached twice is added and expanded once. Example: start {1}, children of 1 are 2 and 3,
        // 4 is a child of 2, and the filter rejects 2. Popping 1 adds only 3, and 3 has no
        // children, so the result is [3]; 4 is left out because it is reached only through 2.
        Map<Integer, SecurityProfile> result = new LinkedHashMap<Integer, SecurityProfile>();
        List<Integer> todo = new ArrayList<Integer>();
        for (Integer id : securityProfileIDs)
        {
            todo.add(id);
        }
        while (!todo.isEmpty())
        {
            // Taking from the end of the list makes the walk depth-first, which sets the order of
            // the result. The starting IDs are not added themselves unless one is found as a child
            // of another.
            Integer id = todo.remove(todo.size() - 1);
            for (SecurityProfile child : children.getOrDefault(id, new ArrayList<SecurityProfile>()))
            {
                if ((filter == null || filter.test(child)) && !result.containsKey(child.getSecurityProfileID()))
                {
                    result.put(child.getSecurityProfileID(), child);
                    todo.add(child.getSecurityProfileID());
                }
            }
        }
        return new ArrayList<SecurityProfile>(result.values());
    }

    /**
     * Carries out a policy's actions on the computer, through every module's plug-in.
     */
    public static void runCustomActions(List<String> actions, Host host, TNSession session)
    {
        // The method declares no checked exceptions, so a runtime exception from one plug-in stops
        // the plug-ins after it.
        for (SecurityProfile.SecurityProfilePlugin plugin : SecurityProfile.getSecurityProfilePlugins())
        {
            plugin.runCustomActions(actions, host, session);
        }
    }
}
