/*
 * Data-access entry point for the integrity counter table, plus its folding helper. It has the
 * same shape as the key-counter peer but groups on six columns instead of nine. The static methods
 * bind PersistentPeer's generic calls to CounterIntegrity's class or TABLE_NAME. purge reads the
 * retention period from the session and runs PurgeUtilities over this table's schema, counting
 * through this peer. The helper sums Value per group of host, rule, status, severity, ransomware
 * state and tag set. It also builds the where clause for one such group and an empty counter that
 * carries the group's columns.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.manager.core.db.CounterFolder;
import com.dranotix.manager.core.db.CounterPersistentObject;
import com.dranotix.manager.core.util.AbstractPurgeCallback;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.util.PurgeUtilities;
import com.pelsavio.ds.platform.objects.ICheckShutdown;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class CounterIntegrityPeer extends PersistentPeer {

	public static List<CounterIntegrity> doSelect(Criteria criteria, TNSession session) throws SQLException {
        // Selection and counting pass the class, while the lock, sum, update and delete calls
        // below name the counterintegritys table directly.
        return PersistentPeer.doSelect(CounterIntegrity.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
            throws SQLException {
        return PersistentPeer.doCount(CounterIntegrity.class, criteria, session);
    }

    public static void doLockTable(boolean exclusiveLock, TNSession session) throws SQLException {
        PersistentPeer.doLockTable(CounterIntegrity.TABLE_NAME, exclusiveLock, session);
    }

    public static long doSum(Criteria criteria, String column, TNSession session) throws SQLException {
        return PersistentPeer.doSum(criteria, CounterIntegrity.TABLE_NAME, column, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
        PersistentPeer.doUpdate(CounterIntegrity.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session) throws SQLException {
        PersistentPeer.doDelete(CounterIntegrity.TABLE_NAME, where, session);
    }

    public static void doBatchInsert(List<CounterIntegrity> list, TNSession session) throws SQLException {
        PersistentPeer.doBatchInsert(list, session);
    }

    public static void purge(TNSession session, int maxPerBatch, final ICheckShutdown cb) throws SQLException {
        // Read on every call, so a changed retention setting applies to the next purge without a
        // restart.
        int retentionPeriod = CounterPersistentObject.getRetentionPeriod(session);
        // Uses CounterIntegrity's own static schema, not the key subclass's, so only the
        // counterintegritys layout and partition column drive this purge.
        PurgeUtilities.doPurge(CounterIntegrity.getSchemaTableStatic(), retentionPeriod, maxPerBatch, session, cb,
                new AbstractPurgeCallback<TNSession>(CounterIntegrity.class) {
                    @Override
                    public int doCount(Criteria criteria, TNSession aSession) throws SQLException {
                        // Counts through this peer so the purge counts rows of this table only.
                        return CounterIntegrityPeer.doCount(criteria, aSession);
                    }
                });
    }

    /**
     * Has no fields and only delegates to the static peer methods or builds new objects, so one
     * instance can be shared.
     */
    public static class CounterIntegrityHelper implements CounterFolder.CounterFoldingHelper<CounterIntegrity> {

        public void appendToAggregationCriteria(Criteria aggregationCriteria) {
            // Value is the only summed column, and the five populated columns plus HostID form the
            // group. The same six columns must appear in getCounterWhere and getFoldedCounter, or
            // the where clause could match rows outside the group.
            aggregationCriteria.withSum(CounterIntegrity.TABLE_NAME, "Value", true);
            aggregationCriteria.addPropertyToPopulate("HostID");
            aggregationCriteria.addPropertyToPopulate(CounterIntegrity.INTEGRITYRULEID);
            aggregationCriteria.addPropertyToPopulate(CounterIntegrity.STATUS);
            aggregationCriteria.addPropertyToPopulate(CounterIntegrity.SEVERITY);
            aggregationCriteria.addPropertyToPopulate(CounterIntegrity.RANSOMWARESTATE);
            aggregationCriteria.addPropertyToPopulate("TagSetID");
        }

        public int doCount(Criteria crit, TNSession session) throws SQLException {
            return CounterIntegrityPeer.doCount(crit, session);
        }

        public void doDelete(Where where, TNSession session) throws SQLException {
            CounterIntegrityPeer.doDelete(where, session);
        }

        public List<CounterIntegrity> doSelect(Criteria crit, TNSession session) throws SQLException {
            return CounterIntegrityPeer.doSelect(crit, session);
        }

        @Override
        public Where getCounterWhere(CounterIntegrity counterWithValue) {
            // Host, status, severity and ransomware state always use equality, whatever value the
            // getter returns.
            Where whereHostId = new Where("HostID", counterWithValue.getHostID());
            // A null rule ID becomes an IS NULL test instead of an equality test; TagSetID below
            // follows the same rule.
            Where whereIntegrityRuleId = counterWithValue.getIntegrityRuleID() == null ?
                    new Where(CounterIntegrity.INTEGRITYRULEID, Where.Operator.IS_NULL)
                    : new Where(CounterIntegrity.INTEGRITYRULEID, counterWithValue.getIntegrityRuleID());
            Where whereStatus = new Where(CounterIntegrity.STATUS, counterWithValue.getStatus());
            Where whereSeverity = new Where(CounterIntegrity.SEVERITY, counterWithValue.getSeverity());
            Where whereRansomwareState = new Where(CounterIntegrity.RANSOMWARESTATE, counterWithValue.getRansomwareState());
            Where whereTagSetID = counterWithValue.getTagSetID() == null ?
                    new Where("TagSetID", Where.Operator.IS_NULL)
                    : new Where("TagSetID", counterWithValue.getTagSetID());
            // Builds a left-nested AND chain of six terms, ending with the tag set test. For
            // example, with host 4, rule 12 and no tag set, the result is (((((HostID = 4 AND
            // IntegrityRuleID = 12) AND Status) AND Severity) AND RansomwareState) AND TagSetID IS
            // NULL).
            return new Where(new Where(new Where(new Where(new Where(whereHostId, Where.Connector.AND,
                    whereIntegrityRuleId), Where.Connector.AND, whereStatus), Where.Connector.AND, whereSeverity),
                    Where.Connector.AND, whereRansomwareState), Where.Connector.AND, whereTagSetID);
        }

        @Override
        public CounterIntegrity getFoldedCounter(CounterIntegrity counterWithValue) {
            // Copies only the six grouping columns; CountDate and Value are not set here.
            CounterIntegrity foldedCounter = new CounterIntegrity();
            foldedCounter.setHostID(counterWithValue.getHostID());
            foldedCounter.setIntegrityRuleID(counterWithValue.getIntegrityRuleID());
            foldedCounter.setStatus(counterWithValue.getStatus());
            foldedCounter.setSeverity(counterWithValue.getSeverity());
            foldedCounter.setRansomwareState(counterWithValue.getRansomwareState());
            foldedCounter.setTagSetID(counterWithValue.getTagSetID());
            return foldedCounter;
        }
    }
}
