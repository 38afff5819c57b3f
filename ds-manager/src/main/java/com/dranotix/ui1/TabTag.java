package com.dranotix.ui1;

import javax.servlet.jsp.JspException;

/**
 * A tab: clicking it shows its content section (the TabContentSectionTag of the same index) and
 * runs onclick.
 */
public class TabTag extends Ui1TagSupport {

    private static final long serialVersionUID = 1L;

    private String text;
    private String onclick;
    private String icon;
    private boolean selected = false;

    public void setText(String text) {
        this.text = text;
    }

    public void setOnclick(String onclick) {
        this.onclick = onclick;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int doStartTag() throws JspException {
        ensureScript();
        TabsTag tabs = (TabsTag) findAncestorWithClass(this, TabsTag.class);
        boolean isSelected = tabs != null && tabs.nextIndex() == tabs.getSelected() || selected;
        StringBuilder sb = new StringBuilder("<div");
        attribute(sb, "id", id);
        attribute(sb, "class", classes(isSelected ? "ui1_tab ui1_tab_selected" : "ui1_tab"));
        attribute(sb, "style", style);
        sb.append(" onclick=\"ui1SelectTab(this);").append(onclick == null ? "" : encode(onclick)).append('"');
        sb.append('>');
        if (icon != null && !icon.isEmpty()) {
            sb.append("<img src=\"").append(encode(icon)).append("\" width=\"").append(Images.ICON_SIZE).append("\" height=\"")
                    .append(Images.ICON_SIZE).append("\" alt=\"\" class=\"img_middle\"/> ");
        }
        sb.append(encode(text));
        write(sb);
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        write("</div>");
        return EVAL_PAGE;
    }
}
