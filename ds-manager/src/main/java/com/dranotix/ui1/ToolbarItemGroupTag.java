package com.dranotix.ui1;

import javax.servlet.jsp.JspException;

/**
 * A group of toolbar items, drawn together in one cell of the toolbar.
 */
public class ToolbarItemGroupTag extends Ui1TagSupport {

    private static final long serialVersionUID = 1L;

    @Override
    public int doStartTag() throws JspException {
        StringBuilder sb = new StringBuilder("<td");
        attribute(sb, "id", id);
        attribute(sb, "class", classes("ui1_toolbar_group"));
        attribute(sb, "style", style);
        sb.append("><table cellspacing=\"0\" cellpadding=\"0\"><tr>");
        write(sb);
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        write("</tr></table></td>");
        return EVAL_PAGE;
    }
}
