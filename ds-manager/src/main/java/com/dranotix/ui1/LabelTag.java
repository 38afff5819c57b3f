/*
 * Writes a label element that holds its encoded text first and its body after it. doEndTag closes
 * the label once the body is written.
 */
package com.dranotix.ui1;

import javax.servlet.jsp.JspException;

/**
 * A label: its text (encoded), for the control named by labelFor when set, followed by its body.
 */
public class LabelTag extends Ui1TagSupport {

    private static final long serialVersionUID = 1L;

    private String text;
    private String labelFor;
    private String tooltip;

    public void setText(String text) {
        this.text = text;
    }

    public void setLabelFor(String labelFor) {
        this.labelFor = labelFor;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    @Override
    public int doStartTag() throws JspException {
        StringBuilder sb = new StringBuilder("<label");
        attribute(sb, "id", id);
        // A null or empty labelFor leaves out the for attribute, so the label is tied to no
        // control by id.
        attribute(sb, "for", labelFor == null || labelFor.isEmpty() ? null : labelFor);
        attribute(sb, "class", classes("ui1_label"));
        attribute(sb, "style", style);
        attribute(sb, "title", tooltip);
        sb.append('>');
        // With no text, the label holds only its body.
        if (text != null) {
            sb.append(encode(text));
        }
        write(sb);
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        write("</label>");
        return EVAL_PAGE;
    }
}
