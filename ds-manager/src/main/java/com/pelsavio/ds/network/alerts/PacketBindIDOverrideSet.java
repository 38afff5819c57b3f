/*
 * Binds a network alert to a packet filter by keeping its ID in the alert's Alert2Network row, and
 * renders that binding for the alert viewer and summary. getBindID and setBindID read and write
 * the packet filter column, and setBindID creates the row under the alert's Alert2 ID if it is
 * missing. getBindIDs gathers the candidate IDs from the alert data's packet filters. The viewer
 * row calls doOpenPacketFilterProperties, defined by getAlertViewerBindIDJavaScript. The summary
 * row opens the properties screen inline. Popup width comes from PacketFilterPropertiesBean for a
 * locale, and the height is fixed at 710.
 */
package com.pelsavio.ds.network.alerts;

import com.dranotix.ui1.Images;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.Alert2Network;
import com.pelsavio.ds.network.db.Alert2NetworkPeer;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.view.LightPacketFilter;
import com.pelsavio.ds.network.models.PacketFilterPropertiesBean;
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

public class PacketBindIDOverrideSet extends AbstractAlertType.BaseBindIDOverrideSet {

    /**
     * Used only for the warning logged when loading the filter name fails.
     */
    final static Log log = LogFactory.getLog(PacketBindIDOverrideSet.class);

    @Override
    public Integer getBindID(IDatabaseAlert alert, TNSession session) throws SQLException {
        final Alert2Network alert2Network = Alert2NetworkPeer.getForAlert(alert, session);
        if (alert2Network != null) {
            return alert2Network.getPacketFilterID();
        }
        // Null when the alert has no network row; a row without a packet filter also gives null
        // through the line above.
        return null;
    }

    @Override
    public void setBindID(IDatabaseAlert alert, Integer bindID, TNSession session) throws SQLException {
        Alert2Network alert2Network = Alert2NetworkPeer.getForAlert(alert, session);
        // Creates and links a new row on first bind, so setBindID works whether or not the alert
        // already has network data.
        if (alert2Network == null) {
            alert2Network = new Alert2Network();
            alert2Network.setAlert2ID(alert.getAlert2ID());
        }
        // Only the packet filter column is set; any connection type ID already in the same row is
        // kept when it is saved.
        alert2Network.setPacketFilterID(bindID);
        alert2Network.save(session);
    }

    @Override
    public Set<Integer> getBindIDs(IAlertDataShared alertDataShared, IAlertData alertData) {
        // Duplicate filter IDs collapse into one entry, for example 5, 5, 9 becomes {5, 9}.
        Set<Integer> returnSet = new HashSet<Integer>();
        for (LightPacketFilter pf : ((AlertDataNetwork) alertData).getPacketFilters()) {
            returnSet.add(pf.getPacketFilterID());
        }
        return returnSet;
    }

    @Override
    public String getBindIDTargetName(IDatabaseAlert alert, TNSession session) {
        try {
            PacketFilter packetFilter = Alert2NetworkPeer.getPacketFilter(alert, session);
            if (packetFilter == null) {
                // An empty string stands both for "no filter bound" and, in the catch below, for a
                // failed load that was logged.
                return "";
            }
            return packetFilter.getName();
        } catch (SQLException ex) {
            log.warn("Could not load bind id target", ex);
            return "";
        }
    }

    @Override
    public String getAlertViewerBindIDJavaScript(IWidth width, IHeight height, Locale defaultLocal) {
        final StringBuilder sb = new StringBuilder();
        sb.append("function doOpenPacketFilterProperties(id) {\n");
        // The width depends on defaultLocal through PacketFilterPropertiesBean, while the height
        // stays at 710. The IWidth and IHeight arguments are not used.
        sb.append("windowOpenScreen('" + NetworkPluginConstants.NAMESPACE.getNamespace() + "', 'PacketFilterProperties', 'packetFilterID='+id, true, "
                + PacketFilterPropertiesBean.getWidth(defaultLocal) + ", " + 710 + ");\n");
        sb.append("}\n");
        return sb.toString();

    }

    @Override
    public String getAlertViewerBindIDHtml(final IDatabaseAlert alert, final TNSession session) throws SQLException {
        PacketFilter filter = Alert2NetworkPeer.getPacketFilter(alert, session);
        if (filter == null) {
            // No bound filter means an empty string, so the viewer omits the row.
            return "";
        }
        final String label = new Resource(NetworkPluginConstants.NAMESPACE, "alertViewer.packetFilter").getString(session);
        final String fileName = new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/firewall.svg").getEffectivePath();
        final StringBuilder sb = new StringBuilder();
        sb.append("<tr>\n");
        sb.append("<td><label>" + label + "</label></td>\n");
        sb.append("<td>\n");

        // The filter's numeric ID is passed to the helper function that
        // getAlertViewerBindIDJavaScript defines.
        sb.append("<a href=\"javascript:void(0)\" onclick=\"doOpenPacketFilterProperties(" + filter.getPacketFilterID() + ");\">\n");
        sb.append("<img src=\"" + fileName + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" class=\"img_middle\" />\n");
        // The filter name is HTML-encoded before being shown as link text.
        sb.append(EncodingUtilities.encodeHTML(filter.getName()) + "\n");
        sb.append("</a>\n");
        sb.append("</td>\n");
        sb.append("</tr>\n");
        return sb.toString();
    }

    @Override
    public String getAlertSummaryBindIDHtml(IDatabaseAlert databaseAlert, IWidth width, IHeight height, List<IDatabaseAlert> mergedAlertList, TNSession session) throws SQLException {
        Alert2Network alert2Network = Alert2NetworkPeer.getForAlert(databaseAlert, session);
        // Both a missing row and a row without a packet filter ID give an empty summary cell.
        if (alert2Network == null || alert2Network.getPacketFilterID() == null) {
            return "";
        }
        final String fileName = new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/firewall.svg").getEffectivePath();
        final StringBuilder sb = new StringBuilder();
        sb.append("<tr>\n");
        sb.append("<td valign=\"top\"><b><label>" + new Resource(NetworkPluginConstants.NAMESPACE, "alertsSummary.packetFilter").getString(session) + "</label></b></td>\n");
        sb.append("<td valign=\"top\">\n");
        // The width here is taken from the session's locale rather than a passed-in locale. The
        // link text is the alert's encoded summary detail, not the filter name.
        sb.append("<a href=\"javascript:void(0)\" onclick=\"windowOpenScreen('" + NetworkPluginConstants.NAMESPACE.getNamespace() + "', 'PacketFilterProperties', 'packetFilterID="
                + alert2Network.getPacketFilterID() + "', true, " + PacketFilterPropertiesBean.getWidth(session.getLocale()) + ", " + 710
                + ");\"><img src=\"" + fileName + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" class=\"img_middle\" /> "
                + EncodingUtilities.encodeHTML(databaseAlert.getSummaryDetail()) + "</a>\n");
        sb.append("</td>\n");
        sb.append("</tr>\n");
        return sb.toString();
    }

}
