/*
 * Static wrappers that bind PersistentPeer's generic calls to RelayList, plus a helper that
 * resolves proxy and parent group names for a list of groups. populateSummaryFields indexes the
 * given proxies by ID and loads every stored group to index them by ID. It then hands both maps to
 * each group's own populateSummaryFields.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queries of the relay groups.
 */
public class RelayListPeer extends PersistentPeer
{
    public static RelayList retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A null key returns null without a query; otherwise a fresh RelayList goes to the base
        // call, and its result is cast back to RelayList.
        return primaryKeyID == null ? null : (RelayList)PersistentPeer.retrieveByPK(new RelayList(), primaryKeyID, session);
    }

    public static List<RelayList> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(RelayList.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(RelayList.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(RelayList.TABLE_NAME, where, session);
    }

    /**
     * A name like the default that no row has yet.
     */
    public static String getUniqueName(String defaultName, TNSession session)
        throws SQLException
    {
        // The column is named by a literal that matches RelayList.NAME.
        return PersistentPeer.getUniqueName(RelayList.class, "Name", defaultName, session);
    }

    public static void populateSummaryFields(List<RelayList> relayLists, List<Proxy> proxies, TNSession session)
        throws SQLException
    {
        Map<Integer, Proxy> proxiesByID = new HashMap<Integer, Proxy>();
        for (Proxy proxy : proxies)
        {
            proxiesByID.put(proxy.getProxyID(), proxy);
        }
        Map<Integer, RelayList> listsByID = new HashMap<Integer, RelayList>();
        // Parents are looked up among all stored groups, not only the ones passed in, so a group
        // whose parent lies outside the list still gets the parent's name.
        for (RelayList relayList : doSelect(new Criteria(), session))
        {
            listsByID.put(relayList.getRelayListID(), relayList);
        }
        for (RelayList relayList : relayLists)
        {
            relayList.populateSummaryFields(proxiesByID, listsByID, session.getLocale());
        }
    }
}
