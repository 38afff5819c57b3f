/*
 * Static query helpers for IntegrityTenantHostUsage rows, passing a T0Session straight to
 * PersistentPeer. Selects and counts go by class, so rows come back as typed objects; updates and
 * deletes go by table name with a Where clause.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.T0Session;

import java.sql.SQLException;
import java.util.List;

public class IntegrityTenantHostUsagePeer extends PersistentPeer
{
    /**
     * Matches the ID column as BIGINT against pk and returns the first element of the result, or
     * null when nothing matches, rather than throwing.
     */
    public static IntegrityTenantHostUsage retrieveByPK(Long pk,T0Session session) throws SQLException{
        Criteria crit = new Criteria().where(IntegrityTenantHostUsage.INTEGRITYTENANTHOSTUSAGEID, Where.EQUAL, Types.BIGINT, pk);
        List<IntegrityTenantHostUsage> tenantHostUsageList = doSelect(crit, session);

        return (tenantHostUsageList.isEmpty()?null:tenantHostUsageList.get(0));
    }

    public static List<IntegrityTenantHostUsage> doSelect(Criteria c, T0Session session) throws SQLException{
        return PersistentPeer.doSelect(IntegrityTenantHostUsage.class, c, session);
    }

    public static int doCount(Criteria c, T0Session session) throws SQLException{
        return PersistentPeer.doCount(IntegrityTenantHostUsage.class, c, session);
    }

    public static void doUpdate(Values value, Where w, T0Session session) throws SQLException{
        PersistentPeer.doUpdate(IntegrityTenantHostUsage.TABLE_NAME, value, w, session);
    }

    public static void doDelete(Where w, T0Session session) throws SQLException{
        PersistentPeer.doDelete(IntegrityTenantHostUsage.TABLE_NAME, w, session);
    }
}
