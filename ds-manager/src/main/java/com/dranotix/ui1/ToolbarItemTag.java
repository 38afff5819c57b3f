package com.dranotix.ui1;

import javax.servlet.jsp.JspException;

/**
 * A toolbar button: an icon and a text that run a script when clicked (unless disabled).
 */
public class ToolbarItemTag extends Ui1TagSupport {

    private static final long serialVersionUID = 1L;

    private String icon;
    private String text;
    private String onclick;
    private String tooltip;
    private boolean disabled = false;

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setOnclick(String onclick) {
        this.onclick = onclick;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public int doStartTag() throws JspException {
        StringBuilder sb = new StringBuilder("<td");
        attribute(sb, "id", id);
        attribute(sb, "class", classes(disabled ? "ui1_toolbar_button ui1_disabled" : "ui1_toolbar_button"));
        attribute(sb, "style", style);
        attribute(sb, "title", tooltip);
        if (!disabled) {
            handler(sb, "onclick", onclick);
        }
        sb.append('>');
        if (icon != null && !icon.isEmpty()) {
            sb.append("<img src=\"").append(encode(icon)).append("\" width=\"").append(Images.ICON_SIZE).append("\" height=\"")
                    .append(Images.ICON_SIZE).append("\" alt=\"\" class=\"img_middle\"/>");
            if (text != null && !text.isEmpty()) {
                sb.append("&nbsp;");
            }
        }
        if (text != null) {
            sb.append("<span>").append(encode(text)).append("</span>");
        }
        write(sb);
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        write("</td>");
        return EVAL_PAGE;
    }
}
