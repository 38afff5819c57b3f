/*
 * Gives static select, count, update and delete on the countermatch2s table. Each method forwards
 * to PersistentPeer with the CounterMatch2 class or its table name; this class has no primary-key
 * lookup.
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
 * Static access to the countermatch2s table.
 */
public class CounterMatch2Peer extends PersistentPeer
{
    public static List<CounterMatch2> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(CounterMatch2.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(CounterMatch2.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        // CounterMatch2 has no setters for its rule columns, so this update, with Values keyed by
        // CounterMatch2's column constants, is the route shown for changing them.
        PersistentPeer.doUpdate(CounterMatch2.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        // Deletes by table name, so the Where must name countermatch2s columns, such as HOSTID.
        PersistentPeer.doDelete(CounterMatch2.TABLE_NAME, where, session);
    }
}
