/*
 * Static query and update helpers for ManagerHistory rows; each passes the mapped class or its
 * table name, along with the caller's T0Session, to the matching PersistentPeer method.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.T0Session;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the managerhistory2s table.
 */
public class ManagerHistoryPeer extends PersistentPeer
{
    public static ManagerHistory retrieveByPK(Integer primaryKeyID, T0Session session)
        throws SQLException
    {
        // A null key returns null at once, without querying.
        return primaryKeyID == null ? null : (ManagerHistory)PersistentPeer.retrieveByPK(new ManagerHistory(), primaryKeyID, session);
    }

    public static List<ManagerHistory> doSelect(Criteria criteria, T0Session session)
        throws SQLException
    {
        // Passing ManagerHistory.class types the result list, so callers need no cast.
        return PersistentPeer.doSelect(ManagerHistory.class, criteria, session);
    }

    public static int doCount(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doCount(ManagerHistory.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, T0Session session)
        throws SQLException
    {
        // Updates and deletes are addressed by table name and a Where, so they change rows in bulk
        // without loading ManagerHistory objects.
        PersistentPeer.doUpdate(ManagerHistory.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, T0Session session)
        throws SQLException
    {
        PersistentPeer.doDelete(ManagerHistory.TABLE_NAME, where, session);
    }
}
