/*
 * Writes an empty div with the spacer class, plus any id, class setting and style, in doStartTag
 * and skips any body; doEndTag only lets the page go on.
 */
package com.dranotix.ui1;

import javax.servlet.jsp.JspException;

/**
 * A separator line between context menu items.
 */
public class ContextMenuSpacerTag extends Ui1TagSupport {

    private static final long serialVersionUID = 1L;

    @Override
    public int doStartTag() throws JspException {
        StringBuilder sb = new StringBuilder("<div");
        attribute(sb, "id", id);
        attribute(sb, "class", classes("ui1_context_menu_spacer"));
        attribute(sb, "style", style);
        sb.append("></div>");
        write(sb);
        return SKIP_BODY;
    }

    @Override
    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }
}
