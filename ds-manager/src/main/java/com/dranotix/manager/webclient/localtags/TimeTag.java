/*
 * Renders a time entry in up to two parts. includeControl adds a text input with a clock button,
 * and includePopup adds a hidden popup listing the 24 whole hours; both are keyed by id. The parts
 * interact through the client functions timeSelectionOnBlurEvent, timeSelectionOpenWithDelay and
 * timeSelectionSetValue, which find elements by id. A control and a popup rendered by separate
 * tags therefore need the same id. Hour labels are formatted by DateUtilities using the user's
 * context, and the 12-hour flag goes to the blur handler.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.ui1.Images;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.mt.Context;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class TimeTag extends TagSupport
{
	private static final long serialVersionUID = 1L;
	private String id = "time";
    private String value = "12:00";
    /**
     * Inserted as raw script expressions into handler argument lists; when left null, Java writes
     * the text null, so the client function receives null.
     */
    private String onchange = null;
    private String onopen = null;
    private boolean disabled = false;
    /**
     * Any CSS length; the popup scrolls when its 24 items overflow this height.
     */
    private String popheight = "175px";
    private boolean includeControl = true;
    private boolean includePopup = true;

    public String getId()
    {
        return id;
    }

    public void setId(String string)
    {
        id = string;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public void setOnchange(String onchange)
    {
        this.onchange = onchange;
    }

    public void setOnopen(String onopen)
    {
        this.onopen = onopen;
    }

    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }

    public void setPopheight(String popheight)
    {
        this.popheight = popheight;
    }

    public void setIncludeControl(boolean includeControl)
    {
        this.includeControl = includeControl;
    }

    public void setIncludePopup(boolean includePopup)
    {
        this.includePopup = includePopup;
    }

    public int doStartTag() throws JspException
    {
        boolean is12HourFormat;
        
        try
        {
            JspWriter out = pageContext.getOut();

            HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
            // The model must be a CommonBean; the context is taken from it rather than from a
            // request attribute.
            CommonBean model = (CommonBean)request.getAttribute("model");
            Context context = model.context;

            // Only a time format of exactly 12 counts as 12-hour; every other value passes false.
            is12HourFormat = (context.getTimeFormat() == 12);
            if (includeControl)
            {
                out.print("<div id=\"" + id + "_box\" class=\"time_box\" >");
                out.print("<input id=\"" + id + "\" name=\"" + id + "\" type=\"text\" class=\"time_entry\" value=\"" + EncodingUtilities.encodeHTML(value) + "\"");
                out.print(" onblur=\"timeSelectionOnBlurEvent('" + id + "', " + is12HourFormat + ", " + onchange + ");\" ");
                out.print(" onselectstart=\"try {window.event.cancelBubble=true;}catch(e){dsmErrorLog(e);}return true;\"");
                out.print(" oncontextmenu=\"__ui1_naturalContext = true;\"");
                if (disabled)
                    out.print(" disabled=\"disabled\"");
                out.print(" />");
                out.print("<img src=\"" + Images.TIME_BUTTON + "\" class=\"time_button\" height=\"16\" width=\"16\" ");
                out.print(" onclick=\"timeSelectionOpenWithDelay('" + id + "', " + onopen + ");\"");
                out.print(" />");
                out.print("</div>");
            }

            if (includePopup)
            {
                out.print("<div id=\"" + id + "_pop\" class=\"time_pop_box\" style=\"z-index:3;width:75px;height:" + popheight + ";overflow:auto;display:none;position:absolute;padding-left:0px;\" onselectstart=\"return false;\">");
                // A UTC calendar fixed at 1 January with zero minutes, seconds and milliseconds
                // means each pass changes only the hour, from 0 to 23.
                Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                calendar.set(Calendar.MONTH, Calendar.JANUARY);
                calendar.set(Calendar.DATE, 1);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                for (int i = 0; i < 24; i++)
                {
                    calendar.set(Calendar.HOUR_OF_DAY, i);
                    String t = DateUtilities.getTime(context, calendar.getTime());
                    // The formatted time goes inside single quotes in the handler, so it must not
                    // contain a single quote.
                    out.print("<div align=\"right\" class=\"time_item\" onselectstart=\"return false;\" onclick=\"timeSelectionSetValue('" + id + "', '" + t + "', " + onchange + ");\">");
                    out.print(t);
                    out.print("</div>");
                }
                out.print("</div>");
            }
    
            return SKIP_BODY;
        }
        catch(Exception ex)
        {
            throw new JspTagException(ex.getMessage(), ex);
        }
    }

    public int doEndTag()
    {
            return EVAL_PAGE;
    }

    /**
     * Only id is reset, to null rather than "time"; every other attribute keeps its last value.
     */
    public void release()
    {
        id = null;
    }
}
