/*
 * Counts activated agent or appliance hosts under the current host filter by component version
 * status and draws the three counts as a pie chart. Each slice links to the Hosts screen, searched
 * by its status. onLoad runs one count query per status, then builds the links, then adds the pie
 * sections that read them, and finally renders the image. The links come from an override of
 * queryForHostFilter that turns the host filter into query parameters before wrapping the screen
 * path in a javascript: navigation call.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.commoncore.images.PieGraph;
import com.dranotix.commoncore.images.PieSection;
import com.dranotix.commoncore.util.CommaSeparatedStringBuilder;
import com.dranotix.manager.core.Colors;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.MenuFactory;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.ScreenPath;

import java.net.URLEncoder;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ComponentStatusWidget extends BaseSingleImageWidget {
	public static final Log log = LogFactory.getLog( ComponentStatusWidget.class );
	/**
	 * Links for the outdated, updated and unknown slices; they stay null until onLoad builds them.
	 */
	private String qRed;
	private String qGreen;
	private String qGrey;
	private int unknownCount = 0;
	private int updatedCount = 0;
	private int outdatedCount = 0;

	private static final String baseTargetScreen = "Hosts";
	/**
	 * Fills search slot 0, with the URL-encoded localized status label appended as the value. The
	 * override's extra searches use slot 1, so the two don't clash.
	 */
	private static final String baseLinkString = "searchOpen=true&searchActive_0=true&searchColumn_0=summaryPatternStatus&searchType_0=EQUAL&searchQuery_0=";

	protected void onLoad() throws Exception {
		// component version status: 2 = updated, 1 = outdated, 0 = unknown
		for( int componentVersionStatus : new int[] { 2, 1, 0 } ) {
			// A new Criteria on each pass keeps one status condition from being ANDed into the
			// next count.
			Criteria baseCriteria = new Criteria();
			HostFilter hostFilter = getHostFilter();

			hostFilter.appendToCriteria( baseCriteria, "hosts", "HostID", getConnection() );
			Where agentOrApplianceActivated = new Where( Host.generateAgentActivatedWhere() ,
					Where.OR, Host.generateActivatedApplianceWhere() );
			baseCriteria.where( Where.AND, agentOrApplianceActivated );
			int count = HostPeer.doCountWithHidden(baseCriteria
					.where(Where.AND, new Where("ComponentVersionStatus", componentVersionStatus)),
					getConnection());
			
			switch( componentVersionStatus ) {
				case 0:
					unknownCount = count;
					break;
				case 1:
					outdatedCount = count;
					break;
				case 2:
					updatedCount = count;
					break;
			}
		}
		
		// The searched value is the same localized label that the pie legend shows, encoded as
		// UTF-8.
		qRed = queryForHostFilter( CoreNamespace.CNS, baseTargetScreen, baseLinkString + URLEncoder.encode( rm.getString("all.widget.patternStatus.outdated"), "UTF-8" ) );
		qGreen = queryForHostFilter( CoreNamespace.CNS, baseTargetScreen, baseLinkString + URLEncoder.encode( rm.getString("all.widget.patternStatus.updated"), "UTF-8" ) );
		qGrey = queryForHostFilter( CoreNamespace.CNS, baseTargetScreen, baseLinkString + URLEncoder.encode( rm.getString("all.widget.patternStatus.unknown"), "UTF-8" ) );

		// The sections must come after the links, because getCriticalLink and its siblings return
		// the fields set just above. The outdated slice pairs the warning colour with the link
		// named critical.
		PieGraph pieGraph = new PieGraph( rm.getLocale() );
		pieGraph.addSection(new PieSection("", outdatedCount, Colors.HOST_WARNING, rm.getString("all.widget.patternStatus.outdated") + ": " + outdatedCount, getCriticalLink() ));
		pieGraph.addSection(new PieSection("", updatedCount, Colors.HOST_ONLINE, rm.getString("all.widget.patternStatus.updated") + ": " + updatedCount, getOnlineLink() ));
		pieGraph.addSection(new PieSection("", unknownCount, Colors.HOST_UNMANAGED, rm.getString("all.widget.patternStatus.unknown") + ": " + unknownCount, getUnmanagedLink() ));
		pieGraph.setWidth(WIDGET_PIE_GRAPH_DIAMETER);
		pieGraph.setHeight(WIDGET_PIE_GRAPH_DIAMETER);
		pieGraph.setBackgroundColor(BACKGROUND_COLOR);
		renderImage(pieGraph, "patternStatus");
	}

	public String getCriticalLink() {
		return qRed;
	}

	public String getOnlineLink() {
		return qGreen;
	}

	public String getUnmanagedLink() {
		return qGrey;
	}

	public int getUnknownCount() {
		return unknownCount;
	}

	public int getUpdatedCount() {
		return updatedCount;
	}

	public int getOutdatedCount() {
		return outdatedCount;
	}

	/**
	 * Builds the host filter part from the filter type. Types 0 and 4 give all=true. Type 1 gives
	 * all=false and type 5 gives all=true, each with hostGroupID when set. Type 8 gives only
	 * smartFolderID. Type 2 adds an EQUAL search on one security profile name, or the NONE text
	 * when no ID is set. Type 7 adds an IN search on the comma-joined names from getDescendants.
	 * Types 3 and 6 add a host name search, and other types add nothing.
	 */
	@Override
	protected String queryForHostFilter(Namespace screenNamespace,
			String screenName, String query) {
		StringBuilder sb = new StringBuilder();
		// With no filter, the query passes through unchanged. Type 1, group 7 and query q give
		// "all=false&hostGroupID=7&q".
		if( hostFilter == null ) {
			sb.append(query);
		} else {
			if( hostFilter.getType() == 0 || hostFilter.getType() == 4 ) {
				sb.append("all=true");
			} else if( hostFilter.getType() == 1 ) {
				sb.append("all=false");
				if( hostFilter.getHostGroupID() != null ) {
					sb.append("&hostGroupID=").append(hostFilter.getHostGroupID());
				}
			} else if( hostFilter.getType() == 5 ) {
				sb.append("all=true");
				if( hostFilter.getHostGroupID() != null ) {
					sb.append("&hostGroupID=").append(hostFilter.getHostGroupID());
				}
			} else if( hostFilter.getType() == 8 ) {
				if( hostFilter.getSmartFolderID() != null ) {
					sb.append("&smartFolderID=").append(hostFilter.getSmartFolderID());
				}
			} else if( hostFilter.getType() == 2 ) {
				sb.append("all=true");
				try {
					String name = PlatformResources.NONE.getString(context);
					if( hostFilter.getSecurityProfileID() != null ) {
						name = SecurityProfilePeer.retrieveByPK( hostFilter.getSecurityProfileID(), getConnection() ).getName();
					}
					// The search is appended only after the name is known, so a failed lookup
					// leaves just "all=true".
					sb.append("&searchActive_1=true&searchColumn_1=summarySecurityProfile&searchType_1=EQUAL&searchQuery_1=").append(URLEncoder.encode(name, "UTF-8"));
				} catch( Exception ex ) {
					ComponentStatusWidget.log.warn("Unable to create security profile search", ex);
				}
			} else if( hostFilter.getType() == 7 ) {
				sb.append("all=true");
				if( hostFilter.getSecurityProfileID() != null ) {
					try {
						Set<Integer> policyIDs = SecurityProfileChainUtils.getDescendants(hostFilter.getSecurityProfileID(), true, getConnection() );
						CommaSeparatedStringBuilder cssb = new CommaSeparatedStringBuilder();
						for( Integer id : policyIDs ) {
							// Null IDs are skipped. One failing lookup drops the whole IN search.
							if( id != null ) {
								cssb.append(SecurityProfilePeer.retrieveByPK(id, getConnection()).getName());
							}
						}
						sb.append("&searchActive_1=true&searchColumn_1=summarySecurityProfile&searchType_1=IN&searchQuery_1=").append(URLEncoder.encode(cssb.toString(), "UTF-8"));
					} catch( Exception ex ) {
						ComponentStatusWidget.log.warn("Unable to create security profile list", ex);
					}
				}
			} else if( hostFilter.getType() == 3 || hostFilter.getType() == 6 ) {
				sb.append("all=true");
				try {
					// A failed lookup logs a warning, and the link keeps only "all=true".
					String name = HostPeer.retrieveByPK(hostFilter.getHostID(), getConnection()).getName();
					sb.append("&searchActive_1=true&searchColumn_1=name&searchType_1=EQUAL&searchQuery_1=").append(URLEncoder.encode(name, "UTF-8"));
				} catch( Exception ex ) {
					// without the host name the link is left without a name search
					ComponentStatusWidget.log.warn("Unable to create host name search", ex);
				}
			}
			if( !query.isEmpty() ) {
				sb.append('&');
				sb.append(query);
			}
		}
		String extendedQuery = sb.toString();
		ScreenPath screenPath = new ScreenPath(screenNamespace, screenName, extendedQuery);
		// Returns a javascript: URL that runs the navigation script MenuFactory builds for this
		// path and user context.
		return "javascript:" + MenuFactory.getNavigateTo(screenPath, context);
	}
}
