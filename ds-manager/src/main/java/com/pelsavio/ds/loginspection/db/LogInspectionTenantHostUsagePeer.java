/*
 * Static database access for log inspection tenant host usage rows under a T0Session. Each method
 * hands its criteria or where clause to PersistentPeer, naming the row class for reads and the
 * table name for writes.
 */
package com.pelsavio.ds.loginspection.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.T0Session;

import java.sql.SQLException;
import java.util.List;

public class LogInspectionTenantHostUsagePeer extends PersistentPeer {
    public static LogInspectionTenantHostUsage retrieveByPK(Long id, T0Session session) throws SQLException {
        // The ID is compared as BIGINT to match the column type.
        Criteria crit = new Criteria().where(LogInspectionTenantHostUsage.LOGINSPECTIONTENANTHOSTUSAGEID, Where.EQUAL, Types.BIGINT, id);
        List<LogInspectionTenantHostUsage> list = doSelect(crit, session);
        // No matching row gives null; otherwise the first row in the order returned is used.
        if (list.isEmpty())
            return null;
        return list.get(0);
    }

    public static List<LogInspectionTenantHostUsage> doSelect(Criteria crit, T0Session session) throws SQLException {
        return PersistentPeer.doSelect(LogInspectionTenantHostUsage.class, crit, session);
    }

    public static int doCount(Criteria crit, T0Session session) throws SQLException {
        return PersistentPeer.doCount(LogInspectionTenantHostUsage.class, crit, session);
    }

    public static void doUpdate(Values vals, Where w, T0Session session) throws SQLException {
        // Changes every row matching w; doDelete below likewise removes every matching row.
        PersistentPeer.doUpdate(LogInspectionTenantHostUsage.TABLE_NAME, vals, w, session);
    }

    public static void doDelete(Where w, T0Session session) throws SQLException {
        PersistentPeer.doDelete(LogInspectionTenantHostUsage.TABLE_NAME, w, session);
    }
}
