/*
 * Gives static access to the counter3s table, which stores Counter3 rows keyed by type, host,
 * filter IDs, action, ransomware state and tag set. Row queries forward to PersistentPeer with the
 * Counter3 class, while lock, sum, update and delete name the table by the literal "counter3s".
 * purge removes rows past the retention period in batches. The nested folding helper tells
 * CounterFolder which properties to populate and sum, how to find the rows that share one
 * counter's seven key columns, and how to build a new counter from them. Those three methods must
 * list the same seven keys.
 */
package com.pelsavio.ds.network.db;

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

/**
 * Wrapper for Counter3 object types
 */
public class Counter3Peer extends PersistentPeer
{
    public static List<Counter3> doSelect(final Criteria criteria,
                                          final TNSession session) throws SQLException
    {
        // Selects by class, so the Counter3 schema picks the table; the literal used by the
        // table-level calls below must name that same table for all of them to act on one set of
        // rows.
        return PersistentPeer.doSelect(Counter3.class, criteria, session);
    }

    public static int doCount(final Criteria criteria, final TNSession session)
            throws SQLException
    {
        return PersistentPeer.doCount(Counter3.class, criteria, session);
    }

    public static void doLockTable(final boolean exclLock, final TNSession session)
            throws SQLException
    {
        // Locks the table named by the literal within the session; exclLock is passed to
        // PersistentPeer unchanged.
        PersistentPeer.doLockTable("counter3s", exclLock, session);
    }

    public static long doSum(final Criteria criteria,
                             final String propertyName,
                             final TNSession session) throws SQLException
    {
        // Sums the named property over rows matching criteria, returned as a long.
        return PersistentPeer.doSum(criteria, "counter3s", propertyName, session);
    }

    public static void doUpdate(final Values newValues,
                                final Where where,
                                final TNSession session) throws SQLException
    {
        // Updates every row matching where with newValues; a where that matches nothing changes
        // nothing and raises no error here.
        PersistentPeer.doUpdate("counter3s", newValues, where, session);
    }

    public static void doDelete(final Where where, final TNSession session)
            throws SQLException
    {
        PersistentPeer.doDelete("counter3s", where, session);
    }


    // Deletes counters older than the retention period
    public static void purge(TNSession session, final int maxForDeleteFrom, ICheckShutdown cb) throws SQLException
    {
        // Reads the retention period from the session on every call, so a change in its setting
        // applies at the next purge.
        final int m = CounterPersistentObject.getRetentionPeriod(session);
        // maxForDeleteFrom caps the rows deleted per batch and cb is passed on as the shutdown
        // check; the callback routes counting back through Counter3Peer.doCount.
        PurgeUtilities.doPurge(Counter3.getSchemaTableStatic(), // table whose records are deleted
                               m, // retention period
                               maxForDeleteFrom, // maximum records per batch
                               session, // db session
                               cb,
                               new AbstractPurgeCallback<TNSession>(Counter3.class) {
                                   @Override
                                   public int doCount(Criteria criteria, TNSession session) throws SQLException {
                                       return Counter3Peer.doCount(criteria, session);
                                   }
                               });
    }

    /**
     * Adapts counter3s to CounterFolder; only aggregation, matching and counter construction are
     * specific here, and the other methods delegate to the outer peer.
     */
    public static class Counter3FoldingHelper implements CounterFolder.CounterFoldingHelper<Counter3> {

        public void appendToAggregationCriteria(Criteria aggregationCriteria) {
            // Requests the sum of Value and populates the seven key columns, so each aggregated
            // result stands for one key combination; unlike the IP and Port variants there is no
            // eighth column.
            aggregationCriteria.withSum("counter3s", "Value", true);
            aggregationCriteria.addPropertyToPopulate("Type");
            aggregationCriteria.addPropertyToPopulate("HostID");
            aggregationCriteria.addPropertyToPopulate("PacketFilterID");
            aggregationCriteria.addPropertyToPopulate("PayloadFilter2ID");
            aggregationCriteria.addPropertyToPopulate("Action");
            aggregationCriteria.addPropertyToPopulate("RansomwareState");
            aggregationCriteria.addPropertyToPopulate("TagSetID");
        }

        public int doCount(Criteria crit, TNSession session) throws SQLException {
            return Counter3Peer.doCount(crit, session);
        }

        public void doDelete(Where where, TNSession session) throws SQLException {
            Counter3Peer.doDelete(where, session);
        }

        public List<Counter3> doSelect(Criteria crit, TNSession session) throws SQLException {
            return Counter3Peer.doSelect(crit, session);
        }

        @Override
        public Where getCounterWhere(Counter3 c) {
            // Combines the seven key columns with AND into a left-nested chain. PacketFilterID,
            // PayloadFilter2ID and TagSetID switch to IS NULL when the counter holds null, because
            // an SQL comparison with NULL is never true. Example: PacketFilterID null and TagSetID
            // 4 yields ... AND PacketFilterID IS NULL AND ... AND TagSetID = 4.
            final Where whereType = new Where("Type", Integer.valueOf(c.getType()));
            final Where whereHostId = new Where("HostID", c.getHostID());
            final Where wherePacketFilterId = (c.getPacketFilterID() == null ? new Where("PacketFilterID", Where.Operator.IS_NULL) : new Where("PacketFilterID", c.getPacketFilterID()));
            final Where wherePayloadFilterId = (c.getPayloadFilter2ID() == null ? new Where("PayloadFilter2ID", Where.Operator.IS_NULL) : new Where("PayloadFilter2ID", c.getPayloadFilter2ID()));
            final Where whereAction = new Where("Action", Integer.valueOf(c.getAction()));
            final Where whereRansomwareState = new Where("RansomwareState", c.getRansomwareState());
            final Where whereTagSetID = (c.getTagSetID() == null ? new Where("TagSetID", Where.Operator.IS_NULL) : new Where("TagSetID", c.getTagSetID()));
            return new Where(new Where(new Where(new Where(new Where(new Where(whereType, Where.Connector.AND,
                            whereHostId), Where.Connector.AND, wherePacketFilterId), Where.Connector.AND, wherePayloadFilterId),
                            Where.Connector.AND, whereAction), Where.Connector.AND, whereRansomwareState), Where.Connector.AND,
                            whereTagSetID);
        }

        @Override
        public Counter3 getFoldedCounter(Counter3 c) {
            // Starts a new counter holding only the key columns, so Value and CountDate stay at
            // whatever a fresh Counter3 holds.
            Counter3 foldedCounter = new Counter3();
            foldedCounter.setType(c.getType());
            foldedCounter.setHostID(c.getHostID());
            foldedCounter.setPacketFilterID(c.getPacketFilterID());
            foldedCounter.setPayloadFilter2ID(c.getPayloadFilter2ID());
            foldedCounter.setAction(c.getAction());
            foldedCounter.setRansomwareState(c.getRansomwareState());
            foldedCounter.setTagSetID(c.getTagSetID());
            return foldedCounter;
        }
    }

}
