/*
 * Hooks packet log and payload log records into the shared tagging selection framework. Each
 * nested helper passes fixed metadata to SelectionHelper: a number, the event type, the ID column
 * name and its attribute type, a tag set column, the table name, the caller's property sets, a
 * viewer screen path and a false flag. It then answers select and count queries by handing the
 * same criteria to the matching peer class. Neither helper keeps state of its own beyond what its
 * constructor passes up.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.tagging.SelectionUtilities;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.eventattributes.PacketLogAttributes;
import com.pelsavio.ds.events.api.eventattributes.PayloadLogAttributes;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.ScreenPath;
import com.pelsavio.ds.platform.objects.mt.DBSession;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class NetworkSelectionUtilities {

    public static class PacketLogHelper extends com.dranotix.manager.core.tagging.SelectionUtilities.SelectionHelper {
        public PacketLogHelper(List<SelectionUtilities.PropertySet> properties) {
            // The viewer path ends in a bare packetLogID= parameter, and the leading 2 and
            // trailing false go to SelectionHelper as they stand.
            super(2, EventType.PACKETLOG, "PacketLogID", PacketLogAttributes.getType(
                    "PacketLogID"), "TagSetID", "packetlogs", properties,
                    new ScreenPath(NetworkPluginConstants.NAMESPACE, "PacketLogViewer", "packetLogID="), false);
        }

        @Override
        public List<? extends ITagableObject> doSelect(Criteria criteria, DBSession session) throws SQLException {
            // PacketLogPeer takes a TNSession, so the session is cast first; a DBSession of any
            // other class fails here with ClassCastException before any query runs.
            return PacketLogPeer.doSelect(criteria, (TNSession) session);
        }

        @Override
        public int doCount(Criteria criteria, DBSession session) throws SQLException {
            // Counting uses the same criteria as doSelect, so the count matches the number of rows
            // a select with that criteria would return.
            return PacketLogPeer.doCount(criteria, (TNSession) session);
        }
    }

    public static class PayloadLogHelper extends com.dranotix.manager.core.tagging.SelectionUtilities.SelectionHelper {
        public PayloadLogHelper(List<SelectionUtilities.PropertySet> properties) {
            // Mirrors PacketLogHelper with payload names, the number 4 and a payloadLogID= viewer
            // path.
            super(4, EventType.PAYLOADLOG, "PayloadLogID", PayloadLogAttributes
                    .getType("PayloadLogID"), "TagSetID", "payloadlogs", properties, new ScreenPath(
                    NetworkPluginConstants.NAMESPACE, "PayloadLogViewer", "payloadLogID="), false);
        }

        @Override
        public List<? extends ITagableObject> doSelect(Criteria criteria, DBSession session) throws SQLException {
            // The same TNSession cast as in PacketLogHelper applies to both payload queries.
            return PayloadLogPeer.doSelect(criteria, (TNSession) session);
        }

        @Override
        public int doCount(Criteria criteria, DBSession session) throws SQLException {
            return PayloadLogPeer.doCount(criteria, (TNSession) session);
        }
    }
}
