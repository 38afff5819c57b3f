/*
 * Writes an HTML fieldset around the tag body. doStartTag opens it with its id, class, style and
 * an encoded legend, the body is included unchanged, and doEndTag closes it.
 */
package com.dranotix.ui1;

import javax.servlet.jsp.JspException;

/**
 * A fieldset with its text as the legend; the body is its content.
 */
public class FieldsetTag extends Ui1TagSupport {

    private static final long serialVersionUID = 1L;

    private String text;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public int doStartTag() throws JspException {
        StringBuilder sb = new StringBuilder("<fieldset");
        attribute(sb, "id", id);
        attribute(sb, "class", classes("ui1_fieldset"));
        attribute(sb, "style", style);
        sb.append('>');
        // A null or empty text leaves the fieldset with no legend element at all.
        if (text != null && !text.isEmpty()) {
            sb.append("<legend>").append(encode(text)).append("</legend>");
        }
        write(sb);
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        write("</fieldset>");
        return EVAL_PAGE;
    }
}
