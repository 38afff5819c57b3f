/*
 * Writes a compact table of alerts for a dashboard widget from a list of AlertItem objects.
 * doStartTag reads the resource manager and user context from the request attributes "coreRM" and
 * "context", and sizes the title column from the widget's inner width. It then writes either a
 * header row plus one row per alert, or a single no-alerts row. Each alert row has an icon, a
 * clipped title that calls doViewAlert in the page, and the time elapsed since the alert. The tag
 * body is skipped.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.alerts.AlertItem;
import com.dranotix.manager.webclient.screens.DashboardBean;
import com.dranotix.ui1.Images;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.Context;

import java.util.List;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Prints out an alert list viewer 
 */
public class MiniAlertViewerTag extends TagSupport
{
    /**
     * list of items to display - list contains AlertItem objects
     */
    private List list = null;
    
    public MiniAlertViewerTag()
    {
        super();
    }
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Sets up the list to render  
     */
    public void setList(List list)
    {
        this.list = list;
    }

    /**
     * Prints the contents of the tag
     */
    @Override
    public int doStartTag()
        throws JspException
    {
        try
        {
            JspWriter out = this.pageContext.getOut();
            ResourceManager rm = (ResourceManager)this.pageContext.getRequest().getAttribute("coreRM");
            Context context = (Context)this.pageContext.getRequest().getAttribute("context");
            // The locale drives every label and the width calculation. A missing "coreRM"
            // attribute fails here and surfaces as a JspTagException.
            Locale locale = rm.getLocale();
            boolean hasItems = false;
            if ((this.list != null) && (this.list.size() > 0))
            {
                hasItems = true;
            }
            
            // The title column gets the widget's inner width minus the icon, time and padding
            // columns. If getInnerContentWidth returned 300, groupWidth would be 300 - 18 - 55 -
            // 20 = 207 pixels.
            int iconWidth = 18;
            int padding = 20;
            int countWidth = 55;
            int groupWidth = DashboardBean.Widgets.getInnerContentWidth(locale, 1) - iconWidth - countWidth - padding;
            
            out.print("<table><tbody>");
            if (hasItems)
            {
                // The header row spans the icon and title columns with the latest-alerts label and
                // puts the elapsed-time label over the third column.
                out.print("<tr>");
                out.print("<td colspan=\"2\" style=\"cursor: default;\">");
                out.print(EncodingUtilities.encodeHTML(PlatformResources.WIDGET_ALERT_STATUS_LATEST_ALERTS.getString(locale)));
                out.print("</td>");
                out.print("<td style=\"cursor: default;\">&nbsp;"); //&nbsp is a simple way to have space between the field contents and this one
                out.print(EncodingUtilities.encodeHTML(PlatformResources.WIDGET_ALERT_STATUS_AGO.getString(locale)));
                out.print("</td>");
                out.print("</tr>");
                
                for (int i = 0; i < this.list.size(); i++)
                {
                    Object o = this.list.get(i);
                    // Elements that are not AlertItem produce no row.
                    if (o instanceof AlertItem)
                    {
                        AlertItem item = (AlertItem)o;
                        out.print("<tr>");
                        out.print("<td width=\"" + iconWidth + "\">");
                        out.print("<img src=\"" + item.getIcon() + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" />");
                        out.print("</td>");
                        String title = item.getAlertType();
                        String target = item.getAlertTarget();
                        
                        // A non-empty target is appended to the alert type, so type "X" with
                        // target "Y" shows as "X - Y".
                        if ( (target != null) && (target.length()>0) )
                        {
                            title = title + " - " + target;
                        }
                        // An empty host or administrator ID becomes '' so the generated
                        // doViewAlert call keeps three arguments. Alert 5 with host 12 and no
                        // administrator yields doViewAlert(5,12,'').
                        String hostID = item.getHostID();
                        if (hostID.length() == 0)
                        {
                            hostID = "''";
                        }
                        String administratorID = item.getAdministratorID();
                        if (administratorID.length() == 0)
                        {
                            administratorID = "''";
                        }
                        
                        // The full title goes into the cell's tooltip, while the visible text is
                        // clipped with an ellipsis at groupWidth pixels.
                        out.print("<td width=\"" + groupWidth + "\" noWrap=\"true\" title=\"" + EncodingUtilities.encodeHTML(title) + "\">");
                        out.print("<div style=\"white-space:nowrap;width:" + groupWidth + "px;overflow:hidden;text-overflow:ellipsis;\">");
                        out.print("<a href=\"javascript:void(0)\" onclick=\"doViewAlert(" + item.getAlertID() + "," + hostID + "," + administratorID + ");");
                        out.print("\">");
                        out.print(EncodingUtilities.encodeHTML(title));
                        out.print("</a>");
                        out.print("</div>");
                        out.print("</td>");
                        
                        //the date text is the time elapsed since the alert
                        out.print("<td width=\"" + countWidth + "\" title=\"" + EncodingUtilities.encodeHTML(DateUtilities.getElapsedDatetime(context, item.getAlertDate())) + "\" style=\"cursor: pointer;\">");
                        
                        //we include width 55 here!
                        out.print("<div style=\"white-space:nowrap;width:55px;overflow:hidden;text-overflow:ellipsis;\">"); 
                        out.print("&nbsp;"); //&nbsp is a simple way to have space between the field contents and this one
                        // The cell shows the short elapsed form, while its tooltip holds the full
                        // one.
                        out.print(EncodingUtilities.encodeHTML(DateUtilities.getShortElapsedDatetime(context, item.getAlertDate())));
                        out.print("</div>");
                        out.print("</td>");
                        out.print("</tr>");
                    }
                }
            }
            else
            {
                // With no items, one row shows the localized no-alerts message, and the table is
                // still opened and closed.
                out.print("<tr><td colspan=\"2\" width=\"400\">");
                out.print(EncodingUtilities.encodeHTML(PlatformResources.NO_ALERTS.getString(locale)));
                out.print("</td></tr>");
            }
            out.print("</tbody></table>");
        }
        catch (Exception ex)
        {
            throw new JspTagException(ex.getMessage(), ex);
        }
        
        // With SKIP_BODY the body is ignored, so everything comes from the list attribute.
        return TagSupport.SKIP_BODY;
    }

    /**
     * Wraps up the tag
     */
    @Override
    public int doEndTag()
    {
        return TagSupport.EVAL_PAGE;
    }
}
