package com.dranotix.ui1;

import javax.servlet.jsp.JspException;

/**
 * A toolbar cell holding any content (its body), optionally of a fixed width.
 */
public class ToolbarCustomItemTag extends Ui1TagSupport {

    private static final long serialVersionUID = 1L;

    private int width = 0;

    /** The width in pixels; 0 (the default) for the content's width. */
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int doStartTag() throws JspException {
        StringBuilder sb = new StringBuilder("<td");
        attribute(sb, "id", id);
        attribute(sb, "class", classes("ui1_toolbar_item"));
        String s = (width > 0 ? "width:" + width + "px;" : "") + (style == null ? "" : style);
        attribute(sb, "style", s.isEmpty() ? null : s);
        sb.append('>');
        write(sb);
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        write("</td>");
        width = 0;
        return EVAL_PAGE;
    }
}
