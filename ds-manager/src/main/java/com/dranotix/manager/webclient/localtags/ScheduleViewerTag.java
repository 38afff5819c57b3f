/*
 * Renders a week schedule as an HTML table with seven day rows, starting with Sunday, and 24 hour
 * cells per row, under a header of two-hour column labels. A cell is shaded when the character at
 * its hour-of-week index in hourOfWeek is '1'. When includeEvents is set, header, day and hour
 * cells get mousedown, mouseup and mouseover handlers with the c_, r_ and s_ prefixes. Each
 * handler receives the event and the column, row or cell index.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.commoncore.resources.ResourceManager;
import com.pelsavio.ds.platform.objects.PlatformResources;

import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class ScheduleViewerTag extends TagSupport {
    
    private String id = null;

    /**
     * Holds one character per hour of the week, indexed day*24+hour from Sunday 00:00. Only '1'
     * marks an hour as selected, and the string is read only through containsHourOfWeek.
     */
    private String hourOfWeek = "";
    private boolean includeEvents = false;

    private static final long serialVersionUID = 1L;
    
    public void setHourOfWeek(String hourOfWeek) {
        this.hourOfWeek = hourOfWeek;
    }
    
    public void setId(String id) {
        this.id = id;
    }

    public void setIncludeEvents(boolean includeEvents) {
        this.includeEvents = includeEvents;
    }

    public int doStartTag() throws JspException    {
        try {
            JspWriter out = pageContext.getOut();

            ResourceManager rm = (ResourceManager) pageContext.getRequest().getAttribute("coreRM");
            Locale locale = rm.getLocale();
            
            out.print("<table class='schedule-viewer'");
            if (id!=null) {
                out.print("id=\"" + id + "\" ");
            }
            out.println("style=\"border-collapse:collapse;\" onselectstart=\"return false;\">");
            out.println("	<thead>");
            out.println("		<tr>");
            out.println("			<td width=\"4%\" onselectstart=\"return false;\">&nbsp;</td>");
            
            // Writes twelve header cells, each spanning two hour columns. Because i steps by 2,
            // the labels read 0:00, 2:00 through 22:00, and the ids c_0 to c_22 carry each cell's
            // starting hour.
            for (int i = 0; i < 24; i+=2) {
                out.print("			<td id=\"c_" + String.valueOf(i) + "\" class=\"schedule_hourOfDay" + (i == 0 ? "1" : "2") + "\"  width=\"8%\" colspan=\"2\" align=\"left\" onselectstart=\"return false;\" ");
                if (includeEvents) {
                    out.print("onmousedown=\"c_md(event," + String.valueOf(i) + ")\" onmouseup=\"c_mu(event," + String.valueOf(i) + ")\" onmouseover=\"c_mo(event," + String.valueOf(i) + ")\" ");
                }
                out.println(">" + String.valueOf(i) + ":00</td>");
            }
            out.println("		</tr>");
            out.println("	</thead>");

            out.println("	<tbody>");
            int i;
            // x is the day index, from 0 for Sunday to 6 for Saturday, which matches the order of
            // the switch below.
            for (int x = 0; x < 7; x++) {
                out.println("		<tr>");
                out.println("			<td id=\"r_" + String.valueOf(x) + "\" width=\"4%\" class=\"schedule_dayOfWeek\" onselectstart=\"return false;\" ");
                if (includeEvents) {
                    out.print("onmousedown=\"r_md(event," + String.valueOf(x) + ")\" onmouseup=\"r_mu(event," + String.valueOf(x) + ")\" onmouseover=\"r_mo(event," + String.valueOf(x) + ")\" ");
                }
                out.print(">");
                switch (x) {
                    case 0: out.print(PlatformResources.DAY_SUNDAY.getString(locale)); break;
                    case 1: out.print(PlatformResources.DAY_MONDAY.getString(locale)); break;
                    case 2: out.print(PlatformResources.DAY_TUESDAY.getString(locale)); break;
                    case 3: out.print(PlatformResources.DAY_WEDNESDAY.getString(locale)); break;
                    case 4: out.print(PlatformResources.DAY_THURSDAY.getString(locale)); break;
                    case 5: out.print(PlatformResources.DAY_FRIDAY.getString(locale)); break;
                    case 6: out.print(PlatformResources.DAY_SATURDAY.getString(locale)); break;
                }
                out.print("</td>");
                for (i = 0; i < 24; i++) {
                    // Hour-of-week index. For example, Tuesday (x=2) at 13:00 gives 2*24+13 = 61,
                    // so the cell id is s_61 and its shade comes from hourOfWeek.charAt(61).
                    String index = String.valueOf(x * 24 + i);
                    // Even and odd hours alternate between the schedule_cell1_noop and
                    // schedule_cell2_noop classes.
                    out.print("			<td id=\"s_" + String.valueOf(x * 24 + i) + "\" class=\"schedule_cell" + (i % 2 == 0 ? "1" : "2") + "_noop\" ");
                    if (includeEvents) {
                        out.print("onmousedown=\"s_md(event," + index + ")\" onmouseup=\"s_mu(event," + index + ")\" onmouseover=\"s_mo(event," + index + ")\" ");
                    }
                    out.println("style=\"" + (containsHourOfWeek(x * 24 + i) ? "background-color:#4971ab" : "background-color:#FFFFFF") + "\" width=\"4%\" onselectstart=\"return false;\">&nbsp;</td>");
                }
                out.println("		</tr>");
            }
            out.println("	</tbody>");
            out.println("</table>");
        }
        catch (Exception ex) {
            throw new JspTagException(ex.getMessage(), ex);
        }    
        return SKIP_BODY;
    }

    public int doEndTag() {
        return EVAL_PAGE;
    }

    /**
     * Any exception is swallowed and the hour counts as unselected. This covers an index past the
     * end of a shorter string and a null hourOfWeek, so the default empty string renders a blank
     * grid.
     */
    private boolean containsHourOfWeek(int index) {
        try {
            if (hourOfWeek.charAt(index) == '1') {
                return true;
            }
        } catch (Throwable t) {
            // do nothing
        }
        return false;
    }   
}
