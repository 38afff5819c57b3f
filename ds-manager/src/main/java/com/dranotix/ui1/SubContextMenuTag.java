package com.dranotix.ui1;

/**
 * A context menu that opens beside the item naming it (ContextMenuItemTag subContextMenuID).
 */
public class SubContextMenuTag extends ContextMenuTag {

    private static final long serialVersionUID = 1L;

    @Override
    protected String menuClasses() {
        return "ui1_context_menu ui1_sub_context_menu";
    }
}
