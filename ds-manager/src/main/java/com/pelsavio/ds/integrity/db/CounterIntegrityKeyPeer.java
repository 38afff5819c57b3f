/*
 * Data-access entry point for the key integrity counter table, plus the helper the generic counter
 * folder uses on its rows. The static methods bind PersistentPeer's generic select, count, lock,
 * sum, update, delete and batch insert calls to CounterIntegrityKey's class or table name. purge
 * gives PurgeUtilities this table's schema and the session's retention period, along with a
 * callback that counts through this peer. The nested helper tells the folder which columns to sum
 * and group by, how to find the rows of one group, and how to build an empty counter carrying that
 * group's identifying columns.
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

public class CounterIntegrityKeyPeer extends PersistentPeer {

	/**
	 * Selecting and counting pass the class; the calls below name TABLE_NAME directly.
	 */
	public static List<CounterIntegrityKey> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doSelect(CounterIntegrityKey.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
            throws SQLException {
        return PersistentPeer.doCount(CounterIntegrityKey.class, criteria, session);
    }

    public static void doLockTable(boolean exclusiveLock, TNSession session) throws SQLException {
        PersistentPeer.doLockTable(CounterIntegrityKey.TABLE_NAME, exclusiveLock, session);
    }

    public static long doSum(Criteria criteria, String column, TNSession session) throws SQLException {
        return PersistentPeer.doSum(criteria, CounterIntegrityKey.TABLE_NAME, column, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
        PersistentPeer.doUpdate(CounterIntegrityKey.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session) throws SQLException {
        PersistentPeer.doDelete(CounterIntegrityKey.TABLE_NAME, where, session);
    }

    public static void doBatchInsert(List<CounterIntegrityKey> list, TNSession session) throws SQLException {
        PersistentPeer.doBatchInsert(list, session);
    }

    public static void purge(TNSession session, int maxPerBatch, final ICheckShutdown cb) throws SQLException {
        // The retention period is read from the session on every call, not cached, so a changed
        // setting takes effect on the next purge.
        int retentionPeriod = CounterPersistentObject.getRetentionPeriod(session);
        // maxPerBatch and the shutdown checker are passed through unchanged; the schema passed is
        // the key table's own, partitioned on CountDate.
        PurgeUtilities.doPurge(CounterIntegrityKey.getSchemaTableStatic(), retentionPeriod, maxPerBatch, session, cb,
                new AbstractPurgeCallback<TNSession>(CounterIntegrityKey.class) {
                    @Override
                    public int doCount(Criteria criteria, TNSession aSession) throws SQLException {
                        return CounterIntegrityKeyPeer.doCount(criteria, aSession);
                    }
                });
    }

    /**
     * Has no fields; every method either delegates to the static peer methods or builds a new
     * object, so one instance can be reused freely.
     */
    public static class CounterIntegrityKeyHelper implements CounterFolder.CounterFoldingHelper<CounterIntegrityKey> {

        public void appendToAggregationCriteria(Criteria aggregationCriteria) {
            // Value is the only summed column, and every column populated below acts as a grouping
            // column; CountDate is not among them. This list must name the same columns as
            // getCounterWhere and getFoldedCounter. A column grouped here but missing from the
            // where clause would let that clause match rows from other groups.
            aggregationCriteria.withSum(CounterIntegrityKey.TABLE_NAME, "Value", true);
            aggregationCriteria.addPropertyToPopulate("HostID");
            aggregationCriteria.addPropertyToPopulate(CounterIntegrityKey.INTEGRITYRULEID);
            aggregationCriteria.addPropertyToPopulate(CounterIntegrityKey.STATUS);
            aggregationCriteria.addPropertyToPopulate(CounterIntegrityKey.SEVERITY);
            aggregationCriteria.addPropertyToPopulate(CounterIntegrityKey.RANSOMWARESTATE);
            aggregationCriteria.addPropertyToPopulate(CounterIntegrityKey.CHANGE);
            aggregationCriteria.addPropertyToPopulate(CounterIntegrityKey.TYPE);
            aggregationCriteria.addPropertyToPopulate(CounterIntegrityKey.KEY);
            aggregationCriteria.addPropertyToPopulate("TagSetID");
        }

        public int doCount(Criteria crit, TNSession session) throws SQLException {
            return CounterIntegrityKeyPeer.doCount(crit, session);
        }

        public void doDelete(Where where, TNSession session) throws SQLException {
            CounterIntegrityKeyPeer.doDelete(where, session);
        }

        public List<CounterIntegrityKey> doSelect(Criteria crit, TNSession session) throws SQLException {
            return CounterIntegrityKeyPeer.doSelect(crit, session);
        }

        @Override
        public Where getCounterWhere(CounterIntegrityKey counterWithValue) {
            // Host, status, severity, ransomware state, change, type and key are always compared
            // by equality, whatever value the getter returns.
            Where whereHostId = new Where("HostID", counterWithValue.getHostID());
            // A null rule ID becomes an IS NULL test instead of an equality test; TagSetID below
            // is handled the same way.
            Where whereIntegrityRuleId = counterWithValue.getIntegrityRuleID() == null ?
                    new Where(CounterIntegrityKey.INTEGRITYRULEID, Where.Operator.IS_NULL)
                    : new Where(CounterIntegrityKey.INTEGRITYRULEID, counterWithValue.getIntegrityRuleID());
            Where whereStatus = new Where(CounterIntegrityKey.STATUS, counterWithValue.getStatus());
            Where whereSeverity = new Where(CounterIntegrityKey.SEVERITY, counterWithValue.getSeverity());
            Where whereRansomwareState = new Where(CounterIntegrityKey.RANSOMWARESTATE, counterWithValue.getRansomwareState());
            Where whereChange = new Where(CounterIntegrityKey.CHANGE, counterWithValue.getChange());
            Where whereType = new Where(CounterIntegrityKey.TYPE, counterWithValue.getType());
            Where whereKey = new Where(CounterIntegrityKey.KEY, counterWithValue.getKey());
            Where whereTagSetID = counterWithValue.getTagSetID() == null ?
                    new Where("TagSetID", Where.Operator.IS_NULL)
                    : new Where("TagSetID", counterWithValue.getTagSetID());
            // Builds a left-nested AND chain of nine terms: host AND rule, that result AND status,
            // and so on out to TagSetID. For example, with host 7, a null rule and tag set 3, the
            // innermost pair is HostID = 7 AND IntegrityRuleID IS NULL, and the outermost term is
            // TagSetID = 3.
            return new Where(new Where(new Where(new Where(new Where(new Where(new Where(new Where(whereHostId, Where.Connector.AND,
                    whereIntegrityRuleId), Where.Connector.AND, whereStatus), Where.Connector.AND, whereSeverity),
                    Where.Connector.AND, whereRansomwareState),Where.Connector.AND, whereChange),
                    Where.Connector.AND, whereType), Where.Connector.AND, whereKey), Where.Connector.AND, whereTagSetID);
        }

        @Override
        public CounterIntegrityKey getFoldedCounter(CounterIntegrityKey counterWithValue) {
            // Copies only the nine grouping columns; CountDate and Value are not set here.
            CounterIntegrityKey foldedCounter = new CounterIntegrityKey();
            foldedCounter.setHostID(counterWithValue.getHostID());
            foldedCounter.setIntegrityRuleID(counterWithValue.getIntegrityRuleID());
            foldedCounter.setStatus(counterWithValue.getStatus());
            foldedCounter.setSeverity(counterWithValue.getSeverity());
            foldedCounter.setRansomwareState(counterWithValue.getRansomwareState());
            foldedCounter.setChange(counterWithValue.getChange());
            foldedCounter.setType(counterWithValue.getType());
            foldedCounter.setKey(counterWithValue.getKey());
            foldedCounter.setTagSetID(counterWithValue.getTagSetID());
            return foldedCounter;
        }
    }
}
