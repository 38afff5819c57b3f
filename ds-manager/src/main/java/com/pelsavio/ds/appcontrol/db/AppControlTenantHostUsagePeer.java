/*
 * Provides static data access to the tenant host usage extension table. Every call delegates to
 * the generic PersistentPeer operations with this entity's class or table name. Overloads that
 * take a Where convert it to Criteria first, so both forms run the same query.
 */
package com.pelsavio.ds.appcontrol.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.T0Session;

import java.sql.SQLException;
import java.util.List;

public class AppControlTenantHostUsagePeer extends PersistentPeer {

    /**
     * Selects by primary key and returns the first row found, or null when no row matches.
     */
    public static AppControlTenantHostUsage retrieveByPK(Long primaryKeyID, T0Session session) throws SQLException {
        List<AppControlTenantHostUsage> usages = doSelect(AppControlTenantHostUsage.APPCONTROLTENANTHOSTUSAGEID.eq(primaryKeyID), session);
        return usages.isEmpty() ? null : usages.get(0);
    }

    public static List<AppControlTenantHostUsage> doSelect(Where where, T0Session session) throws SQLException {
        return doSelect(where.criteria(), session);
    }

    public static List<AppControlTenantHostUsage> doSelect(Criteria criteria, T0Session session) throws SQLException {
        return doSelect(AppControlTenantHostUsage.class, criteria, session);
    }

    public static int doCount(Where where, T0Session session) throws SQLException {
        return doCount(where.criteria(), session);
    }

    public static int doCount(Criteria criteria, T0Session session) throws SQLException {
        return doCount(AppControlTenantHostUsage.class, criteria, session);
    }

    /**
     * Update and delete act on the table by name with the given Where, so they change exactly the
     * rows that Where matches.
     */
    public static void doUpdate(Values values, Where where, T0Session session) throws SQLException {
        doUpdate(AppControlTenantHostUsage.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, T0Session session) throws SQLException {
        doDelete(AppControlTenantHostUsage.TABLE_NAME, where, session);
    }
}
