package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ModalBean;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.NamespaceKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.ui.DashboardWidgetGroup;

import java.util.TreeSet;

/**
 * AddRemoveWidgets.screen
 *
 * Determines which widgets display in the dashboard
 */
public class AddRemoveWidgetsBean extends ModalBean {
    public static final int DIALOG_DEFAULT_WIDTH = 360;
    public static final int DIALOG_DEFAULT_HEIGHT = 380;
    private TreeSet<DashboardBean.NamedWidget> sortedWidgets = null;

    @Override
    public boolean processRequest() throws ModelException {
        // Loaded before the postback is handled, so the list is available even when saving fails.
        sortedWidgets = DashboardBean.Widgets.getSortedWidgets(locale, context);
        if (isPostback()) {
            try {
                for (DashboardBean.Widgets w : DashboardBean.Widgets.values()) {
                    // Every widget is written on each save. The key is dashboard.widget.<key> in
                    // the widget's namespace, which is the key getOpen reads.
                    setAdministratorSettingAsBoolean(new AdminSettingKey(w.getNamespace(), "dashboard.widget." + w.getID().getKey()), getParameterAsBoolean(w.getID().encode()));
                }
                onloadClose();
            } catch (Exception ex) {
                log.error("Error unable to perform operation: ", ex);
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
            }
        }
        return true;
    }

    /**
     * Is the given AdminSetting boolean flag set?
     * @param id Key to use
     * @return true if the widget option is open
     */
    public boolean getOpen(NamespaceKey id) {
        // Must build the same key as processRequest, or saved choices will not show as checked.
        return getAdministratorSettingAsBoolean(new AdminSettingKey(id.getNamespace(), "dashboard.widget." + id.getKey()));
    }

    /**
     * Sorted list of all widgets (alpha order)
     * @return List
     */
    public TreeSet<DashboardBean.NamedWidget> getSortedWidgets() {
        return sortedWidgets;
    }

    /**
     * Should the group be displayed?
     * @param w Dashboard Widget to check
     * @return true if the group should show user
     */
    public boolean displayGroup(DashboardWidgetGroup w) {
    	// Honors the user's choice to hide unlicensed modules. disableGroup ignores that choice
    	// and checks only the context.
    	boolean hideUnlicensedModules = isUserChooseToHideUnlicensedModules();    
    	return w.isGroupVisible(hideUnlicensedModules, context);
    }

    /**
     * Should the group be diabled?
     * @param w widget group to check
     * @return true if the entire group should be disabled
     */
    public boolean disableGroup(DashboardWidgetGroup w) {
        return !w.isGroupVisible(context);
    }
    
    public static int getWidth(ResourceManager rm) {
        // Width is looked up per locale under addRemoveWidgets, with 0 as the default.
        return new CommonBean.Width(rm.getLocale()).screenWidth(CoreNamespace.CNS, "addRemoveWidgets", 0);
    }
}
