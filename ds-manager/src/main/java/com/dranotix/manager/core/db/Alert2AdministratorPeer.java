/*
 * Static helpers for the alert2administrators table. Each one passes the Alert2Administrator class
 * or its table name, with the caller's session, to the matching PersistentPeer method and returns
 * the result unchanged. Any SQLException from that method propagates to the caller.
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
 * Static access to the alert2administrators table.
 */
public class Alert2AdministratorPeer extends PersistentPeer
{
    public static Alert2Administrator retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // The generic lookup is given a new, empty Alert2Administrator as the template of the row
        // type, and its result is cast back to that type.
        return (Alert2Administrator)PersistentPeer.retrieveByPK(new Alert2Administrator(), primaryKeyID, session);
    }

    public static List<Alert2Administrator> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(Alert2Administrator.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(Alert2Administrator.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        // Select and count pass the class, but update and delete pass only the table name, with
        // the values and where clause exactly as given.
        PersistentPeer.doUpdate(Alert2Administrator.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(Alert2Administrator.TABLE_NAME, where, session);
    }
}
