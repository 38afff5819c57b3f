/*
 * Gives static select, count, update and delete calls for TenantFeatureState rows. Each call hands
 * straight to the matching PersistentPeer method, passing TenantFeatureState's class or its
 * TABLE_NAME. Nothing is kept here between calls.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IT0Session;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.T0Session;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the tenantfeaturestates table.
 */
public class TenantFeatureStatePeer extends PersistentPeer
{
    public static TenantFeatureState retrieveByPK(Integer primaryKeyID, T0Session session)
        throws SQLException
    {
        // A null key returns null at once, with no query. Otherwise a blank TenantFeatureState is
        // passed in for PersistentPeer to fill, and the result is cast back.
        return primaryKeyID == null ? null : (TenantFeatureState)PersistentPeer.retrieveByPK(new TenantFeatureState(), primaryKeyID, session);
    }

    public static List<TenantFeatureState> doSelect(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doSelect(TenantFeatureState.class, criteria, session);
    }

    public static int doCount(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doCount(TenantFeatureState.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, T0Session session)
        throws SQLException
    {
        PersistentPeer.doUpdate(TenantFeatureState.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, T0Session session)
        throws SQLException
    {
        PersistentPeer.doDelete(TenantFeatureState.TABLE_NAME, where, session);
    }

    /**
     * Overload of doSelect for callers that hold an IT0Session rather than a T0Session; it passes
     * the same class and criteria on.
     */
    public static List<TenantFeatureState> doSelect(Criteria criteria, IT0Session session)
        throws SQLException
    {
        return PersistentPeer.doSelect(TenantFeatureState.class, criteria, session);
    }
}
