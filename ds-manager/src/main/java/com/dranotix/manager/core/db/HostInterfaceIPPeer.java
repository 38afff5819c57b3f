/*
 * Gives static select, count and delete access to the hostinterfaceips table. Each method passes
 * HostInterfaceIP's class or table name to PersistentPeer, and no update method is offered.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the hostinterfaceips table.
 */
public class HostInterfaceIPPeer extends PersistentPeer
{
    public static HostInterfaceIP retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A fresh instance is passed so PersistentPeer can fill it from the row that has this key.
        return (HostInterfaceIP)PersistentPeer.retrieveByPK(new HostInterfaceIP(), primaryKeyID, session);
    }

    public static List<HostInterfaceIP> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(HostInterfaceIP.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(HostInterfaceIP.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        // Deletes every row that matches the Where in one statement, without loading the objects
        // first.
        PersistentPeer.doDelete(HostInterfaceIP.TABLE_NAME, where, session);
    }

    /**
     * Nothing to fill: an address shows itself (kept for the screens that call it).
     */
    public static void populateSummaryFields(List<HostInterfaceIP> hostInterfaceIPs, TNSession session)
    {
    }
}
