package com.dranotix.ui1;

/**
 * Tells a grouped data table how to show its groups. A group is named by the text of the grouped
 * column's value (see {@link #getGroupName(String)}); the other methods receive that name.
 */
public interface IDatatable2GroupProvider {

    /**
     * @param value the text of the grouped column's value in a row ("" for none)
     * @return the name the group of that value is shown (and ordered) under
     */
    String getGroupName(String value);

    /** HTML written before the group name in the group header (not encoded). */
    String getPreHTML(String groupName);

    /** HTML written after the group name in the group header (not encoded). */
    String getPostHTML(String groupName);

    /** The tooltip of the group header; "" for none. */
    String getTooltip(String groupName);

    /** The script run on a double click on the group header; "" for none. */
    String getOndoubleclick(String groupName);

    boolean isGroupNameBold(String groupName);

    /** An identifier of the object the group stands for, or null. */
    Integer getIdentifier(String groupName);
}
