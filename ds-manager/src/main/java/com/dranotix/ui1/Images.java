package com.dranotix.ui1;

/**
 * Paths (relative to the web application) and sizes of the images the tags draw.
 */
public final class Images {

    /** Width and height of list icons, in pixels. */
    public static final int ICON_SIZE = 16;

    public static final String MESSAGE_CLOSE = "images/icons/close.svg";
    public static final String MESSAGE_CLOSE_OVER = "images/icons/close_over.svg";
    public static final String TIME_BUTTON = "images/icons/time.svg";
    public static final String TREE_OPEN = "images/icons/tree_open.svg";
    public static final String TREE_CLOSED = "images/icons/tree_closed.svg";
    public static final String SORT_ASC = "images/icons/sort_asc.svg";
    public static final String SORT_DESC = "images/icons/sort_desc.svg";
    public static final String INFO = "images/icons/info.svg";
    public static final String WARNING = "images/icons/warning.svg";

    private Images() {
    }
}
