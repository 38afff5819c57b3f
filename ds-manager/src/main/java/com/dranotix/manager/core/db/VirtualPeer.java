/*
 * Loads Virtual connector rows and attaches each one's NSXManager before returning them. doSelect
 * is the load path that retrieveByPK and isNSXPolicySync both use, so the rows they see have the
 * manager set for NSX rows and cleared for the others. doCount, doUpdate and doDelete act on the
 * table directly and load no managers.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queries of the vCenter connectors; each comes with its linked NSX manager.
 */
public class VirtualPeer extends PersistentPeer
{
    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(Virtual.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate(Virtual.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(Virtual.TABLE_NAME, where, session);
    }

    public static Virtual retrieveByPK(Integer virtualID, TNSession session)
        throws SQLException
    {
        if (virtualID == null)
        {
            return null;
        }
        // Unlike the null-returning lookups in the sibling peers, an absent row throws
        // ObjectNotFoundSQLException; only a null ID returns null.
        List<Virtual> found = doSelect(new Criteria().where(Virtual.VIRTUALID, virtualID), session);
        if (found.isEmpty())
        {
            throw new ObjectNotFoundSQLException("Object not found.");
        }
        return found.get(0);
    }

    public static List<Virtual> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        List<Virtual> virtuals = PersistentPeer.doSelect(Virtual.class, criteria, session);
        // A per-call cache keyed by manager ID, so connectors that share a manager cost one
        // lookup. For example, three connectors with manager IDs 5, 5 and 7 cause two retrieveByPK
        // calls.
        Map<Integer, NSXManager> managers = new HashMap<Integer, NSXManager>();
        for (Virtual virtual : virtuals)
        {
            // The test uses containsKey rather than get, so a lookup that returned null is cached
            // as well and not repeated for the next connector with the same ID.
            if (virtual.isNSX() && !managers.containsKey(virtual.getNSXManagerID()))
            {
                managers.put(virtual.getNSXManagerID(), NSXManagerPeer.retrieveByPK(virtual.getNSXManagerID(), session));
            }
            // Non-NSX rows get null here, so a row that is not NSX carries no manager even if one
            // was set on it before.
            virtual.setNSXManager(virtual.isNSX() ? managers.get(virtual.getNSXManagerID()) : null);
        }
        return virtuals;
    }

    /**
     * Whether any connector synchronizes policies to its (NSX-V) manager.
     */
    public static boolean isNSXPolicySync(TNSession session)
        throws SQLException
    {
        // The NOT_EQUAL filter on NSX_ID_NONE drops unlinked connectors in the database. isNSXV
        // and isNSXPolicySync then decide row by row, and the loop returns at the first row that
        // passes both.
        for (Virtual virtual : doSelect(new Criteria(new Where(Virtual.NSXMANAGERID, Where.NOT_EQUAL, Types.INTEGER, NSXManager.NSX_ID_NONE)), session))
        {
            if (virtual.isNSXV() && virtual.isNSXPolicySync())
            {
                return true;
            }
        }
        return false;
    }
}
