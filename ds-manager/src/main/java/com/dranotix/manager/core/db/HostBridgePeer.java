/*
 * Static helpers that select, count, load by key and delete hostbridges rows. They use the generic
 * PersistentPeer methods, with HostBridge as the row type.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the hostbridges table.
 */
public class HostBridgePeer extends PersistentPeer
{
    public static HostBridge retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A blank HostBridge tells the generic lookup which table and type to load.
        return (HostBridge)PersistentPeer.retrieveByPK(new HostBridge(), primaryKeyID, session);
    }

    public static List<HostBridge> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(HostBridge.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(HostBridge.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        // Deletes by table name and condition, without loading any rows first.
        PersistentPeer.doDelete(HostBridge.TABLE_NAME, where, session);
    }

    /**
     * Nothing to fill: a bridge shows its display name (kept for the screens that call it).
     */
    public static void populateSummaryFields(List<HostBridge> hostBridges, TNSession session)
    {
    }
}
