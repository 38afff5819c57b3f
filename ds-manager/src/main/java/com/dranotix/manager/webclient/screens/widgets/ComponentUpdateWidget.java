/*
 * Builds an HTML table of each component's name and update rate, which getUpdateRateList returns.
 * A component gets a linked rate if getQueryStr maps it to a host summary column and its rate is
 * not 100. The link opens the Hosts screen, filtered to hosts whose version is neither the current
 * one nor the localized N/A text. Other components show the rate with no link.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.manager.core.au.ComponentInfo;
import com.dranotix.manager.core.au.ComponentSignature;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 *
 *	Widget for display list of host Count By Update Rate 
 */
public class ComponentUpdateWidget extends BaseWidget {
	/**
	 * Null until onLoad runs.
	 */
	String updateListHTML;

	/**
	 * Both search slots use the same column (%1$s) with NOT EQUAL: slot 0 against the current
	 * version (%2$s), slot 1 against N/A. A component that matches none of the six signatures
	 * gives "", which onLoad treats as no link.
	 */
	private String getQueryStr(ComponentInfo info) {
		// The encoded text's '%' escapes are doubled, since the whole string is a format.
		String queryStrFmt = "searchOpen=true&searchActive_0=true&searchColumn_0=%1$s&searchType_0=NOT EQUAL&searchQuery_0=%2$s&"
			+ "searchOpen=true&searchActive_1=true&searchColumn_1=%1$s&searchType_1=NOT EQUAL&searchQuery_1="+
			encodeQueryValue(PlatformResources.NA.getString(getLocale())).replace("%", "%%");
		if (info.equals(ComponentSignature.AuComponent.AgentPtn)) {
			return String.format(queryStrFmt, "summaryMergedPatterniCRCNonCRCVersion", info.getCurrentVer());
		} else if (info.equals(ComponentSignature.AuComponent.VirusPtn)) {
			return String.format(queryStrFmt, "summaryMergedPatternVirusVersion", info.getCurrentVer());
		} else if (info.equals(ComponentSignature.AuComponent.IntTrapPtn)) {
			return String.format(queryStrFmt, "summaryMergedPatternIntelliTrapVersion", info.getCurrentVer());
		} else if (info.equals(ComponentSignature.AuComponent.IntTrapExp)) {
			return String.format(queryStrFmt, "summaryMergedPatternIntelliTrapExVersion", info.getCurrentVer());
		} else if (info.equals(ComponentSignature.AuComponent.SpywarePtn)) {
			return String.format(queryStrFmt, "summaryMergedPatternSpywareVersion", info.getCurrentVer());
		} else if (info.equals(ComponentSignature.AuComponent.ScanEng)) {
			return String.format(queryStrFmt, "summaryMergedEngineVSAPIVersion", info.getCurrentVer());
		}
		return "";
	}

	/**
	 * Java guarantees UTF-8 support, so the wrapped exception should not occur in practice.
	 */
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	protected void onLoad() throws Exception {
		StringBuilder output = new StringBuilder();
		output.append("<table>");
		List<ComponentInfo> infoList = ComponentInfo.getList(getConnection());
		// The rates must be filled in before the loop reads getUpdateRateValue.
		ComponentInfo.populateUpdateRate(infoList, getConnection());
		output.append("<tr style='font-weight: bold;'>");
		output.append("<td width='250'>"+rm.getString("all.images.components")+"</td>");
		output.append("<td width='250'>"+rm.getString("all.images.updateRate")+"</td>");
		output.append("</tr>");
		for (ComponentInfo info:infoList) {
			output.append("<tr>");
			output.append("<td>");
			// Names are HTML-encoded. The rate cells come from ComponentInfo at width 250, through
			// the two-argument queryForHostFilter.
			output.append(EncodingUtilities.encodeHTML(info.getName()));
			output.append("</td>");
			output.append("<td>");
			String queryStr = getQueryStr(info);
			if(info.getUpdateRateValue() != 100 && queryStr.length() != 0) {
				output.append(info.getUpdateRateWithAnchor(queryForHostFilter("Hosts", queryStr), 250));
			} else {
				output.append(info.getUpdateRateWithoutAnchor(250));
			}
			output.append("</td>");
			output.append("</tr>");
		}
		output.append("</table>");
		updateListHTML = output.toString();
	}

	public String getUpdateRateList() {
		return updateListHTML;
	}
}
