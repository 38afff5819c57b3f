/*
 * Renders a one-cell HTML table summarising agent installer package status for the widget's host
 * filter. onLoad fetches the summary, and getPackageUpdateStatusString turns it into a check icon
 * with plain text when no hosts need deployment, or a warning icon with a link otherwise. The
 * markup is held until getUpdateRateList returns it. The link comes from the overridden
 * queryForHostFilter, which turns the host filter into Hosts screen query parameters, appends the
 * caller's software status search, and wraps the result as a javascript navigation URL.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.commoncore.util.CommaSeparatedStringBuilder;
import com.dranotix.manager.core.au.AgentInstallerPackageInfo;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.util.MenuFactory;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.ScreenPath;
import com.pelsavio.ds.platform.objects.mt.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SoftwarePackageWidget extends BaseWidget {

    //*****************************************************************************
    // Constants & Member Variables
    //*****************************************************************************
    public static final Log log = LogFactory.getLog(SoftwarePackageWidget.class);
    /**
     * Markup built by onLoad; null until onLoad has run.
     */
    String updateListHTML;
    /**
     * Screen name passed to queryForHostFilter for the out-of-date link.
     */
    private static final String TARGET_SCREEN = "Hosts";

    //*****************************************************************************
    // getPackageUpdateStatusString
    //*****************************************************************************
    public String getPackageUpdateStatusString(AgentInstallerPackageInfo info, Context currentContext) {
        // No hosts need deployment, so the status text sits in an anchor with no href.
        if (info.getNeedDeployed() == 0) {
            return "<img src=" + PlatformAssetPaths.ICON_CHECK.getEffectivePath() + " class=img_middle style=\'padding-right: 20px;\'> "
                    + "<a>" + info.getSoftwareHostOutOfDateString() + "</a>";
        } else {
            String outOfDate = "";
            try {
                // The status search uses index 0 while the host filter branches use index 1, so
                // both searches can sit in one query. The searched value is the localized outdated
                // label, URL-encoded.
                outOfDate = queryForHostFilter(CoreNamespace.CNS, TARGET_SCREEN, "searchOpen=true" + "&searchActive_0=true" + "&searchColumn_0=summarySoftwareStatus" + "&searchType_0=EQUAL"
                        + "&searchQuery_0=" + URLEncoder.encode(rm.getString("all.hosts.softwarestatus.outdated"), "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                // On failure outOfDate stays empty, so the warning anchor is written with an empty
                // href.
                log.error("Error", ex);
            }
            return "<img src=" + PlatformAssetPaths.ICON_WARNING.getEffectivePath() + " class=img_middle style=\'padding-right: 20px;\'> "
                    + "<a href=" + outOfDate + ">" + info.getSoftwareHostOutOfDateString() + "</a>";
        }
    }

    @Override
    protected void onLoad() throws Exception {
        // Uses the hostFilter field directly; the same field later shapes the link in
        // queryForHostFilter.
        AgentInstallerPackageInfo info = AgentInstallerPackageInfo.getSummaryStatusForHostFilter(getConnection(), hostFilter);
        StringBuilder output = new StringBuilder();
        output.append("<table style=\"height:160px\">");
        output.append("<tr>");
        output.append("<td style=\"text-align:center; vertical-align:middle\">");
        output.append(getPackageUpdateStatusString(info, this.context));
        output.append("</td>");
        output.append("</tr>");
        output.append("</table>");
        // Stored rather than returned, so the view fetches it through getUpdateRateList.
        updateListHTML = output.toString();
    }

    //*****************************************************************************
    // getUpdateRateList
    //*****************************************************************************
    public String getUpdateRateList() {
        return updateListHTML;
    }

    /**
     * Builds a navigation link to the given screen, restricted by the widget's host filter
     * and extended with the given query parameters.
     */
    @Override
    protected String queryForHostFilter(Namespace screenNamespace, String screenName, String query) {

        StringBuilder sb = new StringBuilder();

        // Without a host filter the caller's query is used alone, with no all flag and no leading
        // ampersand.
        if (hostFilter == null) {
            sb.append(query);
        } else {
            // Types 0 and 4 add only all=true.
            if (hostFilter.getType() == 0
                    || hostFilter.getType() == 4) {

                sb.append("all=true");

            } else if (hostFilter.getType() == 1) {

                // Type 1 sets all=false and adds the group ID when one is present; type 5 below
                // adds the same ID but with all=true.
                sb.append("all=false");

                if (hostFilter.getHostGroupID() != null) {
                    sb.append("&hostGroupID=" + String.valueOf(hostFilter.getHostGroupID()));
                }
            } else if (hostFilter.getType() == 5) {

                sb.append("all=true");

                if (hostFilter.getHostGroupID() != null) {
                    sb.append("&hostGroupID=" + String.valueOf(hostFilter.getHostGroupID()));
                }
            } else if (hostFilter.getType() == 8) {
                // Type 8 adds no all flag, only the smart folder ID when one is present.
                if (hostFilter.getSmartFolderID() != null) {
                    sb.append("&smartFolderID=" + String.valueOf(hostFilter.getSmartFolderID()));
                }
            } else if (hostFilter.getType() == 2) {

                sb.append("all=true");

                try {
                    String profileName;
                    // With no profile ID, the search matches the name taken from the NONE resource
                    // in the current context.
                    if (hostFilter.getSecurityProfileID() == null) {
                        profileName = PlatformResources.NONE.getString(context);
                    } else {
                        profileName = SecurityProfilePeer.retrieveByPK(hostFilter.getSecurityProfileID(), getConnection()).getName();
                    }

                    sb.append("&searchActive_1=true"
                            + "&searchColumn_1=summarySecurityProfile"
                            + "&searchType_1=EQUAL"
                            + "&searchQuery_1=" + URLEncoder.encode(profileName, "UTF-8"));
                } catch (Exception ex) {
                    // Any lookup or encoding failure is logged, and the link keeps only all=true,
                    // so it is not narrowed by profile.
                    log.warn("Unable to create security profile search", ex);
                }
            } else if (hostFilter.getType() == 7) {

                sb.append("all=true");

                if (hostFilter.getSecurityProfileID() != null) {
                    try {

                        // Find the descendants of the selected security profile
                        Set<Integer> children = SecurityProfileChainUtils.getDescendants(hostFilter.getSecurityProfileID(), true, getConnection());

                        CommaSeparatedStringBuilder cssb = new CommaSeparatedStringBuilder();

                        // Compose a comma separated list of security profile names of the children
                        for (Integer child : children) {
                            // Null IDs in the set are skipped, so no lookup is made for them.
                            if (child != null) {
                                cssb.append(SecurityProfilePeer.retrieveByPK(child, getConnection()).getName());
                            }
                        }

                        // Uses IN with the comma-separated name list, unlike the EQUAL match used
                        // for a single profile in type 2.
                        sb.append("&searchActive_1=true"
                                + "&searchColumn_1=summarySecurityProfile"
                                + "&searchType_1=IN"
                                + "&searchQuery_1=" + URLEncoder.encode(cssb.toString(), "UTF-8"));
                    } catch (Exception ex) {
                        // On failure nothing beyond all=true is added for this type.
                        log.warn("Unable to create security profile list", ex);
                    }
                }
            } else if (hostFilter.getType() == 3) {
                sb.append("all=true");
                try {
                    // Any failure here is logged, leaving only all=true, so the link then
                    // covers all hosts. Type 6 builds the same name search.
                    String hostName = HostPeer.retrieveByPK(hostFilter.getHostID(), getConnection()).getName();
                    sb.append("&searchActive_1=true"
                            + "&searchColumn_1=name"
                            + "&searchType_1=EQUAL"
                            + "&searchQuery_1=" + URLEncoder.encode(hostName, "UTF-8"));

                } catch (Exception ex) {
                    log.warn("Unable to create host search", ex);
                }
            } else if (hostFilter.getType() == 6) {
                sb.append("all=true");
                try {
                    String hostName = HostPeer.retrieveByPK(hostFilter.getHostID(), getConnection()).getName();
                    sb.append("&searchActive_1=true"
                            + "&searchColumn_1=name"
                            + "&searchType_1=EQUAL"
                            + "&searchQuery_1=" + URLEncoder.encode(hostName, "UTF-8"));

                } catch (Exception ex) {
                    log.warn("Unable to create host search", ex);
                }
            }

            // Add any custom search columns if they were specified
            if (!query.isEmpty()) {
                sb.append('&');
                sb.append(query);
            }
        }

        String extendedQuery = sb.toString();
        ScreenPath screenPath = new ScreenPath(screenNamespace, screenName, extendedQuery);
        // Prefixed with javascript: so the string can be used directly as an anchor href, as
        // getPackageUpdateStatusString does.
        return "javascript:" + MenuFactory.getNavigateTo(screenPath, context);
    }
}
