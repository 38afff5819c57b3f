/*
 * Static query and update helpers for ManagerJob rows keyed by Long IDs, plus a tenant filter
 * built from the typed TenantID column.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the managerjobs table.
 */
public class ManagerJobPeer extends PersistentPeer
{
    public static ManagerJob retrieveByPK(Long primaryKeyID, T0Session session)
        throws SQLException
    {
        // A null key returns null without querying.
        return primaryKeyID == null ? null : (ManagerJob)PersistentPeer.retrieveByPK(new ManagerJob(), primaryKeyID, session);
    }

    public static List<ManagerJob> doSelect(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doSelect(ManagerJob.class, criteria, session);
    }

    public static int doCount(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doCount(ManagerJob.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, T0Session session)
        throws SQLException
    {
        // Bulk changes are addressed by table name and a Where, without loading ManagerJob
        // objects.
        PersistentPeer.doUpdate(ManagerJob.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, T0Session session)
        throws SQLException
    {
        PersistentPeer.doDelete(ManagerJob.TABLE_NAME, where, session);
    }

    /**
     * The jobs of the tenant.
     */
    public static Where getWhereTenant(TenantInfo tenantInfo)
    {
        // A null tenantInfo becomes tenant ID 0, so the Where then matches rows whose TenantID is
        // 0, which is also that column's default. For a tenant with ID 7 it matches TenantID equal
        // to 7.
        return ManagerJob.TENANTID.eq(tenantInfo == null ? Integer.valueOf(0) : tenantInfo.getID());
    }
}
