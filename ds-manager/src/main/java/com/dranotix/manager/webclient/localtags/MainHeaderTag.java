/*
 * Writes a page header bar around the tag's body. doStartTag opens a div and a one-row table,
 * writes an optional icon, the title and an optional action icon link, then opens a last cell. It
 * returns EVAL_BODY_INCLUDE so the body lands inside that cell. doEndTag closes that cell, row,
 * table and div, so the two run as a pair for the markup to balance.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.AssetPath;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class MainHeaderTag extends TagSupport
{
    private String title = null;
    private AssetPath icon = null;
    private AssetPath actionIcon = null;
    private String actionIconLink = null;
    
    private static final long serialVersionUID = 1L;

    public MainHeaderTag()
    {
        super();
    }

    /**
     * Hook that's called when the generation starts.
     * Writes the opening markup of the header.
     */
    @Override
    public int doStartTag()
        throws JspException
    {
        try
        {
            String stitle = null;
            JspWriter out = this.pageContext.getOut();
            
            // Without a title attribute, the title comes from the request attribute "model" when
            // it is a ScreenBean, and is empty otherwise. Either way it is passed through
            // encodeHTML when written.
            if (this.title == null)
            {
                Object o = this.pageContext.getRequest().getAttribute("model");
                if (o instanceof ScreenBean)
                {
                    ScreenBean model = (ScreenBean)o;
                    stitle = model.getTitle();
                }
                else
                {
                    stitle = "";
                }
            }
            else
            {
                stitle = this.title;
            }

            out.write("<div class=\"main_header\">");
            out.write("<table>");
            out.write("<tbody>");
            out.write("<tr>");
            // The icon cell is written only when an icon is set; it is 27px wide and holds a 22px
            // image.
            if (this.icon != null)
            {
                out.write("<td style='width:27px;'><img src='" + this.icon + "' width='22px' height='22px' /></td>");
            }
            out.write("<td style=\"white-space:nowrap;width:1%;padding-right:10px\">"); // leave some space after the header text.
            out.write("<span class=\"main_header_text\">");
            out.write(EncodingUtilities.encodeHTML(stitle));
            out.write("</span>");
            out.write("</td>");
            // The action icon is written only when both the icon and its link are set; either one
            // alone writes nothing.
            if ((this.actionIcon != null) && (this.actionIconLink != null))
            {
                out.write("<td><a href=\"" + this.actionIconLink + "\"><img src='" + this.actionIcon + "' width='22px' height='22px' /></a></td>");
            }
            // This cell is left open so the body goes inside it; doEndTag writes its closing td.
            out.write("<td class=\"doNotShrink\">");
        }
        catch (Exception ex)
        {
            throw new JspTagException(ex.getMessage(), ex);
        }
        
        return TagSupport.EVAL_BODY_INCLUDE;
    }

    /**
     * Overridden to append closure tags to the output.
     */
    @Override
    public int doEndTag()
        throws JspException
    {
        try
        {
            JspWriter out = this.pageContext.getOut();
            
            // Closes, in reverse order, the elements that doStartTag left open.
            out.write("</td>");
            out.write("</tr>");
            out.write("</tbody>");
            out.write("</table>");
            out.write("</div>");
        }
        catch (Exception ex)
        {
            throw new JspTagException(ex.getMessage(), ex);
        }
        
        return TagSupport.EVAL_PAGE;
    }
    
    public void setTitle(String title)
    {
        this.title = title;
    }
    
    public void setIcon(AssetPath icon)
    {
        this.icon = icon;
    }
    
    public void setActionIcon(AssetPath actionIcon)
    {
        this.actionIcon = actionIcon;
    }
    
    public void setActionIconLink(String actionIconLink)
    {
        this.actionIconLink = actionIconLink;
    }
}
