/*
 * Renders a dashboard counter table from a list set on the tag, one row per Counter entry; entries
 * of other types produce no row. An optional header row comes from titleList. Each row has a name
 * cell, which is a navigation link, a script call, or plain text depending on screenPath and
 * viewDataLinkMethod. It also has the main value, an extra-value cell placed before (useExtraValue
 * 1) or after (2) it, and a trend arrow when a previous value is known. Attributes arrive through
 * the setters before doStartTag. An empty or null list yields a single row showing textForNoItems.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.util.Counter;
import com.dranotix.manager.core.util.CounterHost;
import com.dranotix.manager.core.util.MenuFactory;
import com.dranotix.manager.webclient.screens.DashboardBean;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.ScreenPath;
import com.pelsavio.ds.platform.objects.mt.Context;

import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class CounterViewerTag extends TagSupport {
	private static final long serialVersionUID = 1L;
	private String textForNoItems = "";
	private List list = null;
	private ScreenPath screenPath = null;
	/**
	 * A percent change at or below this value shows the "no change" trend icon.
	 */
	private int trendTolerance = 10;
	private List titleList = null;
	private int useExtraValue = -1;
	private String valuesAlign = "right";
	private int availableWidth = 0;
	private boolean showPercentage = true;
	private int valueWidth = 50;
	/**
	 * A script template in which [DATALINK] is replaced by the screen path and [HOSTID] by the
	 * host ID. An empty value means plain navigation links are used instead.
	 */
	private String viewDataLinkMethod = "";

	public CounterViewerTag() {
	}
	
	public void setTextForNoItems(String textForNoItems) {
		this.textForNoItems = textForNoItems;
	}
	public void setList(List list) {
		this.list = list;
	}
	public void setScreenPath(ScreenPath screenPath) {
		this.screenPath = screenPath;
	}
	public void setTrendTolerance(int trendTolerance) {
		this.trendTolerance = trendTolerance;
	}
	public void setTitleList(List list) {
		this.titleList = list;
	}
	public void setUseExtraValue(int useExtraValue) {
		this.useExtraValue = useExtraValue;
	}
	public void setShowPercentage(boolean showPercentage) {
		this.showPercentage = showPercentage;
	}
	public void setValuesAlign(String valuesAlign) {
		this.valuesAlign = valuesAlign;
	}
	public void setAvailableWidth(int availableWidth) {
		this.availableWidth = availableWidth;
	}
	public void setValueWidth(int valueWidth) {
		this.valueWidth = valueWidth;
	}
	public void setViewDataLinkMethod(String viewDataLinkMethod) {
		this.viewDataLinkMethod = viewDataLinkMethod;
	}
	public int doStartTag() throws JspException {
		try
		{
			JspWriter out = pageContext.getOut();
			ResourceManager rm = (ResourceManager)pageContext.getRequest().getAttribute("coreRM");
			Context context = (Context)pageContext.getRequest().getAttribute("context");
			Locale locale = rm.getLocale();
			// Percent tooltips show at most one decimal, e.g. 0.1234 becomes 12.3%.
			NumberFormat pnf = NumberFormat.getPercentInstance(rm.getLocale());
            pnf.setMaximumFractionDigits(1);
            availableWidth = DashboardBean.Widgets.getInnerContentWidth(locale, 1);
			boolean hasItems = list != null && list.size() > 0;		
			out.print("<table class=\"counter-table\">");
			// The header is printed only when there are rows. The first title is left-aligned; the
			// rest use valuesAlign.
			if(hasItems && titleList != null && titleList.size() > 0) {
				out.print("<thead><tr>");
				for(int i = 0; i < titleList.size(); i++) {
					Object o = titleList.get(i);
					if(o instanceof String && i == 0) {
						out.print("<th style=\"font-weight:bold;font-size:11px;text-align:left;\" noWrap=\"true\">" + EncodingUtilities.encodeHTML((String)o) + "</td>");
					}
					else {
						out.print("<th style=\"font-weight:bold;font-size:11px;text-align:" + valuesAlign + ";\" noWrap=\"true\">" + EncodingUtilities.encodeHTML((String)o) + "</td>");						
					}
				}
				// An empty header cell sits above the trend-icon column.
				out.print("<th></th>");
				out.print("</tr></thead>");
			}
			out.print("<tbody>");
			if(hasItems) {
				// If any counter asks for extra width, every row shifts 40px from the name column
				// to the value column, so all rows stay aligned.
				boolean extraWidth = false;
				for(Object o : list) {
					if(o instanceof Counter && ((Counter)o).extraWidth()) {
						extraWidth = true;
						break;
					}
				}
				// Without titles, two value columns are assumed. Otherwise every title after the
				// first counts as a value column.
				int totalValueColumns = titleList == null || titleList.isEmpty() ? 2 : titleList.size() - 1;
				for(int i = 0; i < list.size(); i++) {
					Object o = list.get(i);
					if(o instanceof Counter) {
						Counter counter = (Counter)o;
						// Example: availableWidth 300, valueWidth 50 and no titles give c1 = 300 -
						// 50*2 = 200 and c2 = 50. With extra width these become 160 and 90.
						int c1Width = availableWidth - (valueWidth * totalValueColumns);
						int c2Width = valueWidth;
						if(extraWidth) {
							c1Width = c1Width - 40;
							c2Width = c2Width + 40;
						}
						out.print("<tr>");						
						out.print("<td width=\"" + c1Width + "\" noWrap=\"true\" title=\"" + EncodingUtilities.encodeHTML(counter.getText()) + "\">");						
						out.print("<div style=\"white-space:nowrap;width:" + c1Width + "px;overflow:hidden;text-overflow:ellipsis;\">");
						if(screenPath != null) {
							// The link text is URL-encoded, and any $ is escaped because
							// replaceAll would otherwise read it as a group reference in the
							// replacement.
							String newQuery = screenPath.getQueryString().replaceAll("\\[LINKTEXT\\]", URLEncoder.encode(counter.getLinkText(), "UTF-8").replaceAll("\\$", "\\\\\\$"));	
							if(o instanceof CounterHost) {
								CounterHost counterHost = (CounterHost)o;
								newQuery = newQuery.replaceAll("\\[HOSTID\\]", URLEncoder.encode(String.valueOf(counterHost.getHostID()), "UTF-8").replaceAll("\\$", "\\\\\\$"));	
							}
							if(this.viewDataLinkMethod.isEmpty()) {
								String link = "javascript:" + MenuFactory.getNavigateTo(new ScreenPath(screenPath.getNamespace(), screenPath.getScreen(), newQuery), context); 
								out.print("<a href=\"" + link + "\">" + EncodingUtilities.encodeHTML(counter.getText()) + "</a>");
							} else {
								String viewMethod = this.viewDataLinkMethod.replaceAll("\\[DATALINK\\]", screenPath.getEffectivePath());
								if(o instanceof CounterHost) {
									CounterHost counterHost = (CounterHost)o;
									viewMethod = viewMethod.replaceAll("\\[HOSTID\\]", URLEncoder.encode(String.valueOf(counterHost.getHostID()), "UTF-8").replaceAll("\\$", "\\\\\\$"));
								}
								out.print("<a href=\"javascript:void(0)\" onclick=\"" + viewMethod + "\">" + EncodingUtilities.encodeHTML(counter.getText()) + "</a>");
							}
						}
						else {
							out.print(EncodingUtilities.encodeHTML(counter.getText()));							
						}
						out.print("</div>");
						out.print("</td>");
						if(useExtraValue == 1) {
							out.print("<td style=\"text-align:right;cursor:default;width:100%;padding:0px;\"><table style=\"padding:0px;width:100%;\"><tr>");	
							if(showPercentage && counter.getPercentOfValue() >= 0) {
								out.print("<td style=\"text-align:" + valuesAlign + ";cursor:default;width:100%;\" title=\"" + EncodingUtilities.encodeHTML(counter.getPercentOfValueString()) + "\">");
								out.print(counter.getExtraValueString());
								out.print("</td><td style=\"text-align:left;cursor:default;width:20px;\"> (" + counter.getPercentOfValueString() + ")");	
							}
							else {
								out.print("<td style=\"text-align:" + valuesAlign + ";cursor:default;\">");
								out.print(counter.getExtraValueString());
							}
							out.print("</td>");									
							out.print("</tr></table></td>");									
						}
						// A percent-of-total tooltip is added only when that percentage is
						// positive.
						if(counter.getPercentOfTotal() > 0) {
							out.print("<td width=\"" + c2Width + "\" style=\"text-align:" + valuesAlign + ";cursor:default;\" title=\"" + EncodingUtilities.encodeHTML(counter.getPercentOfTotalString() + " " + PlatformResources.PERCENT_OF_TOTAL.getString(locale)) + "\">");
						}
						else {
							out.print("<td width=\"" + c2Width + "\" style=\"text-align:" + valuesAlign + ";cursor:default;\">");
						}
						out.print(counter.getValueString());
						out.print("</td>");
						// A previous value of -1 means there is no earlier reading, so no trend
						// cell is written.
						if(counter.getPreviousValue() != -1)	{
							String tooltip = "";
							float per = 0;
							boolean up = false;
							// Example: previous 100 and current 105 give per 0.05, so absPer is 5,
							// which is within the default tolerance of 10 and shows no change. A
							// current value of 130 gives 30 and an up arrow. A previous value of 0
							// can't be divided by, so the icon is forced up with an N/A tooltip.
							if(counter.getPreviousValue() != 0) {
								per = ((float)counter.getValue() - counter.getPreviousValue()) / counter.getPreviousValue();
								tooltip = pnf.format(per) + " " + PlatformResources.DIFFERENCE.getString(locale) + " (" + counter.getPreviousValue() + ")";
							}
							else {
								up = true;
								tooltip = "N/A " + PlatformResources.DIFFERENCE.getString(locale) + " (0)";								
							}		
							float absPer = Math.abs(per) * 100;
							out.print("<td width=\"20\" style=\"text-align:center;\" title=\"" + EncodingUtilities.encodeHTML(tooltip) + "\">");
							if(absPer <= trendTolerance && !up) {
								out.print("<img class=\"img_middle img-small\" src=\"i_control/trend_nochange.svg\">");
							}
							else if(per > 0 || up) {
								out.print("<img class=\"img_middle img-small\" src=\"i_control/trend_up.svg\">");							
							}
							else {
								out.print("<img class=\"img_middle img-small\" src=\"i_control/trend_down.svg\">");													
							}
							out.print("</td>");
						}
						// Mode 2 puts the extra value after the trend cell. The percent-of-value
						// goes in a separate trailing cell only when shown and non-negative.
						if(useExtraValue == 2) {
							if(showPercentage && counter.getPercentOfValue() >= 0) {
								out.print("<td style=\"text-align:" + valuesAlign + ";cursor:default;width:" + valueWidth + "px;\" title=\"" + EncodingUtilities.encodeHTML(counter.getPercentOfValueString()) + "\">");
								out.print(counter.getExtraValueString());
								out.print("</td><td style=\"text-align:left;cursor:default;\"> (" + counter.getPercentOfValueString() + ")");	
							}
							else {
								out.print("<td style=\"text-align:" + valuesAlign + ";cursor:default;\">");
								out.print(counter.getExtraValueString());
							}
							out.print("</td>");							
						}
						out.print("</tr>");
					}
				}
			}
			else {
				// With no items, the message spans the three default columns.
				out.print("<tr><td colspan=\"3\" width=\"400\">");
				out.print(EncodingUtilities.encodeHTML(textForNoItems));
				out.print("</td></tr>");
			}
			out.print("</tbody></table>");
		}
		catch(Exception ex) {
			throw new javax.servlet.jsp.JspTagException(ex.getMessage(), ex);
		}
		// Cleared after each render, so a reused tag instance falls back to empty text unless the
		// attribute is set again.
		textForNoItems = "";
        return SKIP_BODY;
	}

	public int doEndTag() {
        return EVAL_PAGE;
	}
}
