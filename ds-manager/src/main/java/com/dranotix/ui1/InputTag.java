/*
 * Writes one self-closing input element from its attributes and skips any body. The lowercased
 * type decides the rest: hidden inputs get only type, id, name and value, button types share one
 * class, and other types get a class named after the type. Only checkboxes and radios can be
 * checked.
 */
package com.dranotix.ui1;

import javax.servlet.jsp.JspException;

/**
 * An input: text (the default), password, hidden, checkbox, radio, button, submit or file. The
 * name is the id unless set. A button shows its value as its text.
 */
public class InputTag extends Ui1TagSupport {

    private static final long serialVersionUID = 1L;

    /**
     * Never null or empty, because setType turns either into "text".
     */
    private String type = "text";
    private String name;
    private String value;
    private int width = 0;
    private int maxlength = 0;
    private String align;
    private String tooltip;
    private String onclick;
    private String onchange;
    private String onkeypress;
    private String onkeyup;
    private String onkeydown;
    private String onpaste;
    private String onblur;
    private String onfocus;
    private boolean disabled = false;
    private boolean readonly = false;
    private boolean checked = false;
    private boolean disableAutocomplete = false;

    public void setType(String type) {
        this.type = type == null || type.isEmpty() ? "text" : type;
    }

    public String getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setMaxlength(int maxlength) {
        this.maxlength = maxlength;
    }

    /** Text alignment inside the input: left, center or right. */
    public void setAlign(String align) {
        this.align = align;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public void setOnclick(String onclick) {
        this.onclick = onclick;
    }

    public void setOnchange(String onchange) {
        this.onchange = onchange;
    }

    public void setOnkeypress(String onkeypress) {
        this.onkeypress = onkeypress;
    }

    public void setOnkeyup(String onkeyup) {
        this.onkeyup = onkeyup;
    }

    public void setOnkeydown(String onkeydown) {
        this.onkeydown = onkeydown;
    }

    public void setOnpaste(String onpaste) {
        this.onpaste = onpaste;
    }

    public void setOnblur(String onblur) {
        this.onblur = onblur;
    }

    public void setOnfocus(String onfocus) {
        this.onfocus = onfocus;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setDisableAutocomplete(boolean disableAutocomplete) {
        this.disableAutocomplete = disableAutocomplete;
    }

    @Override
    public int doStartTag() throws JspException {
        // Lowercasing lets "Checkbox" or "PASSWORD" match the checks below and gives the class a
        // lowercase suffix.
        String t = type.toLowerCase();
        boolean button = t.equals("button") || t.equals("submit") || t.equals("reset");
        StringBuilder sb = new StringBuilder("<input");
        attribute(sb, "type", t);
        attribute(sb, "id", id);
        // With no name set, the id doubles as the name, so the value is submitted under the id.
        attribute(sb, "name", name != null ? name : id);
        // A null value is written as an empty value attribute rather than left out.
        attribute(sb, "value", value == null ? "" : value);
        // A hidden input gets no class, style, handlers or state flags, and any of these set on
        // the tag are ignored.
        if (!t.equals("hidden")) {
            // Button, submit and reset all get ui1_button. Other types get a class such as
            // ui1_input_checkbox for type checkbox.
            attribute(sb, "class", classes(button ? "ui1_button" : "ui1_input_" + t));
            // Width and alignment come before the caller's style, so width 120 with align right
            // gives "width:120px;text-align:right;". An empty result is passed as null.
            StringBuilder s = new StringBuilder();
            if (width > 0) {
                s.append("width:").append(width).append("px;");
            }
            if (align != null && !align.isEmpty()) {
                s.append("text-align:").append(align).append(';');
            }
            if (style != null) {
                s.append(style);
            }
            attribute(sb, "style", s.length() == 0 ? null : s.toString());
            attribute(sb, "title", tooltip);
            // Zero or a negative maxlength writes no maxlength attribute.
            if (maxlength > 0) {
                sb.append(" maxlength=\"").append(maxlength).append('"');
            }
            handler(sb, "onclick", onclick);
            handler(sb, "onchange", onchange);
            handler(sb, "onkeypress", onkeypress);
            handler(sb, "onkeyup", onkeyup);
            handler(sb, "onkeydown", onkeydown);
            handler(sb, "onpaste", onpaste);
            handler(sb, "onblur", onblur);
            handler(sb, "onfocus", onfocus);
            if (disabled) {
                sb.append(" disabled=\"disabled\"");
            }
            if (readonly) {
                sb.append(" readonly=\"readonly\"");
            }
            // checked is ignored for every type except checkbox and radio.
            if (checked && (t.equals("checkbox") || t.equals("radio"))) {
                sb.append(" checked=\"checked\"");
            }
            // Password inputs always get autocomplete off, whether or not disableAutocomplete is
            // set.
            if (disableAutocomplete || t.equals("password")) {
                sb.append(" autocomplete=\"off\"");
            }
        }
        sb.append("/>");
        write(sb);
        // The element is already closed here, so any body is skipped and doEndTag writes nothing.
        return SKIP_BODY;
    }

    @Override
    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }
}
