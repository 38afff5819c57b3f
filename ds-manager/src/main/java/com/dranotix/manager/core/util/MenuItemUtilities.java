package com.dranotix.manager.core.util;

import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.ui.MenuItem;

import java.util.Locale;

/**
 * Turns the menu trees that the core builds (MenuItem) into the tree views that screens show
 * (TreeviewItem).
 */
public class MenuItemUtilities
{
    /**
     * The tree view of the menu item and everything below it: each item keeps its ID, object ID,
     * label (in the locale), icon, click handler, open and disabled states.
     *
     * @param withLinks true to make each item that opens a screen a link to it
     */
    public static TreeviewItem convert(MenuItem menuItem, boolean withLinks, Locale locale)
    {
        TreeviewItem item = new TreeviewItem();
        item.setId(menuItem.getId());
        item.setObjectID(menuItem.getObjectID());
        item.setText(menuItem.getLabel(locale));
        if (menuItem.getIcon() != null)
        {
            item.setIcon(menuItem.getIcon().getEffectivePath());
        }
        if (withLinks && menuItem.getScreenPath() != null)
        {
            item.setHref(menuItem.getScreenPath().getEffectivePath());
        }
        if (menuItem.getOnClick() != null)
        {
            item.setOnclick(menuItem.getOnClick());
        }
        item.setOpen(menuItem.isExpanded());
        item.setTextDisabled(menuItem.isDisabled());
        for (MenuItem child : menuItem.getChildren())
        {
            item.addChild(convert(child, withLinks, locale));
        }
        return item;
    }
}
