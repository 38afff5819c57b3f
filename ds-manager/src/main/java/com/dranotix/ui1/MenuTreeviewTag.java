/*
 * Renders a TreeviewItem hierarchy in one pass of doStartTag: a hidden input carrying the selected
 * item's id, then nested divs. render walks the tree recursively, writing each item's row followed
 * by a children container that holds its subtree. The selected item is looked up once and decides
 * both its own marking and which ancestors start open. Element ids are built from the tree id and
 * the item ids, and the client functions ui1TreeToggle and ui1TreeSelect receive those same ids.
 */
package com.dranotix.ui1;

import javax.servlet.jsp.JspException;

/**
 * A tree of TreeviewItems. Clicking an item's text selects it: the hidden input
 * {@code <id>_selected} gets the item's id, the item is marked when showSelected, and onselect
 * runs, then the item's own onclick (or its link). Each item's element id is
 * {@code <id>_<itemId>}.
 */
public class MenuTreeviewTag extends Ui1TagSupport {

    private static final long serialVersionUID = 1L;

    private TreeviewItem root;
    private String selected;
    private boolean showSelected = false;
    private boolean defaultOpen = false;
    private String onselect;
    private boolean showDropdown = false;

    public void setRoot(TreeviewItem root) {
        this.root = root;
    }

    /** The id of the selected item. */
    public void setSelected(String selected) {
        this.selected = selected;
    }

    public void setShowSelected(boolean showSelected) {
        this.showSelected = showSelected;
    }

    /** Open every item at first (else only the open ones and those on the way to the selected one). */
    public void setDefaultOpen(boolean defaultOpen) {
        this.defaultOpen = defaultOpen;
    }

    public void setOnselect(String onselect) {
        this.onselect = onselect;
    }

    /** Show a drop-down arrow after items that have an onclick menu. */
    public void setShowDropdown(boolean showDropdown) {
        this.showDropdown = showDropdown;
    }

    /**
     * Escapes text for use inside a single-quoted JavaScript string. Where the script is written
     * straight into an attribute, it is also HTML-encoded.
     */
    private static String js(String s) {
        return com.dranotix.ui1.encoding.EncodingUtilities.escapeJavascript(s);
    }

    /**
     * Defaults to "tree", which prefixes every element id below.
     */
    private String treeId() {
        return id == null ? "tree" : id;
    }

