/*
 * Static wrappers that bind the generic PersistentPeer select and delete to the
 * UserVisibilityEvent class and its table.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the users agents saw.
 */
public class UserVisibilityEventPeer extends PersistentPeer
{
    /**
     * Selects by class, so the rows come back as UserVisibilityEvent objects.
     */
    public static List<UserVisibilityEvent> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(UserVisibilityEvent.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        // Deletes by table name the rows matched by where.
        PersistentPeer.doDelete(UserVisibilityEvent.TABLE_NAME, where, session);
    }
}
