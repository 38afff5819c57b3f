package com.dranotix.ui1;

import javax.servlet.jsp.JspException;

/**
 * A toolbar: a one-row table whose cells are the item groups and items in its body.
 */
public class ToolbarTag extends Ui1TagSupport {

    private static final long serialVersionUID = 1L;

    @Override
    public int doStartTag() throws JspException {
        StringBuilder sb = new StringBuilder("<table");
        attribute(sb, "id", id);
        attribute(sb, "class", classes("ui1_toolbar"));
        attribute(sb, "style", style);
        sb.append(" cellspacing=\"0\" cellpadding=\"0\"><tr>");
        write(sb);
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        write("</tr></table>");
        return EVAL_PAGE;
    }
}