    @Override
    public int doStartTag() throws JspException {
        ensureScript();
        String tid = treeId();
        StringBuilder sb = new StringBuilder();
        // Written before the tree so the selected id is submitted with the form. A null selected
        // gives an empty value.
        sb.append("<input type=\"hidden\" id=\"").append(encode(tid)).append("_selected\" name=\"").append(encode(tid))
                .append("_selected\" value=\"").append(encode(selected == null ? "" : selected)).append("\"/>");
        sb.append("<div");
        attribute(sb, "id", tid);
        attribute(sb, "class", classes("ui1_tree"));
        attribute(sb, "style", style);
        sb.append('>');
        if (root != null) {
            TreeviewItem selectedItem = root.find(selected);
            // A hidden root is not drawn itself, and its children become the top-level rows.
            if (root.isHiddenRoot()) {
                for (TreeviewItem child : root.getItems()) {
                    render(sb, tid, child, selectedItem);
                }
            } else {
                render(sb, tid, root, selectedItem);
            }
        }
        sb.append("</div>");
        write(sb);
        // The tree is complete before the body, so any body content appears after the tree.
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Checks only strict ancestors, starting from the parent of of, so an item is never its own
     * ancestor. A null of gives false.
     */
    private boolean isAncestorOf(TreeviewItem item, TreeviewItem of) {
        for (TreeviewItem p = of == null ? null : of.getParent(); p != null; p = p.getParent()) {
            if (p == item) {
                return true;
            }
        }
        return false;
    }

    private void render(StringBuilder sb, String tid, TreeviewItem item, TreeviewItem selectedItem) {
        String nid = item.getId();
        String base = encode(tid) + "_" + encode(nid);
        // With defaultOpen false, a closed item whose grandchild is selected still opens. The
        // selected item itself opens only if it is open or defaultOpen is set.
        boolean open = defaultOpen || item.isOpen() || isAncestorOf(item, selectedItem);
        sb.append("<div id=\"").append(base).append("\" class=\"ui1_tree_node\" tabindex=\"-1\" style=\"white-space:nowrap;\">");
        if (item.hasChildren()) {
            // Items with children get a clickable arrow, pointing down when open and right when
            // closed. Leaves get an empty span of the same width so the texts line up.
            sb.append("<span id=\"").append(base).append("_toggle\" class=\"ui1_tree_toggle\" style=\"cursor:pointer;display:inline-block;width:12px;\" onclick=\"ui1TreeToggle('")
                    .append(encode(js(tid))).append("','").append(encode(js(nid))).append("');\">").append(open ? "&#9662;" : "&#9656;").append("</span>");
        } else {
            sb.append("<span class=\"ui1_tree_toggle\" style=\"display:inline-block;width:12px;\"></span>");
        }
        if (item.isCheckbox()) {
            // Without its own checkbox id, the checkbox id is built from the tree and item ids, so
            // tree "tree" and item "a" give "tree_a_checkbox".
            String cid = item.getCheckboxId() == null ? tid + "_" + nid + "_checkbox" : item.getCheckboxId();
            sb.append("<input type=\"checkbox\" id=\"").append(encode(cid)).append("\" name=\"").append(encode(cid)).append('"');
            if (item.isCheckboxChecked()) {
                sb.append(" checked=\"checked\"");
            }
            // Disabling the item disables its checkbox too, not only its text.
            if (item.isCheckboxDisabled() || item.isDisabled()) {
                sb.append(" disabled=\"disabled\"");
            }
            handler(sb, "onclick", item.getCheckboxOnclick());
            sb.append("/>");
        }
        if (item.getIcon() != null && !item.getIcon().isEmpty()) {
            sb.append("<img src=\"").append(encode(item.getIcon())).append("\" width=\"").append(Images.ICON_SIZE).append("\" height=\"")
                    .append(Images.ICON_SIZE).append("\" alt=\"\" class=\"img_middle\"/> ");
        }
        // Text disabled alone keeps the click handler but drops the link and adds ui1_disabled. A
        // disabled item also loses its handlers.
        boolean textDisabled = item.isDisabled() || item.isTextDisabled();
        boolean isSelected = showSelected && selectedItem == item;
        String cls = "ui1_tree_text" + (isSelected ? " ui1_tree_selected" : "") + (textDisabled ? " ui1_disabled" : "");
        boolean link = !textDisabled && item.getHref() != null && !item.getHref().isEmpty();
        sb.append(link ? "<a" : "<span");
        sb.append(" id=\"").append(base).append("_text\" class=\"").append(cls).append('"');
        if (link) {
            attribute(sb, "href", item.getHref());
            attribute(sb, "target", item.getTarget());
        }
        if (!item.isDisabled()) {
            // One handler runs, in order, ui1TreeSelect, then the tree's onselect, then the item's
            // own onclick.
            String click = "ui1TreeSelect('" + js(tid) + "','" + js(nid) + "'," + showSelected + ");" + (onselect == null ? "" : onselect)
                    + (item.getOnclick() == null ? "" : item.getOnclick());
            handler(sb, "onclick", click);
            handler(sb, "ondblclick", item.getOnDblClick());
            if (!link) {
                sb.append(" style=\"cursor:pointer;\"");
            }
        }
        sb.append('>').append(encode(item.getText())).append(link ? "</a>" : "</span>");
        if (showDropdown && item.getOnclick() != null && !item.getOnclick().isEmpty()) {
            sb.append("<span class=\"ui1_tree_dropdown\">&#9662;</span>");
        }
        if (item.getDescription() != null && !item.getDescription().isEmpty()) {
            // The offset is raised to at least 4 pixels: 2 gives 4, and 10 gives 10.
            sb.append("<span class=\"ui1_tree_description\" style=\"padding-left:").append(Math.max(4, item.getDescriptionOffset()))
                    .append("px;\">").append(encode(item.getDescription())).append("</span>");
        }
        sb.append("</div>");
        if (item.hasChildren()) {
            // Each level adds 16 pixels of indent, because child containers nest inside their
            // parent's container.
            sb.append("<div id=\"").append(base).append("_children\" class=\"ui1_tree_children\" style=\"padding-left:16px;")
                    .append(open ? "" : "display:none;").append("\">");
            for (TreeviewItem child : item.getItems()) {
                render(sb, tid, child, selectedItem);
            }
            sb.append("</div>");
        }
    }

    @Override
    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }
}
