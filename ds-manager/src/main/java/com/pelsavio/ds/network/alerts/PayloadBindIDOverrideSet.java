/*
 * Ties an alert to a payload filter through an Alert2Network link row and renders that tie on the
 * alert screens. getBindID and setBindID read and write the link's filter ID, getBindIDs collects
 * filter IDs from the network module's alert data, and getBindIDTargetName returns the linked
 * filter's name. The viewer HTML's onclick calls doOpenPayloadFilterProperties, which only
 * getAlertViewerBindIDJavaScript defines, so that script must be on the same page; the summary
 * HTML inlines the call and needs no script.
 */
package com.pelsavio.ds.network.alerts;

import com.dranotix.ui1.Images;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.Alert2Network;
import com.pelsavio.ds.network.db.Alert2NetworkPeer;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.view.LightPayloadFilter2;
import com.pelsavio.ds.network.models.PayloadFilter2PropertiesBean;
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

public class PayloadBindIDOverrideSet extends AbstractAlertType.BaseBindIDOverrideSet {
    static final Log log = LogFactory.getLog(PayloadBindIDOverrideSet.class);

    @Override
    public Integer getBindID(IDatabaseAlert databaseAlert, TNSession session) throws SQLException {
        Alert2Network linked = Alert2NetworkPeer.getForAlert(databaseAlert,session);
        if (linked != null) {
            return linked.getPayloadFilter2ID();
        }
        return null; // alert does not have a link to a payload filter
    }

    @Override
    public void setBindID(IDatabaseAlert databaseAlert, Integer bindID, TNSession session) throws SQLException {
        // An existing link row is reused, so repeated calls change one row's filter ID rather than
        // adding links; a new row keyed by the alert's Alert2ID is built only when none exists.
        Alert2Network link = Alert2NetworkPeer.getForAlert(databaseAlert,session);
        if (link == null) {
            link = new Alert2Network();
            link.setAlert2ID(databaseAlert.getAlert2ID());
        }
        // bindID is stored as given, null included.
        link.setPayloadFilter2ID(bindID);
        link.save(session);
    }

    /**
     * moduleData must be an AlertDataNetwork or the cast throws ClassCastException; filters
     * sharing an ID collapse into one entry, and no filters gives an empty set.
     */
    public Set<Integer> getBindIDs(IAlertDataShared sharedData, IAlertData moduleData) {
        HashSet<Integer> returnSet = new HashSet<>();
        for (LightPayloadFilter2 pf : ((AlertDataNetwork)moduleData).getPayloadFilters()) {
            returnSet.add(pf.getPayloadFilter2ID());
        }
        return returnSet;
    }

    public String getBindIDTargetName(IDatabaseAlert databaseAlert, TNSession session) {
        // A SQLException is logged and returned as an empty string, the same result as an alert
        // with no linked filter, so this lookup never throws.
        try {
            PayloadFilter2 pf = Alert2NetworkPeer.getPayloadFilter2(databaseAlert,session);
            if (pf == null) {
                return "";
            } else {
                return pf.getName();
            }
        } catch (SQLException ex) {
            log.warn("Could not load bind id target",ex);
            return "";
        }
    }

    public String getAlertViewerBindIDJavaScript(IWidth iWidth, IHeight iHeight, Locale locale)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("function doOpenPayloadFilterProperties(id) {\n");
        // Width comes from PayloadFilter2PropertiesBean for the given locale and the height is
        // fixed at 705; iWidth and iHeight are not used.
        sb.append("windowOpenScreen('" + NetworkPluginConstants.NAMESPACE.getNamespace()+"', 'PayloadFilter2Properties', 'payloadFilter2ID='+id, true, "+ PayloadFilter2PropertiesBean.getWidth(locale) +", "+ 705 +");\n");
        sb.append("}\n");


        return sb.toString();
    }

    public String getAlertViewerBindIDHtml(IDatabaseAlert databaseAlert, TNSession session)
            throws SQLException
    {
        PayloadFilter2 pf = Alert2NetworkPeer.getPayloadFilter2(databaseAlert, session);
        if (pf == null) {
            return "";
        }
        String label = new Resource(NetworkPluginConstants.NAMESPACE, "alertViewer.payloadFilter").getString(session);
        String assetPath = new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/dpi.svg").getEffectivePath();


        StringBuilder sb = new StringBuilder();
        sb.append("<tr>\n");
        sb.append("<td><label>"+label+"</label></td>\n");
        sb.append("<td>\n");
        // The numeric filter ID goes straight into the onclick call, while the filter name below
        // passes through EncodingUtilities.encodeHTML before entering the markup.
        sb.append("<a href=\"javascript:void(0)\" onclick=\"doOpenPayloadFilterProperties("+pf.getPayloadFilter2ID()+");\">\n");
        sb.append("<img src=\""+assetPath+"\" height=\""+ Images.ICON_SIZE +"\" width=\""+ Images.ICON_SIZE +"\" class=\"img_middle\" />\n");
        sb.append(EncodingUtilities.encodeHTML(pf.getName())+"\n");
        sb.append("</a>\n");
        sb.append("</td>\n");
        sb.append("</tr>\n");
        return sb.toString();
    }

    public String getAlertSummaryBindIDHtml(IDatabaseAlert databaseAlert, IWidth iWidth, IHeight iHeight, List<IDatabaseAlert> mergedAlertListl, TNSession session)
            throws SQLException
    {
        Alert2Network link = Alert2NetworkPeer.getForAlert(databaseAlert,session);
        // Only the link row is checked; the filter itself is never loaded, so the link text below
        // is the alert's summary detail rather than the filter name.
        if ((link == null) || link.getPayloadFilter2ID() == null) {
            return "";
        }

        String assetPath = new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/dpi.svg").getEffectivePath();

        StringBuilder sb = new StringBuilder();
        sb.append("<tr>\n");
        sb.append("<td valign=\"top\"><b><label>"+ new Resource(NetworkPluginConstants.NAMESPACE, "alertsSummary.payloadFilter").getString(session)+"</label></b></td>\n");
        sb.append("<td valign=\"top\">\n");

        // Uses the session's locale for the width, unlike the viewer script, which takes a locale
        // argument.
        sb.append("<a href=\"javascript:void(0)\" onclick=\"windowOpenScreen('" + NetworkPluginConstants.NAMESPACE.getNamespace() + "', 'PayloadFilter2Properties', 'payloadFilter2ID=" + link.getPayloadFilter2ID() + "', true, " + PayloadFilter2PropertiesBean.getWidth(session.getLocale()) + ", " + 705 + ");\"><img src=\""+assetPath+"\" height=\""+ Images.ICON_SIZE +"\" width=\""+ Images.ICON_SIZE +"\" class=\"img_middle\" /> "+ EncodingUtilities.encodeHTML(databaseAlert.getSummaryDetail())+" </a>\n");
        sb.append("</td>\n");
        sb.append("</tr>\n");
        return sb.toString();
    }
}
