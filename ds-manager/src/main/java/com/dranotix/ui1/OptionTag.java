package com.dranotix.ui1;

import javax.servlet.jsp.JspException;

/**
 * An option of the enclosing SelectTag (or DataselectTag); it is selected when its value is the
 * select's value, or when selected is set.
 */
public class OptionTag extends Ui1TagSupport {

    private static final long serialVersionUID = 1L;

    private String value;
    private String text;
    private boolean selected = false;
    private boolean disabled = false;

    public void setValue(String value) {
        this.value = value;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public int doStartTag() throws JspException {
        SelectTag select = (SelectTag) findAncestorWithClass(this, SelectTag.class);
        boolean isSelected = selected || select != null && select.isSelected(value);
        StringBuilder sb = new StringBuilder("<option");
        attribute(sb, "id", id);
        attribute(sb, "value", value == null ? "" : value);
        attribute(sb, "class", className);
        attribute(sb, "style", style);
        if (isSelected) {
            sb.append(" selected=\"selected\"");
        }
        if (disabled) {
            sb.append(" disabled=\"disabled\"");
        }
        sb.append('>');
        sb.append(encode(text == null ? (value == null ? "" : value) : text));
        write(sb);
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        write("</option>");
        return EVAL_PAGE;
    }
}
