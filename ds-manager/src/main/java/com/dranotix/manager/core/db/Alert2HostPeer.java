/*
 * Static helpers for the alert2hosts table. Each hands the Alert2Host class or its table name and
 * the session to the matching PersistentPeer method. Results and SQLExceptions pass straight
 * through.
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
 * Static access to the alert2hosts table.
 */
public class Alert2HostPeer extends PersistentPeer
{
    public static Alert2Host retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // An empty Alert2Host is the template for the generic lookup, and the returned object is
        // cast back to it.
        return (Alert2Host)PersistentPeer.retrieveByPK(new Alert2Host(), primaryKeyID, session);
    }

    public static List<Alert2Host> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(Alert2Host.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(Alert2Host.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        // Update and delete work on the table name with the given values and where clause.
        PersistentPeer.doUpdate(Alert2Host.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(Alert2Host.TABLE_NAME, where, session);
    }
}
