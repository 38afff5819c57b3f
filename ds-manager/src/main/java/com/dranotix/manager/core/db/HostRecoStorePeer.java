package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the hostrecostores table: one row a computer holding its recommendation records (see HostRecoMemStore).
 */
public class HostRecoStorePeer extends PersistentPeer
{
    public static List<HostRecoStore> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(HostRecoStore.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(HostRecoStore.TABLE_NAME, where, session);
    }
}
