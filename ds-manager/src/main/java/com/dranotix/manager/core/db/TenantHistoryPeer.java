/*
 * Gives static select, count, update and delete calls for TenantHistory rows. Each one forwards to
 * PersistentPeer with TenantHistory's class or its TABLE_NAME. Unlike the feature-state peer, it
 * has no IT0Session overload.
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
 * Static access to the tenanthistories table.
 */
public class TenantHistoryPeer extends PersistentPeer
{
    public static TenantHistory retrieveByPK(Integer primaryKeyID, T0Session session)
        throws SQLException
    {
        // Returns null for a null key without querying. Otherwise the blank TenantHistory is what
        // PersistentPeer fills and returns, cast back here.
        return primaryKeyID == null ? null : (TenantHistory)PersistentPeer.retrieveByPK(new TenantHistory(), primaryKeyID, session);
    }

    public static List<TenantHistory> doSelect(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doSelect(TenantHistory.class, criteria, session);
    }

    public static int doCount(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doCount(TenantHistory.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, T0Session session)
        throws SQLException
    {
        // Acts on the table by name with Values and a Where, without loading TenantHistory
        // objects.
        PersistentPeer.doUpdate(TenantHistory.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, T0Session session)
        throws SQLException
    {
        PersistentPeer.doDelete(TenantHistory.TABLE_NAME, where, session);
    }
}
