/*
 * Static lookups for EventBasedTaskCondition rows. Each method passes the condition class, a new
 * instance of it or its table name, together with the caller's session, to the matching
 * PersistentPeer call and returns what that call gives.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the eventbasedtaskconditions table.
 */
public class EventBasedTaskConditionPeer extends PersistentPeer
{
    public static EventBasedTaskCondition retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A new EventBasedTaskCondition is passed as the object for PersistentPeer to fill by key,
        // and the result is cast back to that type.
        return (EventBasedTaskCondition)PersistentPeer.retrieveByPK(new EventBasedTaskCondition(), primaryKeyID, session);
    }

    public static List<EventBasedTaskCondition> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(EventBasedTaskCondition.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(EventBasedTaskCondition.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        // Deletion goes by table name, not by class, so the Where alone decides which rows are
        // removed.
        PersistentPeer.doDelete(EventBasedTaskCondition.TABLE_NAME, where, session);
    }
}
