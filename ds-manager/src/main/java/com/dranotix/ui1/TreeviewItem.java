package com.dranotix.ui1;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An item of a tree shown by MenuTreeviewTag: its text and icon, what clicking it does (onclick,
 * or a link), an optional checkbox, and its children. An item without an id gets one.
 */
public class TreeviewItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final AtomicLong NEXT_ID = new AtomicLong();

    private String id;
    private Integer objectID;
    private String text = "";
    private String description;
    private int descriptionOffset = 0;
    private String icon;
    private String href;
    private String target;
    private String onclick;
    private String onDblClick;
    private boolean open = false;
    private boolean root = false;
    private boolean hiddenRoot = false;
    private boolean disabled = false;
    private boolean textDisabled = false;
    private boolean checkbox = false;
    private String checkboxId;
    private boolean checkboxChecked = false;
    private boolean checkboxDisabled = false;
    private String checkboxOnclick;
    private TreeviewItem parent;
    private final TreeviewItems items = new TreeviewItems();

    /** The item's id (unique in its tree); one is made up when none was set. */
    public String getId() {
        if (id == null) {
            id = "tvi" + NEXT_ID.incrementAndGet();
        }
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The id of the object the item stands for, or null. */
    public Integer getObjectID() {
        return objectID;
    }

    public void setObjectID(Integer objectID) {
        this.objectID = objectID;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Where the description starts, in pixels from the start of the item's text. */
    public int getDescriptionOffset() {
        return descriptionOffset;
    }

    public void setDescriptionOffset(int descriptionOffset) {
        this.descriptionOffset = descriptionOffset;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getOnclick() {
        return onclick;
    }

    public void setOnclick(String onclick) {
        this.onclick = onclick;
    }

    public String getOnDblClick() {
        return onDblClick;
    }

    public void setOnDblClick(String onDblClick) {
        this.onDblClick = onDblClick;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    /** A hidden root is not shown: its children are the top of the tree. */
    public boolean isHiddenRoot() {
        return hiddenRoot;
    }

    public void setHiddenRoot(boolean hiddenRoot) {
        this.hiddenRoot = hiddenRoot;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /** The text is shown greyed (the item can still hold a checkbox). */
    public boolean isTextDisabled() {
        return textDisabled;
    }

    public void setTextDisabled(boolean textDisabled) {
        this.textDisabled = textDisabled;
    }

    public boolean isCheckbox() {
        return checkbox;
    }

    public void setCheckbox(boolean checkbox) {
        this.checkbox = checkbox;
    }

    public String getCheckboxId() {
        return checkboxId;
    }

    public void setCheckboxId(String checkboxId) {
        this.checkboxId = checkboxId;
    }

    public boolean isCheckboxChecked() {
        return checkboxChecked;
    }

    public void setCheckboxChecked(boolean checkboxChecked) {
        this.checkboxChecked = checkboxChecked;
    }

    public boolean isCheckboxDisabled() {
        return checkboxDisabled;
    }

    public void setCheckboxDisabled(boolean checkboxDisabled) {
        this.checkboxDisabled = checkboxDisabled;
    }

    public String getCheckboxOnclick() {
        return checkboxOnclick;
    }

    public void setCheckboxOnclick(String checkboxOnclick) {
        this.checkboxOnclick = checkboxOnclick;
    }

    public TreeviewItem getParent() {
        return parent;
    }

    /** The children. */
    public TreeviewItems getItems() {
        return items;
    }

    public boolean hasChildren() {
        return !items.isEmpty();
    }

    public void addChild(TreeviewItem child) {
        if (child == null) {
            return;
        }
        child.parent = this;
        items.add(child);
    }

    /** The item and all its descendants, parents before children. */
    public List<TreeviewItem> getAll() {
        List<TreeviewItem> all = new ArrayList<TreeviewItem>();
        collect(this, all);
        return all;
    }

    /** All the descendants (not the item), parents before children. */
    public TreeviewItems getAllDescendants() {
        TreeviewItems all = new TreeviewItems();
        for (TreeviewItem child : items) {
            for (TreeviewItem i : child.getAll()) {
                all.add(i);
            }
        }
        return all;
    }

    private static void collect(TreeviewItem item, List<TreeviewItem> into) {
        into.add(item);
        for (TreeviewItem child : item.items) {
            collect(child, into);
        }
    }

    /** The item with the id in this subtree, or null. */
    public TreeviewItem find(String itemId) {
        if (itemId == null) {
            return null;
        }
        for (TreeviewItem i : getAll()) {
            if (itemId.equals(i.getId())) {
                return i;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return text;
    }
}
