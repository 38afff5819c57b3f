package com.dranotix.ui1;

import javax.servlet.jsp.JspException;

/**
 * The row of tabs (TabTag) of a tabbed page; the tab's sections are the TabContentSectionTags of
 * the same group, in the same order. The first tab is selected unless selected is set.
 */
public class TabsTag extends Ui1TagSupport {

    private static final long serialVersionUID = 1L;

    private String group;
    private int selected = 0;
    private int count = 0;

    /** The group name shared with the content sections; needed only when a page has several tab sets. */
    public void setGroup(String group) {
        this.group = group;
    }

    public String getGroup() {
        return group;
    }

    /** The index (from 0) of the tab shown first. */
    public void setSelected(int selected) {
        this.selected = selected;
    }

    public int getSelected() {
        return selected;
    }

    /** The index the next tab gets. */
    int nextIndex() {
        return count++;
    }

    @Override
    public int doStartTag() throws JspException {
        ensureScript();
        count = 0;
        StringBuilder sb = new StringBuilder("<div");
        attribute(sb, "id", id);
        attribute(sb, "class", classes("ui1_tabs"));
        attribute(sb, "style", style);
        attribute(sb, "data-tabgroup", group);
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
