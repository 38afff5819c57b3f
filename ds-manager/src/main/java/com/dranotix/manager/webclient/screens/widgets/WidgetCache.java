/*
 * Stores, fetches and removes dashboard widgets in the user's Security object cache under the key
 * instanceID_className.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.ui.AbstractDashboardWidget;

public class WidgetCache {

    public static void cacheWidget(UserContext context, String instanceID, AbstractDashboardWidget w) {
        String className = w.getClass().getName();
        // The key uses the widget's runtime class name from getName, so fetchWidget and
        // removeWidget must pass that same fully qualified name to reach the entry.
        String key = instanceID + "_" + className;
        Security.setCachedObject(context, key, w);
    }
    public static AbstractDashboardWidget fetchWidget(UserContext context, String instanceID, String className){
        String key = instanceID + "_" + className;
        return (AbstractDashboardWidget)Security.getCachedObject(context, key);        
    }
    public static void removeWidget(UserContext context, String instanceID, String className){
        String key = instanceID + "_" + className;
        Security.removeCachedObject(context, key);                
    }
}
