/*
 * Static helpers for the alert2hostgroups table. Each passes the Alert2HostGroup class or its
 * table name, with the session, to PersistentPeer. Results and SQLExceptions pass straight back to
 * the caller.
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
 * Static access to the alert2hostgroups table.
 */
public class Alert2HostGroupPeer extends PersistentPeer
{
    public static Alert2HostGroup retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A new, empty Alert2HostGroup serves as the template for the generic lookup, and the
        // result is cast back to that type.
        return (Alert2HostGroup)PersistentPeer.retrieveByPK(new Alert2HostGroup(), primaryKeyID, session);
    }

    public static List<Alert2HostGroup> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(Alert2HostGroup.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(Alert2HostGroup.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        // Update and delete act by table name with the given values and where clause, not by
        // class.
        PersistentPeer.doUpdate(Alert2HostGroup.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(Alert2HostGroup.TABLE_NAME, where, session);
    }
}
