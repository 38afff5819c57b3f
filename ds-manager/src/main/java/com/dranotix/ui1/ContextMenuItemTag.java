/*
 * Writes one context-menu entry as a div in doStartTag and skips the body, so the whole item comes
 * from its attributes, which the JSP container sets before doStartTag. A non-empty
 * subContextMenuID makes the item a parent of a sub menu, and that decides its classes, its
 * handlers and a trailing arrow; a disabled item gets no handlers at all.
 */
package com.dranotix.ui1;

import javax.servlet.jsp.JspException;

/**
 * An item of a context menu: an icon and a text that run onclick, or open the sub menu named by
 * subContextMenuID.
 */
public class ContextMenuItemTag extends Ui1TagSupport {

    private static final long serialVersionUID = 1L;

    private String icon;
    private String text;
    private String onclick;
    private String tooltip;
    private String subContextMenuID;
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

    public void setSubContextMenuID(String subContextMenuID) {
        this.subContextMenuID = subContextMenuID;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public int doStartTag() throws JspException {
        // A null or empty subContextMenuID makes a plain item; any other value makes a parent
        // item.
        boolean parent = subContextMenuID != null && !subContextMenuID.isEmpty();
        StringBuilder sb = new StringBuilder("<div");
        attribute(sb, "id", id);
        // Example: a disabled parent item builds "ui1_context_menu_item
        // ui1_context_menu_item_parent ui1_disabled" before this is passed to classes().
        String own = "ui1_context_menu_item" + (parent ? " ui1_context_menu_item_parent" : "") + (disabled ? " ui1_disabled" : "");
        attribute(sb, "class", classes(own));
        attribute(sb, "style", style);
        attribute(sb, "title", tooltip);
        // Disabled items get neither onclick nor onmouseover, so clicking or hovering them does
        // nothing.
        if (!disabled) {
            if (parent) {
                // A parent opens its sub menu both on click and on hover; the encoded id sits
                // inside a single-quoted script string.
                sb.append(" onclick=\"ui1ShowSubContextMenu(this,'").append(encode(subContextMenuID)).append("');\"");
                sb.append(" onmouseover=\"ui1ShowSubContextMenu(this,'").append(encode(subContextMenuID)).append("');\"");
            } else {
                // Plain items first hide the open context menus, then run the page's onclick; a
                // null onclick leaves just the hide call.
                handler(sb, "onclick", "ui1HideContextMenus();" + (onclick == null ? "" : onclick));
            }
        }
        sb.append('>');
        // A null or empty icon draws no image; otherwise it is drawn Images.ICON_SIZE square.
        if (icon != null && !icon.isEmpty()) {
            sb.append("<img src=\"").append(encode(icon)).append("\" width=\"").append(Images.ICON_SIZE).append("\" height=\"")
                    .append(Images.ICON_SIZE).append("\" alt=\"\" class=\"img_middle\"/> ");
        }
        sb.append("<span>").append(encode(text)).append("</span>");
        // Only parent items get the right-floated arrow that marks a sub menu.
        if (parent) {
            sb.append("<span class=\"ui1_context_menu_arrow\" style=\"float:right;\">&#9656;</span>");
        }
        sb.append("</div>");
        write(sb);
        return SKIP_BODY;
    }

    @Override
    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }
}
