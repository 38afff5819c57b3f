/*
 * Binds a network alert to a connection type by keeping its ID in the alert's Alert2Network row,
 * and renders that binding for the alert viewer and summary. getBindID and setBindID read and
 * write the row, and setBindID creates the row keyed by the alert's Alert2 ID when none exists.
 * getBindIDs gathers the candidate IDs from the alert data's connection types. The viewer row's
 * link calls doOpenConnectionTypeProperties, which only getAlertViewerBindIDJavaScript defines, so
 * both must reach the same page. The summary row opens the properties screen directly.
 */
package com.pelsavio.ds.network.alerts;

import com.dranotix.ui1.Images;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.Alert2Network;
import com.pelsavio.ds.network.db.Alert2NetworkPeer;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.view.LightConnectionType;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.IHeight;
import com.pelsavio.ds.platform.objects.ui.IWidth;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionTypeBindIDOverrideSet extends AbstractAlertType.BaseBindIDOverrideSet {

    /**
     * Used only to log the SQLException swallowed in getBindIDTargetName.
     */
    final static Log log = LogFactory.getLog(ConnectionTypeBindIDOverrideSet.class);

    @Override
    public Integer getBindID(IDatabaseAlert alert, TNSession session) throws SQLException {
        final Alert2Network alert2Network = Alert2NetworkPeer.getForAlert(alert, session);
        if (alert2Network != null) {
            return alert2Network.getConnectionTypeID();
        }
        // Null means the alert has no network row; a row whose connection type column is empty
        // also yields null through the line above.
        return null;
    }

    @Override
    public void setBindID(IDatabaseAlert alert, Integer bindID, TNSession session) throws SQLException {
        Alert2Network alert2Network = Alert2NetworkPeer.getForAlert(alert, session);
        // The first bind for an alert creates its network row, linked through the alert's Alert2
        // ID; later binds update the existing row.
        if (alert2Network == null) {
            alert2Network = new Alert2Network();
            alert2Network.setAlert2ID(alert.getAlert2ID());
        }
        // bindID is stored as given, including null, and the row is saved in the caller's session.
        alert2Network.setConnectionTypeID(bindID);
        alert2Network.save(session);
    }

    @Override
    public Set<Integer> getBindIDs(IAlertDataShared alertDataShared, IAlertData alertData) {
        // A set removes repeats: connection types with IDs 3, 3 and 7 yield {3, 7}. Iteration
        // order is not kept.
        Set<Integer> returnSet = new HashSet<Integer>();
        for (LightConnectionType connectionType : ((AlertDataNetwork) alertData).getConnectionTypes()) {
            returnSet.add(connectionType.getConnectionTypeID());
        }
        return returnSet;
    }

    @Override
    public String getBindIDTargetName(IDatabaseAlert alert, TNSession session) {
        try {
            ConnectionType connectionType = Alert2NetworkPeer.getConnectionType(alert, session);
            if (connectionType == null) {
                // An empty name stands for "no connection type"; the catch below returns the same
                // value, so callers cannot tell a missing target from a database error.
                return "";
            }
            return connectionType.getName();
        } catch (SQLException ex) {
            log.warn("Could not load bind id target", ex);
            return "";
        }
    }

    @Override
    public String getAlertViewerBindIDJavaScript(IWidth width, IHeight height, Locale defaultLocal) {
        final StringBuilder sb = new StringBuilder();
        sb.append("function doOpenConnectionTypeProperties(id) {\n");
        // The popup size is fixed at 700 by 540; the width, height and locale arguments play no
        // part. The argument passed in id is appended to the query string as connectionTypeID.
        sb.append("windowOpenScreen('" + NetworkPluginConstants.NAMESPACE.getNamespace() + "', 'ConnectionTypeProperties', 'connectionTypeID='+id, true, "
                + 700 + ", " + 540 + ");\n");
        sb.append("}\n");
        return sb.toString();
    }

    @Override
    public String getAlertViewerBindIDHtml(final IDatabaseAlert alert, final TNSession session) throws SQLException {
        ConnectionType connectionType = Alert2NetworkPeer.getConnectionType(alert, session);
        if (connectionType == null) {
            // With no connection type bound, the viewer gets an empty string and shows no row at
            // all.
            return "";
        }
        final String label = new Resource(NetworkPluginConstants.NAMESPACE, "alertViewer.connectionType").getString(session);
        final String fileName = new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/application_type.svg").getEffectivePath();
        final StringBuilder sb = new StringBuilder();
        sb.append("<tr>\n");
        sb.append("<td><label>" + label + "</label></td>\n");
        sb.append("<td>\n");
        // The numeric ID goes straight into the onclick call of the helper function emitted by
        // getAlertViewerBindIDJavaScript.
        sb.append("<a href=\"javascript:void(0)\" onclick=\"doOpenConnectionTypeProperties(" + connectionType.getConnectionTypeID() + ");\">\n");
        sb.append("<img src=\"" + fileName + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" class=\"img_middle\" />\n");
        // The connection type name is HTML-encoded before it becomes the link text.
        sb.append(EncodingUtilities.encodeHTML(connectionType.getName()) + "\n");
        sb.append("</a>\n");
        sb.append("</td>\n");
        sb.append("</tr>");
        return sb.toString();
    }

    @Override
    public String getAlertSummaryBindIDHtml(IDatabaseAlert databaseAlert, IWidth width, IHeight height, List<IDatabaseAlert> mergedAlertList, TNSession session) throws SQLException {
        Alert2Network alert2Network = Alert2NetworkPeer.getForAlert(databaseAlert, session);
        // An absent row and a row without a connection type ID both produce no summary row.
        if (alert2Network == null || alert2Network.getConnectionTypeID() == null) {
            return "";
        }
        final String fileName = new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/application_type.svg").getEffectivePath();
        final StringBuilder sb = new StringBuilder();
        sb.append("<tr>\n");
        sb.append("<td valign=\"top\"><b><label>");
        sb.append(new Resource(NetworkPluginConstants.NAMESPACE, "alertsSummary.connectionType").getString(session));
        sb.append("</label></b></td>\n");
        // The windowOpenScreen call is written inline here, so the summary does not depend on the
        // viewer's helper script. It uses the same 700 by 540 size.
        sb.append("<td valign=\"top\"><a href=\"javascript:void(0)\" onclick=\"windowOpenScreen('");
        sb.append(NetworkPluginConstants.NAMESPACE.getNamespace());
        sb.append("', 'ConnectionTypeProperties', 'connectionTypeID=");
        sb.append(alert2Network.getConnectionTypeID());
        sb.append("', true, ");
        sb.append("700, ");
        sb.append("540);\"><img src=\"");
        sb.append(fileName);
        sb.append("\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" class=\"img_middle\" /> ");
        // The link text is the alert's own summary detail, HTML-encoded, not the connection type
        // name used in the viewer.
        sb.append(EncodingUtilities.encodeHTML(databaseAlert.getSummaryDetail()));
        sb.append("</a></td>\n");
        sb.append("</tr>\n");
        return sb.toString();
    }

}
