/*
 * Static helpers that run select, count, update and delete on tenantdbusage through
 * PersistentPeer, each with the caller's T0Session. Select and count pass the entity class; update
 * and delete pass the table name with a Where clause.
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
 * Static access to the tenantdbusage table.
 */
public class TenantDatabaseUsagePeer extends PersistentPeer
{
    public static TenantDatabaseUsage retrieveByPK(Integer primaryKeyID, T0Session session)
        throws SQLException
    {
        // A null key returns null without a query; otherwise a new empty TenantDatabaseUsage is
        // handed to the base lookup and the result is cast back.
        return primaryKeyID == null ? null : (TenantDatabaseUsage)PersistentPeer.retrieveByPK(new TenantDatabaseUsage(), primaryKeyID, session);
    }

    public static List<TenantDatabaseUsage> doSelect(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doSelect(TenantDatabaseUsage.class, criteria, session);
    }

    public static int doCount(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doCount(TenantDatabaseUsage.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, T0Session session)
        throws SQLException
    {
        // Changes every row the Where matches, without loading objects first.
        PersistentPeer.doUpdate(TenantDatabaseUsage.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, T0Session session)
        throws SQLException
    {
        PersistentPeer.doDelete(TenantDatabaseUsage.TABLE_NAME, where, session);
    }
}
