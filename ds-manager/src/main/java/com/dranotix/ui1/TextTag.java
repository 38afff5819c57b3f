package com.dranotix.ui1;

import javax.servlet.jsp.JspException;

/**
 * A piece of text (encoded), in a span when it has an id, a class or a style.
 */
public class TextTag extends Ui1TagSupport {

    private static final long serialVersionUID = 1L;

    private String text;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public int doStartTag() throws JspException {
        boolean span = id != null || className != null || style != null;
        StringBuilder sb = new StringBuilder();
        if (span) {
            sb.append("<span");
            attribute(sb, "id", id);
            attribute(sb, "class", className);
            attribute(sb, "style", style);
            sb.append('>');
        }
        sb.append(encode(text));
        if (span) {
            sb.append("</span>");
        }
        write(sb);
        return SKIP_BODY;
    }

    @Override
    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }
}
