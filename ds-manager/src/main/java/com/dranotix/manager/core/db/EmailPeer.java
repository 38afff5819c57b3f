/*
 * Binds the shared PersistentPeer lookup, select, count and delete calls to Email, so code working
 * on queued e-mails gets typed results without naming the class or the table; each call runs in
 * the given session.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the emails table (the queued e-mails).
 */
public class EmailPeer extends PersistentPeer
{
    public static Email retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A new, empty Email stands in for the class here, and the untyped result is cast back to
        // Email.
        return (Email)PersistentPeer.retrieveByPK(new Email(), primaryKeyID, session);
    }

    public static List<Email> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(Email.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(Email.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(Email.TABLE_NAME, where, session);
    }
}
