/*
 * Gives static access to the counter3ips table. Row queries forward to PersistentPeer with the
 * Counter3IP class, and table-level calls forward with Counter3IP.TABLE_NAME. purge deletes rows
 * past the retention period in batches through PurgeUtilities. The nested folding helper hands
 * CounterFolder the table-specific steps: which properties to populate and sum, a WHERE clause
 * that finds rows sharing one counter's key columns, and a new counter carrying only those keys.
 * The key columns listed in appendToAggregationCriteria, getCounterWhere and getFoldedCounter must
 * stay the same set of eight, or rows would be grouped by one key and matched or rebuilt by
 * another.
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
 * Wrapper for Counter3IP object types
 */
public class Counter3IPPeer extends PersistentPeer
{
    /**
     * Selects by class, so the Counter3IP schema decides both the table queried and the type of
     * the returned objects.
     */
    public static List<Counter3IP> doSelect(final Criteria criteria,
                                            final TNSession session) throws SQLException
    {
        return PersistentPeer.doSelect(Counter3IP.class, criteria, session);
    }

    public static int doCount(final Criteria criteria, final TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(Counter3IP.class, criteria, session);
    }

    public static void doLockTable(final boolean exclLock, final TNSession session)
        throws SQLException
    {
        PersistentPeer.doLockTable(Counter3IP.TABLE_NAME, exclLock, session);
    }

    /**
     * Sums the named column over the rows matching criteria and returns the total as a long, which
     * fits the BIGINT Value column.
     */
    public static long doSum(final Criteria criteria,
                             final String propertyName,
                             final TNSession session) throws SQLException
    {
        return PersistentPeer.doSum(criteria, Counter3IP.TABLE_NAME, propertyName, session);
    }

    public static void doUpdate(final Values newValues,
                                final Where where,
                                final TNSession session) throws SQLException
    {
        PersistentPeer.doUpdate(Counter3IP.TABLE_NAME, newValues, where, session);
    }

    public static void doDelete(final Where where, final TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(Counter3IP.TABLE_NAME, where, session);
    }


    // Deletes counters older than the retention period
    public static void purge(TNSession session, final int maxForDeleteFrom, ICheckShutdown cb) throws SQLException
    {
        // The retention period is read from the session on every call, through the same function
        // the schema registers with withRetentionPeriod, so purging and partition retention use
        // one source.
        final int m = CounterPersistentObject.getRetentionPeriod(session);
        // maxForDeleteFrom caps the rows deleted per batch and cb is passed on as the shutdown
        // check; the callback counts rows through this peer so PurgeUtilities can size its work
        // against counter3ips.
        PurgeUtilities.doPurge(Counter3IP.getSchemaTableStatic(),
                m, // retention period
                maxForDeleteFrom, // maximum records per batch
                session, // db session
                cb,
                new AbstractPurgeCallback<TNSession>(Counter3IP.class) {
                    @Override
                    public int doCount(Criteria criteria, TNSession session) throws SQLException {
                        return Counter3IPPeer.doCount(criteria, session);
                    }
                });
    }

    /**
     * Supplies CounterFolder with the grouping, matching and construction steps for counter3ips
     * rows; doCount, doDelete and doSelect simply forward to the outer peer.
     */
    public static class Counter3IPFoldingHelper implements CounterFolder.CounterFoldingHelper<Counter3IP> {

        public void appendToAggregationCriteria(Criteria aggregationCriteria) {
            // Asks for the sum of Value and populates each of the eight key columns, so each
            // aggregated result carries one key combination with its total; CountDate is not
            // populated.
            aggregationCriteria.withSum(Counter3IP.TABLE_NAME, "Value", true);
            aggregationCriteria.addPropertyToPopulate("Type");
            aggregationCriteria.addPropertyToPopulate("HostID");
            aggregationCriteria.addPropertyToPopulate("PacketFilterID");
            aggregationCriteria.addPropertyToPopulate("PayloadFilter2ID");
            aggregationCriteria.addPropertyToPopulate("Action");
            aggregationCriteria.addPropertyToPopulate("RansomwareState");
            aggregationCriteria.addPropertyToPopulate(Counter3IP.IP);
            aggregationCriteria.addPropertyToPopulate("TagSetID");
        }

        public int doCount(Criteria crit, TNSession session) throws SQLException {
            return Counter3IPPeer.doCount(crit, session);
        }

        public void doDelete(Where where, TNSession session) throws SQLException {
            Counter3IPPeer.doDelete(where, session);
        }

        public List<Counter3IP> doSelect(Criteria crit, TNSession session) throws SQLException {
            return Counter3IPPeer.doSelect(crit, session);
        }

        @Override
        public Where getCounterWhere(Counter3IP c) {
            // Builds a left-nested AND over all eight key columns. A comparison with NULL is never
            // true in SQL, so each nullable key that holds null in the counter is matched with IS
            // NULL instead. Example: HostID 7, PacketFilterID 12, and null PayloadFilter2ID and
            // TagSetID give Type = t AND HostID = 7 AND PacketFilterID = 12 AND PayloadFilter2ID
            // IS NULL AND Action = a AND RansomwareState = r AND IP = ip AND TagSetID IS NULL.
            final Where whereType = new Where("Type", Integer.valueOf(c.getType()));
            final Where whereHostId = new Where("HostID", c.getHostID());
            final Where wherePacketFilterId = (c.getPacketFilterID() == null ? new Where("PacketFilterID", Where.Operator.IS_NULL) : new Where("PacketFilterID", c.getPacketFilterID()));
            final Where wherePayloadFilterId = (c.getPayloadFilter2ID() == null ? new Where("PayloadFilter2ID", Where.Operator.IS_NULL) : new Where("PayloadFilter2ID", c.getPayloadFilter2ID()));
            final Where whereAction = new Where("Action", Integer.valueOf(c.getAction()));
            final Where whereRansomwareState = new Where("RansomwareState", c.getRansomwareState());
            final Where whereIP = new Where(Counter3IP.IP, c.getIP());
            final Where whereTagSetID = (c.getTagSetID() == null ? new Where("TagSetID", Where.Operator.IS_NULL) : new Where("TagSetID", c.getTagSetID()));
            return new Where(new Where(new Where(new Where(new Where(new Where(new Where(whereType, Where.Connector.AND,
                            whereHostId), Where.Connector.AND, wherePacketFilterId), Where.Connector.AND, wherePayloadFilterId),
                            Where.Connector.AND, whereAction), Where.Connector.AND, whereRansomwareState), Where.Connector.AND,
                            whereIP), Where.Connector.AND, whereTagSetID);
        }

        @Override
        public Counter3IP getFoldedCounter(Counter3IP c) {
            // Copies only the eight key columns into a fresh counter; Value and CountDate are not
            // set here.
            Counter3IP foldedCounter = new Counter3IP();
            foldedCounter.setType(c.getType());
            foldedCounter.setHostID(c.getHostID());
            foldedCounter.setPacketFilterID(c.getPacketFilterID());
            foldedCounter.setPayloadFilter2ID(c.getPayloadFilter2ID());
            foldedCounter.setAction(c.getAction());
            foldedCounter.setRansomwareState(c.getRansomwareState());
            foldedCounter.setIP(c.getIP());
            foldedCounter.setTagSetID(c.getTagSetID());
            return foldedCounter;
        }
    }
}
