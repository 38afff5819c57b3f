/*
 * Static wrappers that run selects, counts, updates and deletes against the tenanttemplates table
 * through PersistentPeer, each on a T0Session, with rows mapped to TenantTemplate.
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
 * Static access to the tenanttemplates table.
 */
public class TenantTemplatePeer extends PersistentPeer
{
    /**
     * A null key returns null without a query.
     */
    public static TenantTemplate retrieveByPK(Integer primaryKeyID, T0Session session)
        throws SQLException
    {
        return primaryKeyID == null ? null : (TenantTemplate)PersistentPeer.retrieveByPK(new TenantTemplate(), primaryKeyID, session);
    }

    public static List<TenantTemplate> doSelect(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doSelect(TenantTemplate.class, criteria, session);
    }

    public static int doCount(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doCount(TenantTemplate.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, T0Session session)
        throws SQLException
    {
        PersistentPeer.doUpdate(TenantTemplate.TABLE_NAME, values, where, session);
    }

    /**
     * Deletes every row the where clause matches.
     */
    public static void doDelete(Where where, T0Session session)
        throws SQLException
    {
        PersistentPeer.doDelete(TenantTemplate.TABLE_NAME, where, session);
    }
}
