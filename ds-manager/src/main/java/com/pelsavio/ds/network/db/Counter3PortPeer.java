/*
 * Gives static access to the counter3ports table. Row queries forward to PersistentPeer with the
 * Counter3Port class, and table-level calls forward with Counter3Port.TABLE_NAME. purge removes
 * rows older than the retention period in batches through PurgeUtilities. The nested folding
 * helper gives CounterFolder what it needs to merge rows: the properties to populate and sum, a
 * WHERE clause that selects all rows sharing one counter's eight key columns, and a new counter
 * built from those keys. The key lists in appendToAggregationCriteria, getCounterWhere and
 * getFoldedCounter must stay identical, including Port, or aggregated rows and matched rows would
 * disagree.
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
 * Wrapper for Counter3Port object types
 */
public class Counter3PortPeer extends PersistentPeer
{
    public static List<Counter3Port> doSelect(final Criteria criteria,
                                              final TNSession session) throws SQLException
    {
        // Selects by class, so Counter3Port's schema chooses the table and the type of each
        // returned object.
        return PersistentPeer.doSelect(Counter3Port.class, criteria, session);
    }

    public static int doCount(final Criteria criteria, final TNSession session)
            throws SQLException
    {
        return PersistentPeer.doCount(Counter3Port.class, criteria, session);
    }

    public static void doLockTable(final boolean exclLock, final TNSession session)
            throws SQLException
    {
        // Locks counter3ports within the given session; exclLock is passed through unchanged.
        PersistentPeer.doLockTable(Counter3Port.TABLE_NAME, exclLock, session);
    }

    public static long doSum(final Criteria criteria,
                             final String propertyName,
                             final TNSession session) throws SQLException
    {
        // Returns the sum of the named property over matching rows as a long, which fits the
        // BIGINT Value column.
        return PersistentPeer.doSum(criteria, Counter3Port.TABLE_NAME, propertyName, session);
    }

    public static void doUpdate(final Values newValues,
                                final Where where,
                                final TNSession session) throws SQLException
    {
        PersistentPeer.doUpdate(Counter3Port.TABLE_NAME, newValues, where, session);
    }

    public static void doDelete(final Where where, final TNSession session)
            throws SQLException
    {
        // Deletes every row matching where; callers such as the folding helper pass a where built
        // by getCounterWhere to remove all rows for one key.
        PersistentPeer.doDelete(Counter3Port.TABLE_NAME, where, session);
    }


    // Deletes counters older than the retention period
    public static void purge(TNSession session, final int maxForDeleteFrom, ICheckShutdown cb) throws SQLException
    {
        // The retention period is looked up per call from the session, through the same function
        // the schema registers, so purge and partition retention stay aligned.
        final int m = CounterPersistentObject.getRetentionPeriod(session);
        // maxForDeleteFrom limits the rows removed per batch and cb is passed on for shutdown
        // checks; the callback counts rows through Counter3PortPeer.doCount.
        PurgeUtilities.doPurge(Counter3Port.getSchemaTableStatic(), // table whose records are deleted
                m, // retention period
                maxForDeleteFrom, // maximum records per batch
                session, // db session
                cb,
                new AbstractPurgeCallback<TNSession>(Counter3Port.class) {
                    @Override
                    public int doCount(Criteria criteria, TNSession session) throws SQLException {
                        return Counter3PortPeer.doCount(criteria, session);
                    }
                });
    }

    /**
     * Connects counter3ports to CounterFolder; the per-table logic is in
     * appendToAggregationCriteria, getCounterWhere and getFoldedCounter, and the rest forwards to
     * the outer peer.
     */
    public static class Counter3PortFoldingHelper implements CounterFolder.CounterFoldingHelper<Counter3Port> {

