/*
 * Static wrappers that run selects, counts, updates and deletes against the tenantstats table
 * through PersistentPeer, each on a T0Session, with rows mapped to TenantStats.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.T0Session;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the tenantstats table.
 */
public class TenantStatsPeer extends PersistentPeer
{
    /**
     * A null key returns null without a query.
     */
    public static TenantStats retrieveByPK(Integer primaryKeyID, T0Session session)
        throws SQLException
    {
        return primaryKeyID == null ? null : (TenantStats)PersistentPeer.retrieveByPK(new TenantStats(), primaryKeyID, session);
    }

    public static List<TenantStats> doSelect(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doSelect(TenantStats.class, criteria, session);
    }

    public static int doCount(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doCount(TenantStats.class, criteria, session);
    }

    /**
     * Applies the values to every row the where clause matches.
     */
    public static void doUpdate(Values values, Where where, T0Session session)
        throws SQLException
    {
        PersistentPeer.doUpdate(TenantStats.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, T0Session session)
        throws SQLException
    {
        PersistentPeer.doDelete(TenantStats.TABLE_NAME, where, session);
    }
}
