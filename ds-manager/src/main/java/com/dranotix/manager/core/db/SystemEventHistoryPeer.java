/*
 * Reads tag-history rows of system events through the persistence framework, by whatever criteria
 * the caller builds.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the tag history of system events.
 */
public class SystemEventHistoryPeer extends PersistentPeer
{
    public static List<SystemEventHistory> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        // Passes the criteria on unchanged; the result may be empty.
        return PersistentPeer.doSelect(SystemEventHistory.class, criteria, session);
    }
}
