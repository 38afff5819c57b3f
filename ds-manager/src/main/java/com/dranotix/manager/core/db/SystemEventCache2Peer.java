/*
 * Reads cached system events from systemeventcache2 through the persistence framework, either by
 * criteria or by their cache ID.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the cached system events.
 */
public class SystemEventCache2Peer extends PersistentPeer
{
    public static List<SystemEventCache2> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        // Returns every cached row that matches the criteria; the list may be empty.
        return PersistentPeer.doSelect(SystemEventCache2.class, criteria, session);
    }

    /**
     * The cached event of the ID, or null.
     */
    public static SystemEventCache2 retrieveById(Long systemEventCache2ID, TNSession session)
        throws SQLException
    {
        // A null ID returns null without running a query.
        if (systemEventCache2ID == null)
        {
            return null;
        }
        // Filters on the SystemEventCache2ID column. The first row found is returned, or null when
        // none matches.
        List<SystemEventCache2> found = doSelect(new Criteria(new Where(SystemEventCache2.SYSTEMEVENTCACHE2ID.getName(), systemEventCache2ID)), session);
        return found.isEmpty() ? null : found.get(0);
    }
}
