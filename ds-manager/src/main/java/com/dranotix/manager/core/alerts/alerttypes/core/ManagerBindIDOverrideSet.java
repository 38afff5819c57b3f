/*
 * Reads and writes the manager node an alert is bound to, kept in the stored alert row's
 * ManagerNodeID. Every manager node in the shared alert data is offered as a bind target, and the
 * node's hostname is rendered in the alert viewer and the summary. getBindIDTargetName feeds both
 * HTML methods; it falls back to an empty name on a missing bind, a missing node or an SQL error,
 * and the HTML methods then emit nothing.
 */
package com.dranotix.manager.core.alerts.alerttypes.core;

import com.dranotix.manager.core.db.Alert2;
import com.dranotix.manager.core.db.Alert2Peer;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.alerts.IManagerNode;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.IHeight;
import com.pelsavio.ds.platform.objects.ui.IWidth;
import com.dranotix.ui1.encoding.EncodingUtilities;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Binds an alert to a manager node, for alerts about the manager nodes themselves: one alert for each node,
 * stored on the alert's ManagerNodeID.
 */
public class ManagerBindIDOverrideSet extends AbstractAlertType.BaseBindIDOverrideSet {

    public Integer getBindID(IDatabaseAlert alert, TNSession session) throws SQLException {
        // An alert that is not itself an Alert2 row is fetched by its Alert2ID through the
        // session, so the ID is always read from the stored row.
        Alert2 stored = alert instanceof Alert2 ? (Alert2) alert : Alert2Peer.retrieveByPK(alert.getAlert2ID(), session);
        return stored.getManagerNodeID();
    }

    public void setBindID(IDatabaseAlert alert, Integer bindID, TNSession session) throws SQLException {
        // Same lookup as getBindID; save then writes the row at once, so callers need no separate
        // save.
        Alert2 stored = alert instanceof Alert2 ? (Alert2) alert : Alert2Peer.retrieveByPK(alert.getAlert2ID(), session);
        stored.setManagerNodeID(bindID);
        stored.save(session);
    }

    public Set<Integer> getBindIDs(IAlertDataShared sharedData, IAlertData moduleData) {
        // A set, so a node listed twice gives a single bind ID.
        Set<Integer> ids = new HashSet<Integer>();
        for (IManagerNode node : sharedData.getManagerNodes()) {
            ids.add(node.getManagerNodeID());
        }
        return ids;
    }

    public String getBindIDTargetName(IDatabaseAlert alert, TNSession session) {
        try {
            Integer managerNodeID = getBindID(alert, session);
            if (managerNodeID == null) {
                return "";
            }
            // The node table is read over a T0 connection opened from the session's context and
            // closed by try-with-resources.
            try (T0Connection t0Connection = session.getContext().beginT0Connection()) {
                List<ManagerNode> nodes = ManagerNodePeer.doSelect(new Criteria(new Where("ManagerNodeID", managerNodeID)), t0Connection);
                // The first matching node's hostname is used; a node ID that no longer exists
                // gives an empty name.
                return nodes.isEmpty() ? "" : nodes.get(0).getManagerHostname();
            }
        } catch (SQLException ex) {
            // An SQL failure becomes an empty name, so the viewer shows no row instead of failing
            // the page.
            return "";
        }
    }

    public String getAlertViewerBindIDJavaScript(IWidth width, IHeight height, Locale locale) {
        // No script is needed; the bind row is plain HTML built by getAlertViewerBindIDHtml.
        return "";
    }

    public String getAlertViewerBindIDHtml(IDatabaseAlert alert, TNSession session) throws SQLException {
        String name = getBindIDTargetName(alert, session);
        // The hostname is HTML-encoded before it goes in the table cell; an empty name adds no row
        // at all.
        return name.isEmpty() ? "" : "<tr><td></td><td>" + EncodingUtilities.encodeHTML(name) + "</td></tr>\n";
    }

    public String getAlertSummaryBindIDHtml(IDatabaseAlert alert, IWidth width, IHeight height, List<IDatabaseAlert> mergedAlertList,
            TNSession session) throws SQLException {
        // Width, height and the merged alerts are ignored; the summary shows the same row as the
        // viewer.
        return getAlertViewerBindIDHtml(alert, session);
    }
}
