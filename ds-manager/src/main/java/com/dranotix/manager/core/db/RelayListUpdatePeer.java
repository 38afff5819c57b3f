/*
 * Static query helpers for queued relay group updates that pass the generic PersistentPeer select,
 * count and delete the RelayListUpdate row class or its table name, always through the caller's
 * tenant session.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the queued relay group updates.
 */
public class RelayListUpdatePeer extends PersistentPeer
{
    public static List<RelayListUpdate> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(RelayListUpdate.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(RelayListUpdate.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        // Delete goes by table name, so the Where runs against the table itself and no
        // RelayListUpdate objects are loaded first.
        PersistentPeer.doDelete(RelayListUpdate.TABLE_NAME, where, session);
    }
}
