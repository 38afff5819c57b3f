/*
 * Binds the shared PersistentPeer lookup, select, count and delete calls to EventBasedTaskAction
 * and gives typed results. Reads pass the class and deletes pass only the table name, and every
 * call runs in the given session.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the eventbasedtaskactions table.
 */
public class EventBasedTaskActionPeer extends PersistentPeer
{
    public static EventBasedTaskAction retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A new, empty action stands in for the class, and the untyped result is cast back to
        // EventBasedTaskAction.
        return (EventBasedTaskAction)PersistentPeer.retrieveByPK(new EventBasedTaskAction(), primaryKeyID, session);
    }

    public static List<EventBasedTaskAction> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(EventBasedTaskAction.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(EventBasedTaskAction.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(EventBasedTaskAction.TABLE_NAME, where, session);
    }
}
