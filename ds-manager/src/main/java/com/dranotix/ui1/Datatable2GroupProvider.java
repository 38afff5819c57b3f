package com.dranotix.ui1;

/**
 * A group provider that shows groups plainly: the value is the group name, with no extra HTML,
 * tooltip or action. Subclasses override what they need.
 */
public class Datatable2GroupProvider implements IDatatable2GroupProvider {

    @Override
    public String getGroupName(String value) {
        return value == null ? "" : value;
    }

    @Override
    public String getPreHTML(String groupName) {
        return "";
    }

    @Override
    public String getPostHTML(String groupName) {
        return "";
    }

    @Override
    public String getTooltip(String groupName) {
        return "";
    }

    @Override
    public String getOndoubleclick(String groupName) {
        return "";
    }

    @Override
    public boolean isGroupNameBold(String groupName) {
        return false;
    }

    @Override
    public Integer getIdentifier(String groupName) {
        return null;
    }
}
