/*
 * Static data access for the counterloginspection table, plus the helper CounterFolder uses to
 * fold its rows. The basic methods pass CounterLogInspection's class or TABLE_NAME to
 * PersistentPeer. purge deletes rows older than the counter retention period through
 * PurgeUtilities, counting through this peer. CounterLogInspectionHelper supplies the summed
 * column, the key columns, a key-matching condition and the empty folded row.
 */
package com.pelsavio.ds.loginspection.db;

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

public class CounterLogInspectionPeer extends PersistentPeer {


    // doSelect
    public static List<CounterLogInspection> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doSelect(CounterLogInspection.class, criteria, session);
    }

    // doCount
    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doCount(CounterLogInspection.class, criteria, session);
    }

    // doLockTable
    public static void doLockTable(boolean exclusiveLock, TNSession session) throws SQLException {
        // Locks only counterloginspection; the description table has its own lock method in its
        // peer.
        PersistentPeer.doLockTable(CounterLogInspection.TABLE_NAME, exclusiveLock, session);
    }

    // doSum
    public static long doSum(final Criteria criteria, final String column, TNSession session) throws SQLException {
        // Sums the given column over the rows of this table that match the criteria.
        return PersistentPeer.doSum(criteria, CounterLogInspection.TABLE_NAME, column, session);
    }

    // doUpdate
    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
        PersistentPeer.doUpdate(CounterLogInspection.TABLE_NAME, values, where, session);
    }

    // doDelete
    public static void doDelete(Where where, TNSession session) throws SQLException {
        PersistentPeer.doDelete(CounterLogInspection.TABLE_NAME, where, session);
    }

    // doBatchInsert
    public static void doBatchInsert(List<CounterLogInspection> toInsert, TNSession session) throws SQLException {
        PersistentPeer.doBatchInsert(toInsert, session);
    }

    public static void purge(TNSession session, int maxAlertsToFetch, ICheckShutdown checkShutdown) throws SQLException {
        // Retention in days is read from the session on every call rather than being cached.
        int ageInDays = CounterPersistentObject.getRetentionPeriod(session);
        // The static schema gives PurgeUtilities the table and its CountDate partition. The
        // anonymous callback only overrides doCount, routing counts to this peer.
        PurgeUtilities.doPurge(CounterLogInspection.getSchemaTableStatic(), ageInDays, maxAlertsToFetch, session, checkShutdown,
                new AbstractPurgeCallback<TNSession>(CounterLogInspection.class) {
                    @Override
                    public int doCount(Criteria criteria, TNSession aSession) throws SQLException {
                        return CounterLogInspectionPeer.doCount(criteria, aSession);
                    }

                });
    }

    /**
     * The folding key is host, log inspection rule id, OSSEC level, OSSEC rule id and tag set, the
     * same as the description helper's key minus OSSEC_Description.
     */
    public static class CounterLogInspectionHelper implements CounterFolder.CounterFoldingHelper<CounterLogInspection> {

        public void appendToAggregationCriteria(Criteria aggregationCriteria) {
            // Value is summed and the five key columns are populated on each aggregated row;
            // CountDate is not requested.
            aggregationCriteria.withSum(CounterLogInspection.TABLE_NAME, "Value", true);
            aggregationCriteria.addPropertyToPopulate("HostID");
            aggregationCriteria.addPropertyToPopulate(CounterLogInspection.LOGINSPECTIONRULEID);
            aggregationCriteria.addPropertyToPopulate(CounterLogInspection.OSSEC_LEVEL);
            aggregationCriteria.addPropertyToPopulate(CounterLogInspection.OSSEC_RULEID);
            aggregationCriteria.addPropertyToPopulate("TagSetID");
        }

        public int doCount(Criteria crit, TNSession session) throws SQLException {
            return CounterLogInspectionPeer.doCount(crit, session);
        }

        public void doDelete(Where where, TNSession session) throws SQLException {
            CounterLogInspectionPeer.doDelete(where, session);
        }

        public List<CounterLogInspection> doSelect(Criteria crit, TNSession session) throws SQLException {
            return CounterLogInspectionPeer.doSelect(crit, session);
        }

        @Override
        public Where getCounterWhere(CounterLogInspection c) {
            // HostID and OSSEC_Level are compared directly, without a null check; the schema makes
            // both columns non-null with a default of 0.
            Where whereHostId = new Where("HostID", c.getHostID());
            // Null rule IDs and tag set need IS_NULL; an equality test against null would match
            // nothing.
            Where whereLogInspectionRuleId = c.getLogInspectionRuleID() == null ?
                    new Where(CounterLogInspection.LOGINSPECTIONRULEID, Where.Operator.IS_NULL) :
                    new Where(CounterLogInspection.LOGINSPECTIONRULEID, c.getLogInspectionRuleID());
            Where whereOssecLevel = new Where(CounterLogInspection.OSSEC_LEVEL, c.getOSSECLevel());
            Where whereOssecRuleId = c.getOSSECRuleID() == null ?
                    new Where(CounterLogInspection.OSSEC_RULEID, Where.Operator.IS_NULL) :
                    new Where(CounterLogInspection.OSSEC_RULEID, c.getOSSECRuleID());
            Where whereTagSetID = c.getTagSetID() == null ? new Where("TagSetID", Where.Operator.IS_NULL) :
                    new Where("TagSetID", c.getTagSetID());
            // Five conditions joined by AND, nested from the left. Example: host 7, rule id 42,
            // level 10, OSSEC rule id null and tag set 3 give HostID = 7 AND LogInspectionRuleID =
            // 42 AND OSSEC_Level = 10 AND OSSEC_RuleID IS NULL AND TagSetID = 3.
            return new Where(new Where(new Where(new Where(whereHostId, Where.Connector.AND,
                    whereLogInspectionRuleId), Where.Connector.AND, whereOssecLevel), Where.Connector.AND, whereOssecRuleId), Where.Connector.AND, whereTagSetID);
        }

        @Override
        public CounterLogInspection getFoldedCounter(CounterLogInspection c) {
            // The folded counter starts with only the key fields copied from c; Value and
            // CountDate are not set here.
            CounterLogInspection foldedCounter = new CounterLogInspection();
            foldedCounter.setHostID(c.getHostID());
            foldedCounter.setLogInspectionRuleID(c.getLogInspectionRuleID());
            foldedCounter.setOSSECLevel(c.getOSSECLevel());
            foldedCounter.setOSSECRuleID(c.getOSSECRuleID());
            foldedCounter.setTagSetID(c.getTagSetID());

            return foldedCounter;
        }

    }

}
