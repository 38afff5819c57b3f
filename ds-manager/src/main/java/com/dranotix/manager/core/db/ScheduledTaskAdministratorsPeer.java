/*
 * Static query helpers for ScheduledTaskAdministrators rows, each handing the call straight to
 * PersistentPeer with the given session. Select and count pass the row class so that results come
 * back typed, while delete passes only the table name and the Where filter.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the administrators that scheduled tasks are sent to.
 */
public class ScheduledTaskAdministratorsPeer extends PersistentPeer
{
    public static List<ScheduledTaskAdministrators> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(ScheduledTaskAdministrators.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(ScheduledTaskAdministrators.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(ScheduledTaskAdministrators.TABLE_NAME, where, session);
    }
}
