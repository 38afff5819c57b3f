package com.dranotix.ui1;

import com.dranotix.ui1.encoding.EncodingUtilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Groups a list on a column that shows an icon for a yes/no value: the groups are named
 * "title: trueText" and "title: falseText" (just the text when the title is empty), and the
 * header shows the icon.
 */
public class BooleanGroupProvider extends Datatable2GroupProvider {

    private final String title;
    private final String trueText;
    private final String falseText;
    private final Map<String, Boolean> iconToValue = new HashMap<String, Boolean>();
    private final Map<String, String> groupNameToIcon = new HashMap<String, String>();

    public BooleanGroupProvider(String title, String trueText, String falseText) {
        this.title = title == null ? "" : title;
        this.trueText = trueText == null ? "" : trueText;
        this.falseText = falseText == null ? "" : falseText;
    }

    /**
     * Records which value an icon shows. A null value is taken as false.
     */
    public void addIconToTextMap(String icon, Boolean value) {
        boolean b = value != null && value;
        iconToValue.put(icon == null ? "" : icon, b);
        if (icon != null && !icon.isEmpty()) {
            groupNameToIcon.put(textFor(b), icon);
        }
    }

    /** The group name for a value. */
    public String textFor(boolean value) {
        String text = value ? trueText : falseText;
        return title.isEmpty() ? text : title + ": " + text;
    }

    @Override
    public String getGroupName(String value) {
        Boolean b = iconToValue.get(value == null ? "" : value);
        if (b == null) {
            if ("true".equalsIgnoreCase(value)) {
                b = Boolean.TRUE;
            } else if ("false".equalsIgnoreCase(value) || value == null || value.isEmpty()) {
                b = Boolean.FALSE;
            } else {
                return value;
            }
        }
        return textFor(b);
    }

    @Override
    public String getPreHTML(String groupName) {
        String icon = groupNameToIcon.get(groupName);
        if (icon == null) {
            return "";
        }
        return "<img src=\"" + EncodingUtilities.encodeHTML(icon) + "\" width=\"16\" height=\"16\" alt=\"\" /> ";
    }
}
