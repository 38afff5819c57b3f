/*
 * Static data access for AppControlBlockAlert rows, each method handing the entity class or its
 * table name to the matching generic PersistentPeer operation.
 */
package com.pelsavio.ds.appcontrol.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class AppControlBlockAlertPeer extends PersistentPeer {

    public static AppControlBlockAlert retrieveByPK(Integer pk, TNSession session) throws SQLException {
        // Passes a fresh instance as the template to fill, and casts the generic result back.
        return (AppControlBlockAlert)retrieveByPK(new AppControlBlockAlert(), pk, session);
    }

    public static List<AppControlBlockAlert> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return doSelect(AppControlBlockAlert.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return doCount(AppControlBlockAlert.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
        // Updates by table name, so the Values and Where are applied to appcontrolblockalerts as
        // given.
        doUpdate(AppControlBlockAlert.TABLE_NAME, values, where, session);
    }

    /**
     * @param where Refers to a row in the AppControlBlockAlerts table
     * @param session database session to use
     */
    public static void doDelete(Where where, TNSession session) throws SQLException {
        doDelete(AppControlBlockAlert.TABLE_NAME, where, session);
    }

    public static void doInsert(AppControlBlockAlert item, TNSession session) throws SQLException {
        // Qualified with PersistentPeer because an unqualified doInsert(item, session) would
        // resolve to this method itself and recurse without end; doBatchInsert below is qualified
        // for the same reason.
        PersistentPeer.doInsert(item, session);
    }

    public static void doBatchInsert(List<AppControlBlockAlert> items, TNSession session) throws SQLException {
        PersistentPeer.doBatchInsert(items, session);
    }
}
