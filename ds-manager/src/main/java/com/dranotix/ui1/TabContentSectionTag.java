package com.dranotix.ui1;

import javax.servlet.jsp.JspException;

/**
 * The content of one tab; shown when its tab (same index, same group) is selected. Only the
 * first section of a page (or of the selected index given) is shown at first.
 */
public class TabContentSectionTag extends Ui1TagSupport {

    private static final long serialVersionUID = 1L;

    private static final String COUNT_ATTRIBUTE = "com.dranotix.ui1.tabContentCount.";

    private String group;
    private int selected = 0;

    public void setGroup(String group) {
        this.group = group;
    }

    /** The index of the section shown at first (as TabsTag's selected). */
    public void setSelected(int selected) {
        this.selected = selected;
    }

    @Override
    public int doStartTag() throws JspException {
        String key = COUNT_ATTRIBUTE + (group == null ? "" : group);
        Integer count = (Integer) pageContext.getRequest().getAttribute(key);
        int index = count == null ? 0 : count;
        pageContext.getRequest().setAttribute(key, index + 1);
        StringBuilder sb = new StringBuilder("<div");
        attribute(sb, "id", id);
        attribute(sb, "class", classes("ui1_tab_content"));
        attribute(sb, "data-tabgroup", group);
        String s = (index == selected ? "" : "display:none;") + (style == null ? "" : style);
        attribute(sb, "style", s.isEmpty() ? null : s);
        sb.append('>');
        write(sb);
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        write("</div>");
        return EVAL_PAGE;
    }
}
