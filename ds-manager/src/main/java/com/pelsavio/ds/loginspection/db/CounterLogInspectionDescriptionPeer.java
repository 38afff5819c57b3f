/*
 * Static data access for the description counter table, plus a folding helper. The select, count,
 * lock, sum, update, delete and batch-insert methods pass this table's class or name to
 * PersistentPeer. purge removes rows past the counter retention period through PurgeUtilities,
 * counting with this peer. CounterLogInspectionDescriptionHelper gives CounterFolder the
 * aggregation columns, the per-counter match condition and the shape of a folded row.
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

public class CounterLogInspectionDescriptionPeer extends PersistentPeer {

    // doSelect
    public static List<CounterLogInspectionDescription> doSelect(Criteria criteria, TNSession session)
            throws SQLException {
        return PersistentPeer.doSelect(CounterLogInspectionDescription.class, criteria, session);
    }

    // doCount
    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doCount(CounterLogInspectionDescription.class, criteria, session);
    }

    // doLockTable
    public static void doLockTable(boolean exclusiveLock, TNSession session) throws SQLException {
        // exclusiveLock is passed straight through, and the lock applies to this table only.
        PersistentPeer.doLockTable(CounterLogInspectionDescription.TABLE_NAME, exclusiveLock, session);
    }

    // doSum
    public static long doSum(Criteria criteria, String column, TNSession session) throws SQLException {
        // Sums the named column over the rows of this table that match the criteria.
        return PersistentPeer.doSum(criteria, CounterLogInspectionDescription.TABLE_NAME, column, session);
    }

    // doUpdate
    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
        PersistentPeer.doUpdate(CounterLogInspectionDescription.TABLE_NAME, values, where, session);
    }

    // doDelete
    public static void doDelete(Where where, TNSession session) throws SQLException {
        PersistentPeer.doDelete(CounterLogInspectionDescription.TABLE_NAME, where, session);
    }

    // doBatchInsert
    public static void doBatchInsert(List<CounterLogInspectionDescription> toInsert, TNSession session)
            throws SQLException {
        PersistentPeer.doBatchInsert(toInsert, session);
    }

    public static void purge(TNSession session, int maxAlertsToFetch, ICheckShutdown checkShutdown)
            throws SQLException {
        // The retention period, in days, is read from the session on each call, from the same
        // source the schema's withRetentionPeriod refers to.
        int ageInDays = CounterPersistentObject.getRetentionPeriod(session);
        // Purging works from this class's static schema, which is partitioned on CountDate.
        // maxAlertsToFetch and checkShutdown go unchanged to PurgeUtilities, and the callback
        // supplies counts through this peer.
        PurgeUtilities.doPurge(
                CounterLogInspectionDescription.getSchemaTableStatic(),
                ageInDays,
                maxAlertsToFetch,
                session,
                checkShutdown,
                new AbstractPurgeCallback<TNSession>(CounterLogInspectionDescription.class) {
                    @Override
                    public int doCount(Criteria criteria, TNSession aSession) throws SQLException {
                        return CounterLogInspectionDescriptionPeer.doCount(criteria, aSession) ;
                    }

                });
    }

    /**
     * Tells CounterFolder how to aggregate and fold description counters; the key is host, both
     * rule ids, OSSEC level, description and tag set.
     */
    public static class CounterLogInspectionDescriptionHelper
            implements CounterFolder.CounterFoldingHelper<CounterLogInspectionDescription> {

        public void appendToAggregationCriteria(Criteria aggregationCriteria) {
            // Value is summed, while the key columns listed below are populated on each aggregated
            // row; CountDate is not among them.
            aggregationCriteria.withSum(CounterLogInspectionDescription.TABLE_NAME, "Value", true);
            aggregationCriteria.addPropertyToPopulate("HostID");
            aggregationCriteria.addPropertyToPopulate(CounterLogInspection.LOGINSPECTIONRULEID);
            aggregationCriteria.addPropertyToPopulate(CounterLogInspection.OSSEC_LEVEL);
            aggregationCriteria.addPropertyToPopulate(CounterLogInspection.OSSEC_RULEID);
            aggregationCriteria.addPropertyToPopulate(CounterLogInspectionDescription.OSSEC_DESCRIPTION);
            aggregationCriteria.addPropertyToPopulate("TagSetID");
        }

        public int doCount(Criteria crit, TNSession session) throws SQLException {
            return CounterLogInspectionDescriptionPeer.doCount(crit, session);
        }

        public void doDelete(Where where, TNSession session) throws SQLException {
            CounterLogInspectionDescriptionPeer.doDelete(where, session);
        }

        public List<CounterLogInspectionDescription> doSelect(Criteria crit, TNSession session) throws SQLException {
            return CounterLogInspectionDescriptionPeer.doSelect(crit, session);
        }

        @Override
        public Where getCounterWhere(CounterLogInspectionDescription c) {
            // Builds the AND of six conditions that select every row with the same key as c.
            // Nullable columns use IS_NULL, because an equality test against null matches no rows.
            // HostID, OSSEC level and description are compared directly. Example: host 5, rule id
            // null, level 3, OSSEC rule 100, description x and tag set null give HostID = 5 AND
            // LogInspectionRuleID IS NULL AND OSSEC_Level = 3 AND OSSEC_RuleID = 100 AND
            // OSSEC_Description = x AND TagSetID IS NULL.
            Where whereHostId = new Where("HostID", c.getHostID());
            Where whereLogInspectionRuleId = c.getLogInspectionRuleID() == null ?
                    new Where(CounterLogInspection.LOGINSPECTIONRULEID, Where.Operator.IS_NULL) :
                    new Where(CounterLogInspection.LOGINSPECTIONRULEID, c.getLogInspectionRuleID());
            Where whereOssecLevel = new Where(CounterLogInspection.OSSEC_LEVEL, c.getOSSECLevel());
            Where whereOssecRuleId = c.getOSSECRuleID() == null ?
                    new Where(CounterLogInspection.OSSEC_RULEID, Where.Operator.IS_NULL) :
                    new Where(CounterLogInspection.OSSEC_RULEID, c.getOSSECRuleID());
            Where whereOssecDescription = new Where(CounterLogInspectionDescription.OSSEC_DESCRIPTION, c.getOSSECDescription());
            Where whereTagSetID = c.getTagSetID() == null ? new Where("TagSetID", Where.Operator.IS_NULL) :
                    new Where("TagSetID", c.getTagSetID());
            // Each new Where wraps the previous one, so the conditions nest from the left in the
            // order they were built.
            return new Where(new Where(new Where(new Where(new Where(whereHostId, Where.Connector.AND,
                            whereLogInspectionRuleId), Where.Connector.AND,
                            whereOssecLevel), Where.Connector.AND, whereOssecRuleId), Where.Connector.AND, whereOssecDescription), Where.Connector.AND, whereTagSetID);
        }

        @Override
        public CounterLogInspectionDescription getFoldedCounter(CounterLogInspectionDescription c) {
            // Copies only the six key fields; Value and CountDate are left unset on the new
            // counter.
            CounterLogInspectionDescription foldedCounter = new CounterLogInspectionDescription();
            foldedCounter.setHostID(c.getHostID());
            foldedCounter.setLogInspectionRuleID(c.getLogInspectionRuleID());
            foldedCounter.setOSSECLevel(c.getOSSECLevel());
            foldedCounter.setOSSECRuleID(c.getOSSECRuleID());
            foldedCounter.setOSSECDescription(c.getOSSECDescription());
            foldedCounter.setTagSetID(c.getTagSetID());

            return foldedCounter;
        }

    }

}
