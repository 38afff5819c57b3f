/*
 * Draws a 140-pixel pie chart of hosts split by status light (critical, warning, online,
 * unmanaged) for the widget's host filter, and builds a link to the Hosts screen for each status.
 * onLoad fetches the HostSummary and computes the four link strings first, because the pie
 * sections read them through the link getters. Before onLoad runs, the getters return null. The
 * overridden queryForHostFilter turns the host filter's type into query parameters, prepends them
 * to the given search, and wraps the result in a javascript: navigation URL.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.commoncore.images.PieGraph;
import com.dranotix.commoncore.images.PieSection;
import com.dranotix.commoncore.util.CommaSeparatedStringBuilder;
import com.dranotix.manager.core.Colors;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.util.HostSummary;
import com.dranotix.manager.core.util.HostUtilities;
import com.dranotix.manager.core.util.MenuFactory;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.ScreenPath;

import java.net.URLEncoder;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostStatusWidget extends BaseSingleImageWidget {

    public static final Log log = LogFactory.getLog(HostStatusWidget.class);
    private HostSummary hostSummary = null;
    private String qRed;
    private String qOrange;
    private String qGreen;
    private String qGrey;
    /**
     * Each status link opens this screen and searches summaryMergedHostLightIcon EQUAL to the
     * status icon constant, using search slot 0; the host filter uses slot 1 so the two do not
     * collide.
     */
    private static final String baseTargetScreen = "Hosts";
    private static final String baseLinkString = "searchOpen=true&searchActive_0=true&searchColumn_0=summaryMergedHostLightIcon&searchType_0=EQUAL&searchQuery_0=";

    protected void onLoad() throws Exception {
        // The summary is read once per load and reused for both the section sizes and the tooltip
        // counts.
        hostSummary = HostUtilities.getHostSummary(hostFilter, getConnection());
        qRed = queryForHostFilter(CoreNamespace.CNS, baseTargetScreen, baseLinkString + Host.ICON_RED);
        qOrange = queryForHostFilter(CoreNamespace.CNS, baseTargetScreen, baseLinkString + Host.ICON_ORANGE);
        qGreen = queryForHostFilter(CoreNamespace.CNS, baseTargetScreen, baseLinkString + Host.ICON_GREEN);
        qGrey = queryForHostFilter(CoreNamespace.CNS, baseTargetScreen, baseLinkString + Host.ICON_GREY);
        PieGraph p = new PieGraph(rm.getLocale());
        // Each section has an empty label; its tooltip reads "<status>: <count>" and its link is
        // the matching q field set just above.
        p.addSection(new PieSection("", hostSummary.getCriticals(), Colors.HOST_CRITICAL, rm.getString("all.widget.hostStatus.critical.red") + ": " + hostSummary.getCriticals(), getCriticalLink()));
        p.addSection(new PieSection("", hostSummary.getWarnings(), Colors.HOST_WARNING, rm.getString("all.widget.hostStatus.warning.orange") + ": " + hostSummary.getWarnings(), getWarningLink()));
        p.addSection(new PieSection("", hostSummary.getOnlines(), Colors.HOST_ONLINE, rm.getString("all.widget.hostStatus.managed.green") + ": " + hostSummary.getOnlines(), getOnlineLink()));
        p.addSection(new PieSection("", hostSummary.getUnmanageds(), Colors.HOST_UNMANAGED, rm.getString("all.widget.hostStatus.unmanaged.grey") + ": " + hostSummary.getUnmanageds(), getUnmanagedLink()));        
        p.setWidth(140);
        p.setHeight(140);
        p.setBackgroundColor(BACKGROUND_COLOR);
        renderImage(p, "hostStatus");
    }

    public HostSummary getHostSummary() {
        return hostSummary;
    }

    public String getCriticalLink() {
        return qRed;
    }

    public String getWarningLink() {
        return qOrange;
    }

    public String getOnlineLink() {
        return qGreen;
    }

    public String getUnmanagedLink() {
        return qGrey;
    }
    /**
     * A null filter passes the query through unchanged. Types 0 and 4 add all=true; type 1 adds
     * all=false and type 5 adds all=true, each with hostGroupID when it is set. Type 8 adds only
     * smartFolderID, with no all= term. Types 2 and 7 add a security profile search, and types 3
     * and 6 add a host name search. Any other type adds no filter terms.
     */
    @Override
    protected String queryForHostFilter(Namespace screenNamespace, String screenName, String query) {
        StringBuilder sb = new StringBuilder();
        if (hostFilter == null) {
            sb.append(query);
        } else {
            if ((hostFilter.getType() == 0) || (hostFilter.getType() == 4)) {
                sb.append("all=true");
            } else if (hostFilter.getType() == 1) {
                sb.append("all=false");
                if (hostFilter.getHostGroupID() != null) {
                    sb.append("&hostGroupID="+String.valueOf(hostFilter.getHostGroupID()));
                }
            } else if (hostFilter.getType() == 5) {
                sb.append("all=true");
                if (hostFilter.getHostGroupID() != null) {
                    sb.append("&hostGroupID="+String.valueOf(hostFilter.getHostGroupID()));
                }
            } else if (hostFilter.getType() == 8) {
                if (hostFilter.getSmartFolderID() != null) {
                    sb.append("&smartFolderID=" + String.valueOf(hostFilter.getSmartFolderID()));
                }
            } else if (hostFilter.getType() == 2) {
                sb.append("all=true");
                try {
                    // When the filter has no security profile ID, the search matches the localized
                    // NONE name.
                    String name = PlatformResources.NONE.getString(context);
                    if (hostFilter.getSecurityProfileID() != null) {
                        name = SecurityProfilePeer.retrieveByPK(hostFilter.getSecurityProfileID(), getConnection()).getName();
                    }
                    sb.append("&searchActive_1=true&searchColumn_1=summarySecurityProfile&searchType_1=EQUAL&searchQuery_1=" +
                            URLEncoder.encode(name, "UTF-8"));
                } catch (Exception ex) {
                    log.warn("Unable to create security profile search", ex);
                }
            } else if (hostFilter.getType() == 7) {
                sb.append("all=true");
                if (hostFilter.getSecurityProfileID() != null) {
                    try {
                        // The descendant IDs' profile names, skipping null IDs, are joined into
                        // one comma-separated value for an IN search. An empty set gives an empty
                        // searchQuery_1.
                        Set<Integer> policyIDs = SecurityProfileChainUtils.getDescendants(hostFilter.getSecurityProfileID(), true, getConnection());
                        CommaSeparatedStringBuilder cssb = new CommaSeparatedStringBuilder();

                        for (Integer id : policyIDs) {
                            if (id != null) {
                                cssb.append(SecurityProfilePeer.retrieveByPK(id, getConnection()).getName());
                            }
                        }
                        sb.append("&searchActive_1=true&searchColumn_1=summarySecurityProfile&searchType_1=IN&searchQuery_1="
                                + URLEncoder.encode(cssb.toString(), "UTF-8"));
                    } catch (Exception ex) {
                        log.warn("Unable to create security profile list", ex);
                    }
                }
            } else if ((hostFilter.getType() == 3) || hostFilter.getType() == 6) {
                sb.append("all=true");
                try {
                    // Types 3 and 6 search by host name. Any failure, such as a missing host,
                    // is logged and drops the name term.
                    String name = HostPeer.retrieveByPK(hostFilter.getHostID(), getConnection()).getName();
                    sb.append("&searchActive_1=true&searchColumn_1=name&searchType_1=EQUAL&searchQuery_1=" +
                            URLEncoder.encode(name, "UTF-8"));
                } catch (Exception e) {
                    log.warn("Unable to create host name search", e);
                }
            }            
            // A non-empty caller query follows the filter terms after '&'. For example, type 1
            // with group 12 gives "all=false&hostGroupID=12&searchOpen=true...".
            if (!query.isEmpty()) {
                sb.append('&');
                sb.append(query);
            }
        }
        String extendedQuery = sb.toString();
        ScreenPath screenPath = new ScreenPath(screenNamespace, screenName, extendedQuery);
        // The combined query becomes a ScreenPath, and MenuFactory's navigation script is returned
        // with a "javascript:" prefix so it can be used directly as a link target.
        return "javascript:" + MenuFactory.getNavigateTo(screenPath, context);
    }
}
