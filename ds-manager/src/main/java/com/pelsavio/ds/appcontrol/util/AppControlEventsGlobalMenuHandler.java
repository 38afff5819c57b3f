/*
 * Menu item for the app control plugin that resolves its icon and optional target screen within
 * the plugin's namespace before handing them to MenuItem.
 */
package com.pelsavio.ds.appcontrol.util;

import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.MutableScreenPath;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ui.MenuItem;

public class AppControlEventsGlobalMenuHandler extends MenuItem {

    public AppControlEventsGlobalMenuHandler(String id, Integer oID, Resource resource, String iconPath, String screenName) {
        // With a null screenName no screen path is built, giving an item with no target screen;
        // otherwise the screen path gets an empty query string.
        super(id, oID, resource,
                new AssetPath(AppControlPluginConstants.NAMESPACE, iconPath),
                screenName == null ? null : new MutableScreenPath(AppControlPluginConstants.NAMESPACE, screenName, ""));
    }

    public AppControlEventsGlobalMenuHandler(String id, Integer oID, Resource resource, String iconPath, String screenName, String queryString) {
        super(id, oID, resource,
                new AssetPath(AppControlPluginConstants.NAMESPACE, iconPath),
                new MutableScreenPath(AppControlPluginConstants.NAMESPACE, screenName, queryString));
    }

}
