/*
 * Writes one clickable entry inside the box of an enclosing ViewFilterTag. It reads that tag's id
 * and allowDelete flag, so it fails unless its direct parent tag is a ViewFilterTag. Clicking the
 * entry hides the parent box before running the item's own onclick script. When the parent allows
 * deletion and ondelete is set, the entry is laid out in a two-column table with a delete icon.
 * The tag never renders its body.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.ui1.Images;
import com.dranotix.ui1.encoding.EncodingUtilities;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class ViewFilterItemTag extends TagSupport {
	// ---------------------------------------------------------------------------------------------------------------------------------------------
	// member variables
	// ---------------------------------------------------------------------------------------------------------------------------------------------
    private String id = null;
    private String text = null;
    private String onclick = null;
    private String icon = null;
    private String ondelete= null;
    /**
     * Width of the deletable layout in pixels; values of 0 or below fall back to the screen
     * model's view menu width.
     */
    private int width = -1;
    /**
     * False makes doStartTag write nothing at all.
     */
    private boolean render = true;
	private static final long serialVersionUID = 1L;
	// ---------------------------------------------------------------------------------------------------------------------------------------------
	// getters and setters
	// ---------------------------------------------------------------------------------------------------------------------------------------------
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public void setText(String text) {
        this.text = text;
    }
    public void setOnclick(String onclick) {
        this.onclick = onclick;
    }
    public void setIcon(String icon) {
        this.icon = icon;
    }
    public void setOndelete(String ondelete) {
        this.ondelete = ondelete;
    }
    public void setWidth(int width) {
        this.width = width;
    }
    public void setRender(boolean render) {
        this.render = render;
    }
    // ---------------------------------------------------------------------------------------------------------------------------------------------
    // public methods
    // ---------------------------------------------------------------------------------------------------------------------------------------------
    /**
     * TagSupport implementation
     */
    @Override
    public int doStartTag() throws JspException {
        try {
            if (render == false) {
                return TagSupport.SKIP_BODY;
            }
            JspWriter out = pageContext.getOut();
            // The screen model comes from the request attribute model and is only used for the
            // default menu width of deletable items.
            ScreenBean model = (ScreenBean)this.pageContext.getRequest().getAttribute("model");
            boolean allowDelete = false;
            Tag parent = this.getParent();
            String parentID = "";
            // The parent supplies both the id prefix and the delete permission; any other parent
            // is rejected.
            if (parent instanceof ViewFilterTag) {
                ViewFilterTag vft = (ViewFilterTag)parent;
                parentID = vft.getId();
                allowDelete = vft.isAllowDelete();
            } else {
				throw new JspTagException("Invalid parent tag for " );
			}
            String xid = id;
            if (xid == null) {
                // Without an explicit id, the id is derived from the text, e.g. parent viewFilter
                // and text hash -123 give viewFilter_123. Items with equal text get equal ids, and
                // a hash of Integer.MIN_VALUE stays negative after Math.abs.
                xid = parentID + "_" + Math.abs(text.hashCode());
            }
            // A delete icon needs both the parent's allowDelete and an ondelete script on this
            // item.
            boolean isDeletableItem = (allowDelete && (ondelete != null));
            if (isDeletableItem == true) {
                out.println("<table id=\"" + xid +"\">");
                out.println("<tbody>");
                out.println("<tr>");
                int menuWidth = model.width.viewMenu();
                if (width > 0) {
                    menuWidth = width;
                }
                out.println("<td>");
                // The text column is 20px narrower than the menu to leave room for the icon
                // column, e.g. width 200 gives 180px.
                out.println("<div style=\"width:" + (menuWidth-20) + "px;overflow:hidden;\">");
            }
            out.println("<div ");

            // The plain entry carries xid itself; in the table layout xid moves to the outer table
            // and the text div takes the Div suffix.
            if (isDeletableItem == false) {
                out.println(" id=\"" + xid + "\"");
            }else{
                out.println(" id=\"" + xid + "Div\"");
            }
            // Hides the parent box via setDisplay first, then appends onclick raw, so the item
            // script runs after the menu closes.
            out.println("title=\"" + EncodingUtilities.encodeHTML(text) + "\" onclick=\"setDisplay('" + parentID + "', false);" + onclick + "\" class=\"view_filter_text\" onmouseover=\"this.className='view_filter_text_over';\" onmouseout=\"this.className='view_filter_text';\" >");
            if (icon != null) {
				out.print("<img id=\"" + xid + "icon\" src=\"" + icon + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" alt=\"\" style=\"vertical-align:middle\" /> ");
			}
            out.println(EncodingUtilities.encodeHTML(text) + "</div>");

            if (isDeletableItem == true) {
                out.println("</div>");
                out.println("</td>");
                out.println("<td style=\"width:20px\">");
                out.println("<div id=\"" + xid + "DeleteDiv\" onclick=\"" + ondelete + "\" class=\"view_filter_delete\" >");
                out.print("<img id=\"" + xid + "DeleteIcon\" src=\"images/icons/simple_search_cancel.svg\" height=\"16\" width=\"16\" alt=\"\" style=\"vertical-align:middle\" />");
                out.println("</div>");
                out.println("</td>");
                out.println("</tr>");
                out.println("</tbody>");
                out.println("</table>");
            }
            // The body is skipped whether or not an entry was written.
            return TagSupport.SKIP_BODY;
        } catch (Exception ex) {
            throw new JspTagException(ex.getMessage(), ex);
        }
    }

    /**
     * TagSupport implementation
     */
    @Override
    public int doEndTag() {
        return TagSupport.EVAL_PAGE;
    }

    @Override
    public void release() {
        // Resets id, text, onclick and render to their defaults before the handler is reused.
        id = null;
        text = null;
        onclick = null;
        render = true;
    }
}
