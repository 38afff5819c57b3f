/*
 * Static wrappers that bind the generic PersistentPeer calls to RelayInfo: selects and counts by
 * class, updates and deletes by table name. doSelectValid and doCountValid narrow the caller's
 * criteria to relays that serve their group by adding RelayInfo's valid-relays clause.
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
 * Queries of the relay states.
 */
public class RelayInfoPeer extends PersistentPeer
{
    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(RelayInfo.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate(RelayInfo.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(RelayInfo.TABLE_NAME, where, session);
    }

    /**
     * Every relay state row, whatever its progress.
     */
    public static List<RelayInfo> doSelectAll(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(RelayInfo.class, criteria, session);
    }

    /**
     * The rows of relays that serve their group.
     */
    public static List<RelayInfo> doSelectValid(Criteria criteria, TNSession session)
        throws SQLException
    {
        // The clause is joined with and onto the caller's criteria object, so if Criteria.and
        // modifies it in place, the caller's criteria carry the clause afterwards.
        return PersistentPeer.doSelect(RelayInfo.class, criteria.and(RelayInfo.getValidRelaysWhere()), session);
    }

    public static int doCountValid(Criteria criteria, TNSession session)
        throws SQLException
    {
        // Adds the same clause as doSelectValid, so for the same criteria and data the count
        // equals that select's size.
        return PersistentPeer.doCount(RelayInfo.class, criteria.and(RelayInfo.getValidRelaysWhere()), session);
    }
}
