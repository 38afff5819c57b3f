/*
 * Renders a drop-down filter menu in two pieces that can be written together or separately, chosen
 * by mode: a trigger span that positions and shows a box, and the absolutely positioned box
 * itself. The box stays open from doStartTag to doEndTag so nested tags such as ViewFilterItemTag
 * write into it. Trigger and box are linked only by id, so in MODE_TEXT and MODE_BOX the two tags
 * need the same id. Document-level click and context-menu handlers hide the box.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.ui1.encoding.EncodingUtilities;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class ViewFilterTag extends TagSupport {
	// modes
    public static final int MODE_ALL_IN_ONE = 0;
    public static final int MODE_TEXT = 1;
    public static final int MODE_BOX = 2;
	// ---------------------------------------------------------------------------------------------------------------------------------------------
	// member variables
	// ---------------------------------------------------------------------------------------------------------------------------------------------
    private String id = null;
    private String onopen = "";
	private String text;
    /**
     * Mode values other than the three constants write neither trigger nor box, only the body.
     */
    private int mode = MODE_ALL_IN_ONE;
    private boolean alignRight = false;
    private boolean allowDelete = false;
    /**
     * Box width in pixels; -1 uses the screen model's view menu widths.
     */
    private int width = -1;
    private String className = null;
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
    public void setOnopen(String onopen) {
        this.onopen = onopen;
    }
    public void setText(String text) {
        this.text = text;
    }
    public void setMode(int mode) {
        this.mode = mode;
    }
    public void setAlignRight(boolean alignRight) {
        this.alignRight = alignRight;
    }
    public void setAllowDelete(boolean allowDelete) {
        this.allowDelete = allowDelete;
    }
    public boolean isAllowDelete() {
        return allowDelete;
    }
    public void setWidth(int width) {
        this.width = width;
    }
    public void setClassName(String className) {
        this.className = className;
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
            JspWriter out = pageContext.getOut();
            // Taken from the request attribute model; only used when width is -1.
            ScreenBean model = (ScreenBean)this.pageContext.getRequest().getAttribute("model");
            if (id == null) {
                id = "viewFilter";
            }
            if ((mode == MODE_ALL_IN_ONE) || (mode == MODE_TEXT)) {
                String textContent = EncodingUtilities.encodeHTML(text);
                out.print("<span class=\"" + (className != null ? className : "view_filter_text")  + "\" onclick=\"");
                if (alignRight == true) {
                    // Right-aligns the box with the trigger's right edge. With width 200, trigger
                    // x 500 and offsetWidth 80, left is 580 - 212 = 368px; the extra 12 is added
                    // only to an explicit width.
                    out.print("document.getElementById('" + id + "').style.left = (ui1Coords(this).x + this.offsetWidth) - " + ((width == -1) ? model.width.viewMenuOuterWidth(): width +12) + " + 'px'; ");
                } else {
                    out.print("document.getElementById('" + id + "').style.left = ui1Coords(this).x + 'px'; ");
                }
                // Places the box just below the trigger. The show is delayed 100ms so it runs
                // after this same click reaches the document handler that hides the box; onopen
                // runs in that same timeout.
                out.print("document.getElementById('" + id + "').style.top = ui1Coords(this).y + this.offsetHeight + 'px'; window.setTimeout('setDisplay(\\'" + id + "\\', true);" + onopen + "',100);\">");

                // An empty label still gets a padded placeholder span, so the trigger keeps a
                // clickable area beside the dropdown icon.
                if (textContent.isEmpty() == true) {
					out.print("<span id=\"" + id + "_text\" style=\"padding-right:2px;width:2px\">&nbsp;</span> <img class=\"img_middle\" width=\"16\" height=\"16\" src=\"i_control/dropdown.svg\" alt=\"\"/></span>");
				} else {
					out.print("<span id=\"" + id + "_text\">" + textContent + "</span> <img class=\"img_middle\" width=\"16\" height=\"16\" src=\"i_control/dropdown.svg\" alt=\"\"/></span>");
				}
            }

            if ((mode == MODE_ALL_IN_ONE) || (mode == MODE_BOX)) {
				out.println("<script type=\"text/javascript\">");
				// Any click or context menu anywhere on the page hides the box, including clicks
				// on its own items.
				out.println("ui1AttachEvent(document, 'click', new Function(\"setDisplay('" + id + "', false);\"));");
				out.println("ui1AttachEvent(document, 'contextmenu', new Function(\"setDisplay('" + id + "', false);\"));");
				out.println("</script>");
				// Starts hidden with a fixed placeholder position; the trigger's onclick sets the
				// real left and top before showing it.
				out.println("<div id=\"" + id + "\" style=\"display:none;position:absolute;top:76px;left:109px;width:" + ((width == -1) ? model.width.viewMenu(): width) + "px;z-index:999;overflow:hidden;\" class=\"view_filter_box\">");
            }
            // The body, normally the menu items, is written between this open div and the closing
            // div from doEndTag.
            return TagSupport.EVAL_BODY_INCLUDE;
        } catch (Exception ex) {
            throw new JspTagException(ex.getMessage(), ex);
        }
    }

    /**
     * TagSupport implementation
     */
    @Override
    public int doEndTag() throws JspException {
        try {
            JspWriter out = this.pageContext.getOut();
            // Closes the box div only in the modes where doStartTag opened it.
            if ((mode == MODE_ALL_IN_ONE) || (mode == MODE_BOX)) {
                out.println("</div>");
            }
            return TagSupport.EVAL_PAGE;
        } catch (Exception ex) {
            throw new JspTagException(ex.getMessage(), ex);
        }
    }

    @Override
    public void release() {
        // Clears id so the next use without an id attribute falls back to viewFilter.
        id = null;
    }
}
