/*
 * Binds the shared PersistentPeer reads, counts and deletes to DiscoveryJob, so callers get typed
 * lists and need not name the class or the table. Reads go by class and deletes by table name,
 * each in the given session.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the discoveryjobs table.
 */
public class DiscoveryJobPeer extends PersistentPeer
{
    public static DiscoveryJob retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        return (DiscoveryJob)PersistentPeer.retrieveByPK(new DiscoveryJob(), primaryKeyID, session);
    }

    public static List<DiscoveryJob> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(DiscoveryJob.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(DiscoveryJob.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        // Deletes go by table name and the Where condition alone, so no DiscoveryJob instance is
        // needed.
        PersistentPeer.doDelete(DiscoveryJob.TABLE_NAME, where, session);
    }

    /**
     * Deletes every pending discovery request.
     */
    public static void doDelete(TNSession session)
        throws SQLException
    {
        // The cast fixes which doDelete overload the null literal binds to.
        PersistentPeer.doDelete(DiscoveryJob.TABLE_NAME, (Where)null, session);
    }
}
