/*
 * Static query helpers for alert-to-rule link rows. The generic select, count, update, delete and
 * batch-insert methods pass this table's class or name to PersistentPeer. The lookup methods build
 * on doSelect. getLogInspectionRuleID and getLogInspectionRule both go through getForAlert to find
 * an alert's link row before reading its rule id.
 */
package com.pelsavio.ds.loginspection.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Alert2LogInspectionRulePeer extends PersistentPeer {

    // retrieveByPK
    public static Alert2LogInspectionRule retrieveByPK(Integer primaryKeyID, TNSession session) throws SQLException {
        // The blank instance tells PersistentPeer which table and schema to read, and the result
        // is cast back to the row type.
        return (Alert2LogInspectionRule) PersistentPeer.retrieveByPK(new Alert2LogInspectionRule(), primaryKeyID, session);
    }

    // doSelect
    public static List<Alert2LogInspectionRule> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doSelect(Alert2LogInspectionRule.class, criteria, session);
    }

    // doCount
    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doCount(Alert2LogInspectionRule.class, criteria, session);
    }

    // doUpdate
    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
        PersistentPeer.doUpdate(Alert2LogInspectionRule.TABLE_NAME, values, where, session);
    }

    // doDelete
    public static void doDelete(Where where, TNSession session) throws SQLException {
        PersistentPeer.doDelete(Alert2LogInspectionRule.TABLE_NAME, where, session);
    }

    // doBatchInsert
    public static void doBatchInsert(List<Alert2LogInspectionRule> toInsert, TNSession session) throws SQLException {
        PersistentPeer.doBatchInsert(toInsert, session);
    }

    public static List<Integer> getLogInspectionRuleIds(Where where, TNSession session) throws SQLException {
        // Collects the rule id of each matching row in select order; duplicates are kept, and no
        // matching rows yields an empty list.
        List<Integer> ret = new LinkedList<Integer>();
        Criteria crit = new Criteria(where);
        List<Alert2LogInspectionRule> recordset = doSelect(crit, session);
        Iterator<Alert2LogInspectionRule> i = recordset.iterator();
        while (i.hasNext()) {
            Alert2LogInspectionRule record = i.next();
            ret.add(record.getLogInspectionRuleID());
        }
        return ret;
    }


    public static Alert2LogInspectionRule getForAlert(IDatabaseAlert alert, TNSession session) throws SQLException {
        // Matches on the alert's Alert2ID only; when several link rows exist, the first one
        // returned by the select is used and the rest are ignored.
        List<Alert2LogInspectionRule> matches = doSelect(
                new Criteria(new Where(Alert2LogInspectionRule.ALERT2ID, alert.getAlert2ID())), session);
        if (matches.size() > 0) {
            return matches.get(0);
        } else {
            // Null means the alert has no link row, so callers must handle a missing rule.
            return null;
        }

    }

    public static Integer getLogInspectionRuleID(IDatabaseAlert alert, TNSession session) throws SQLException {
        Alert2LogInspectionRule a2lr = getForAlert(alert, session);
        if (a2lr != null) {
            return a2lr.getLogInspectionRuleID();
        } else {
            return null;
        }

    }

    public static LogInspectionRule getLogInspectionRule(IDatabaseAlert alert, TNSession session) throws SQLException {
        Alert2LogInspectionRule a2lr = getForAlert(alert, session);
        if (a2lr != null) {
            // What comes back when the referenced rule row is absent depends on
            // LogInspectionRulePeer.retrieveByPK.
            return LogInspectionRulePeer.retrieveByPK(a2lr.getLogInspectionRuleID(), session);
        } else {
            return null;
        }

    }


}
