/*
 * Renders a collapsible box. doStartTag writes a clickable header and opens the content div, the
 * body fills that div, and doEndTag closes both divs and defines the toggle script the header
 * calls. The id chosen in doStartTag is read again in doEndTag, so both calls must run in that
 * order on one instance.
 */
package com.dranotix.ui1;

import javax.servlet.jsp.JspException;

/**
 * A box with a title bar that opens and closes its content (the body). onopen and onclose run
 * when the user opens or closes it.
 */
public class InfoBoxTag extends Ui1TagSupport {

    private static final long serialVersionUID = 1L;

    protected String text;
    protected String icon;
    protected boolean open = true;
    protected String onopen = "";
    protected String onclose = "";
    protected int width = 0;
    private String autoId = "infoBox";

    public void setText(String text) {
        this.text = text;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOnopen(String onopen) {
        this.onopen = onopen == null ? "" : onopen;
    }

    public void setOnclose(String onclose) {
        this.onclose = onclose == null ? "" : onclose;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    private String boxId() {
        return id == null ? autoId : id;
    }

    @Override
    public int doStartTag() throws JspException {
        ensureScript();
        if (id == null) {
            // Counts unnamed boxes per page: the first gets "infoBox", the next "infoBox1", then
            // "infoBox2". This keeps each generated toggle function name on the page distinct.
            Integer n = (Integer) pageContext.getAttribute("ui1_infobox_count");
            int c = n == null ? 0 : n + 1;
            pageContext.setAttribute("ui1_infobox_count", c);
            autoId = c == 0 ? "infoBox" : "infoBox" + c;
        }
        String bid = boxId();
        StringBuilder sb = new StringBuilder("<div");
        attribute(sb, "id", bid);
        attribute(sb, "class", classes("ui1_infobox"));
        // Width comes before the caller's style, so width 300 with style "color:red" gives
        // "width:300px;color:red". With neither set, null is passed instead of an empty value.
        String s = (width > 0 ? "width:" + width + "px;" : "") + (style == null ? "" : style);
        attribute(sb, "style", s.isEmpty() ? null : s);
        sb.append('>');
        // The header's onclick calls the function named by the box id plus "Toggle", which
        // doEndTag defines.
        sb.append("<div id=\"").append(encode(bid)).append("_header\" class=\"ui1_infobox_header ")
                .append(open ? "ui1_infobox_open" : "ui1_infobox_closed").append("\" onclick=\"").append(encode(bid))
                .append("Toggle();\" style=\"cursor:pointer;\">");
        if (icon != null && !icon.isEmpty()) {
            sb.append("<img src=\"").append(encode(icon)).append("\" width=\"").append(Images.ICON_SIZE).append("\" height=\"")
                    .append(Images.ICON_SIZE).append("\" alt=\"\" class=\"img_middle\"/> ");
        }
        sb.append(encode(text)).append("</div>");
        // A closed box starts with its content hidden, and the header class records the same
        // state.
        sb.append("<div id=\"").append(encode(bid)).append("_content\" class=\"ui1_infobox_content\"")
                .append(open ? "" : " style=\"display:none;\"").append('>');
        write(sb);
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        String bid = boxId();
        StringBuilder sb = new StringBuilder("</div></div>");
        // The generated function runs onopen when ui1ToggleBox returns true for this box and
        // onclose otherwise.
        sb.append("<script type=\"text/javascript\">function ").append(bid).append("Toggle(){if(ui1ToggleBox('").append(bid)
                .append("')){").append(onopen == null ? "" : onopen).append("}else{").append(onclose == null ? "" : onclose)
                .append("}}</script>");
        write(sb);
        return EVAL_PAGE;
    }
}
