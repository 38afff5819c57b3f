package com.dranotix.ui1;

import javax.servlet.jsp.JspException;

/**
 * A drop-down list; its options (OptionTag) are in its body and the one whose value equals the
 * select's value is selected. The name is the id unless set.
 */
public class SelectTag extends Ui1TagSupport {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;
    private String onchange;
    private int width = 0;
    private boolean disabled = false;
    private boolean multiple = false;
    private int size = 0;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setOnchange(String onchange) {
        this.onchange = onchange;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /** True when the option value is (one of) the selected value(s). */
    public boolean isSelected(String optionValue) {
        if (value == null || optionValue == null) {
            return false;
        }
        if (!multiple) {
            return value.equals(optionValue);
        }
        for (String v : value.split(",")) {
            if (v.trim().equals(optionValue)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int doStartTag() throws JspException {
        StringBuilder sb = new StringBuilder("<select");
        attribute(sb, "id", id);
        attribute(sb, "name", name != null ? name : id);
        attribute(sb, "class", classes("ui1_select"));
        String s = (width > 0 ? "width:" + width + "px;" : "") + (style == null ? "" : style);
        attribute(sb, "style", s.isEmpty() ? null : s);
        handler(sb, "onchange", onchange);
        if (disabled) {
            sb.append(" disabled=\"disabled\"");
        }
        if (multiple) {
            sb.append(" multiple=\"multiple\"");
        }
        if (size > 0) {
            sb.append(" size=\"").append(size).append('"');
        }
        sb.append('>');
        write(sb);
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        write("</select>");
        return EVAL_PAGE;
    }

    @Override
    public void release() {
        super.release();
        name = null;
        value = null;
        onchange = null;
        width = 0;
        disabled = false;
        multiple = false;
        size = 0;
    }
}
