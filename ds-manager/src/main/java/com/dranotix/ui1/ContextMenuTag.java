/*
 * Writes a hidden div for a context menu: doStartTag ensures the menu script and opens the div,
 * EVAL_BODY_INCLUDE lets the item tags in the body write into it, and doEndTag closes it.
 * Subclasses change the div's class through menuClasses().
 */
package com.dranotix.ui1;

import javax.servlet.jsp.JspException;

/**
 * A context menu (hidden until shown with ui1ShowContextMenu(id, x, y)); its items
 * (ContextMenuItemTag, ContextMenuSpacerTag) are in its body.
 */
public class ContextMenuTag extends Ui1TagSupport {

    private static final long serialVersionUID = 1L;

    protected int width = 0;

    public void setWidth(int width) {
        this.width = width;
    }

    protected String menuClasses() {
        return "ui1_context_menu";
    }

    @Override
    public int doStartTag() throws JspException {
        ensureScript();
        StringBuilder sb = new StringBuilder("<div");
        attribute(sb, "id", id);
        attribute(sb, "class", classes(menuClasses()));
        // The tag's own style comes last, so it wins over these defaults for the same property; a
        // width of 0 or less adds no width.
        String s = "display:none;z-index:100;" + (width > 0 ? "width:" + width + "px;" : "") + (style == null ? "" : style);
        attribute(sb, "style", s);
        sb.append('>');
        write(sb);
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        write("</div>");
        return EVAL_PAGE;
    }
}