        public void appendToAggregationCriteria(Criteria aggregationCriteria) {
            // Requests the sum of Value and populates the eight key columns, Port among them, so
            // each aggregated result represents one key combination; CountDate is not populated.
            aggregationCriteria.withSum(Counter3Port.TABLE_NAME, "Value", true);
            aggregationCriteria.addPropertyToPopulate("Type");
            aggregationCriteria.addPropertyToPopulate("HostID");
            aggregationCriteria.addPropertyToPopulate("PacketFilterID");
            aggregationCriteria.addPropertyToPopulate("PayloadFilter2ID");
            aggregationCriteria.addPropertyToPopulate("Action");
            aggregationCriteria.addPropertyToPopulate("RansomwareState");
            aggregationCriteria.addPropertyToPopulate(Counter3Port.PORT);
            aggregationCriteria.addPropertyToPopulate("TagSetID");
        }

        public int doCount(Criteria crit, TNSession session) throws SQLException {
            return Counter3PortPeer.doCount(crit, session);
        }

        public void doDelete(Where where, TNSession session) throws SQLException {
            Counter3PortPeer.doDelete(where, session);
        }

        public List<Counter3Port> doSelect(Criteria crit, TNSession session) throws SQLException {
            return Counter3PortPeer.doSelect(crit, session);
        }

        @Override
        public Where getCounterWhere(Counter3Port c) {
            // Joins the eight key predicates into a left-nested AND chain. The three nullable IDs
            // fall back to IS NULL when null, since an SQL comparison with NULL is never true.
            // Port is never null in the schema, so it always uses equality. Example: HostID 3,
            // Port 443, all three IDs null gives Type = t AND HostID = 3 AND PacketFilterID IS
            // NULL AND PayloadFilter2ID IS NULL AND Action = a AND RansomwareState = r AND Port =
            // 443 AND TagSetID IS NULL.
            final Where whereType = new Where("Type", Integer.valueOf(c.getType()));
            final Where whereHostId = new Where("HostID", c.getHostID());
            final Where wherePacketFilterId = (c.getPacketFilterID() == null ? new Where("PacketFilterID", Where.Operator.IS_NULL) : new Where("PacketFilterID", c.getPacketFilterID()));
            final Where wherePayloadFilterId = (c.getPayloadFilter2ID() == null ? new Where("PayloadFilter2ID", Where.Operator.IS_NULL) : new Where("PayloadFilter2ID", c.getPayloadFilter2ID()));
            final Where whereAction = new Where("Action", Integer.valueOf(c.getAction()));
            final Where whereRansomwareState = new Where("RansomwareState", c.getRansomwareState());
            final Where wherePort = new Where(Counter3Port.PORT, Integer.valueOf(c.getPort()));
            final Where whereTagSetID = (c.getTagSetID() == null ? new Where("TagSetID", Where.Operator.IS_NULL) : new Where("TagSetID", c.getTagSetID()));
            return new Where(new Where(new Where(new Where(new Where(new Where(new Where(whereType, Where.Connector.AND,
                            whereHostId), Where.Connector.AND, wherePacketFilterId), Where.Connector.AND, wherePayloadFilterId),
                            Where.Connector.AND, whereAction), Where.Connector.AND, whereRansomwareState), Where.Connector.AND,
                            wherePort), Where.Connector.AND, whereTagSetID);
        }

        @Override
        public Counter3Port getFoldedCounter(Counter3Port c) {
            // Creates a fresh counter carrying only the eight key columns; Value and CountDate are
            // left as a new Counter3Port holds them.
            Counter3Port foldedCounter = new Counter3Port();
            foldedCounter.setType(c.getType());
            foldedCounter.setHostID(c.getHostID());
            foldedCounter.setPacketFilterID(c.getPacketFilterID());
            foldedCounter.setPayloadFilter2ID(c.getPayloadFilter2ID());
            foldedCounter.setAction(c.getAction());
            foldedCounter.setRansomwareState(c.getRansomwareState());
            foldedCounter.setPort(c.getPort());
            foldedCounter.setTagSetID(c.getTagSetID());
            return foldedCounter;
        }
    }
}
