/*
 * Static helpers for the alert2s table. Each passes the Alert2 class or its table name and the
 * caller's session to PersistentPeer. Results and SQLExceptions pass straight through.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the alert2s table.
 */
public class Alert2Peer extends PersistentPeer
{
    public static Alert2 retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A new, empty Alert2 is the template for the generic lookup, and the result is cast back
        // to Alert2.
        return (Alert2)PersistentPeer.retrieveByPK(new Alert2(), primaryKeyID, session);
    }

    public static List<Alert2> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(Alert2.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(Alert2.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        // Update and delete pass the table name rather than the class.
        PersistentPeer.doUpdate(Alert2.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(Alert2.TABLE_NAME, where, session);
    }
}
