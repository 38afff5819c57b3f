/*
 * Static reads, updates and deletes of clientsessions in a tenant database, each passed to
 * PersistentPeer, plus a lookup of one session by its SID.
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
 * Static access to the clientsessions table.
 */
public class ClientSessionPeer extends PersistentPeer
{
    public static ClientSession retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A new, empty ClientSession is passed for PersistentPeer to fill, and the result is cast
        // back to ClientSession.
        return (ClientSession)PersistentPeer.retrieveByPK(new ClientSession(), primaryKeyID, session);
    }

    public static List<ClientSession> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(ClientSession.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(ClientSession.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate(ClientSession.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(ClientSession.TABLE_NAME, where, session);
    }

    /**
     * The session with this SID, or null.
     */
    public static ClientSession retrieveBySID(String sid, TNSession session)
        throws SQLException
    {
        // Selects by equality on SID. Since SID is a unique key in the clientsessions schema, at
        // most one row is expected.
        List<ClientSession> sessions = doSelect(new Criteria(new Where(ClientSession.SID, sid)), session);
        // An empty result gives null, so callers must check for it; otherwise the first row is
        // returned.
        return sessions.isEmpty() ? null : sessions.get(0);
    }
}
