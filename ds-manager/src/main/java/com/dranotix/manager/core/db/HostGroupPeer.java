/*
 * Reads and changes the hostgroups table, which holds the computer tree as rows that each point to
 * their parent group. Its wrappers pass HostGroup's class or table name to PersistentPeer. Its
 * tree helpers work on IDs and parent IDs held in memory. getIDsForGroupAndSubGroupsOf builds a
 * parent-to-children map from one select and walks it breadth first. getFullNameOfHostGroup climbs
 * parent links through a map that the caller fills.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static access to the hostgroups table (the computer tree).
 */
public class HostGroupPeer extends PersistentPeer
{
    public static HostGroup retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        return (HostGroup)PersistentPeer.retrieveByPK(new HostGroup(), primaryKeyID, session);
    }

    public static List<HostGroup> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(HostGroup.class, criteria, session);
    }

    /**
     * The groups; distinct when the criteria's joins may give a group twice.
     */
    public static List<HostGroup> doSelect(Criteria criteria, boolean distinct, TNSession session)
        throws SQLException
    {
        // A given criteria is changed in place by setDistinct, so the caller's object stays
        // distinct afterwards; a null one becomes an empty criteria that selects every group.
        Criteria query = criteria == null ? new Criteria() : criteria;
        if (distinct)
        {
            query.setDistinct();
        }
        return doSelect(query, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(HostGroup.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate(HostGroup.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(HostGroup.TABLE_NAME, where, session);
    }

    public static String getUniqueName(String defaultName, TNSession session)
        throws SQLException
    {
        return PersistentPeer.getUniqueName(HostGroup.class, "Name", defaultName, session);
    }

    /**
     * The IDs of the group and of all groups under it (the group first).
     */
    public static Integer[] getIDsForGroupAndSubGroupsOf(Integer hostGroupID, TNSession session)
        throws SQLException
    {
        Criteria criteria = new Criteria();
        // Only the two ID columns are loaded, because the walk below needs nothing else from each
        // row.
        criteria.addPropertiesToPopulate(new String[] { HostGroup.HOSTGROUPID, HostGroup.PARENTHOSTGROUPID });
        Map<Integer, List<Integer>> childrenByParent = new HashMap<Integer, List<Integer>>();
        for (HostGroup group : doSelect(criteria, session))
        {
            Integer parentID = group.getParentHostGroupID();
            // Top groups have a null parent and share the null key, which HashMap accepts, so a
            // null hostGroupID yields null followed by every group in the tree.
            List<Integer> children = childrenByParent.get(parentID);
            if (children == null)
            {
                children = new ArrayList<Integer>();
                childrenByParent.put(parentID, children);
            }
            children.add(group.getHostGroupID());
        }
        List<Integer> ids = new ArrayList<Integer>();
        // The starting ID is added without checking that the group exists, so an unknown ID comes
        // back alone.
        ids.add(hostGroupID);
        // ids serves as both the result and the queue: i moves forward while children are
        // appended. If the select returns 2(parent 1), 3(parent 2), 4(parent 1), starting at 1
        // gives [1, 2, 4, 3].
        for (int i = 0; i < ids.size(); i++)
        {
            List<Integer> children = childrenByParent.get(ids.get(i));
            if (children != null)
            {
                for (Integer child : children)
                {
                    // Skipping IDs already present keeps a parent loop in the data from growing
                    // the list forever; each check scans the list, so the cost grows with the
                    // square of the subtree size.
                    if (!ids.contains(child))
                    {
                        ids.add(child);
                    }
                }
            }
        }
        return ids.toArray(new Integer[ids.size()]);
    }

    /**
     * The path of the group from the top of the computer tree, as "Computers &gt; a &gt; b" (the
     * top named in the locale); the map holds the groups by ID. A null ID is the top alone.
     */
    public static String getFullNameOfHostGroup(Locale locale, Map<Integer, HostGroup> hostGroupsByID, Integer hostGroupID)
    {
        String top = new Resource(CoreNamespace.CNS, "all.computers").getString(locale);
        // Falls back to the fixed English word when the lookup returns null, empty text, or text
        // that starts with "all.".
        if (top == null || top.length() == 0 || top.startsWith("all."))
        {
            top = "Computers";
        }
        List<String> names = new ArrayList<String>();
        Integer id = hostGroupID;
        // A path cannot have more steps than there are groups in the map, so this bound stops a
        // parent loop from cycling forever.
        while (id != null && names.size() <= hostGroupsByID.size())
        {
            HostGroup group = hostGroupsByID.get(id);
            if (group == null)
            {
                // A group missing from the map ends the climb, and only the names collected below
                // it are shown.
                break;
            }
            // Names are added at the front because the climb runs from the group up to the top.
            // For b(5, parent 3) under a(3, no parent), ID 5 gives "Computers > a > b".
            names.add(0, group.getName());
            id = group.getParentHostGroupID();
        }
        StringBuilder fullName = new StringBuilder(top);
        for (String name : names)
        {
            fullName.append(" > ").append(name);
        }
        return fullName.toString();
    }

    /**
     * The top group of an AWS account (the group with the account's ID and no region).
     *
     * @throws ObjectNotFoundSQLException when the account has none
     */
    public static HostGroup retrieveByAmazonAccountID(Integer amazonAccountID, TNSession session)
        throws SQLException
    {
        Criteria criteria = new Criteria(new Where(HostGroup.AMAZONACCOUNTID, amazonAccountID));
        criteria.and(new Where(HostGroup.AMAZONREGIONID, PersistentObject.integer0));
        List<HostGroup> groups = doSelect(criteria, session);
        HostGroup top = null;
        for (HostGroup group : groups)
        {
            // The first match is kept unless a match with no parent turns up, and then the last
            // such match wins.
            if (top == null || group.getParentHostGroupID() == null)
            {
                top = group;
            }
        }
        if (top == null)
        {
            throw new ObjectNotFoundSQLException("Object not found.");
        }
        return top;
    }
}
