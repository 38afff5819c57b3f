/*
 * Static query helpers for NSXManager rows; each method passes the tenant session to the generic
 * PersistentPeer along with NSXManager's class or table name.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the NSX managers.
 */
public class NSXManagerPeer extends PersistentPeer
{
    public static NSXManager retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A null key yields null without a query.
        return primaryKeyID == null ? null : (NSXManager)PersistentPeer.retrieveByPK(new NSXManager(), primaryKeyID, session);
    }

    public static List<NSXManager> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(NSXManager.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        // Deletes the rows of the nsxmanagers table that the Where matches.
        PersistentPeer.doDelete(NSXManager.TABLE_NAME, where, session);
    }
}
