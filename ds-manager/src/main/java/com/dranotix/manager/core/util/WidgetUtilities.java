package com.dranotix.manager.core.util;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.AdministratorSetting;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ScreenPath;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.DashboardWidgetLayout;

import java.sql.SQLException;
import java.util.Map;

/**
 * Links from dashboard widgets to the screens behind them, with the widget's computers (host
 * filter) passed on, and the dashboard every administrator of a tenant starts with.
 */
public final class WidgetUtilities {

    /** The administrator setting holding the dashboard's layout ("widget,x,y|..."). */
    public static final String LAYOUT_KEY = "dashboard.layout";

    private WidgetUtilities() {
    }

    /**
     * The screen with the query and the filter's parameters (hostFilter=...).
     */
    public static ScreenPath screenPathForHostFilter(Namespace namespace, String screenName, String query, HostFilter hostFilter) {
        return new ScreenPath(namespace, screenName, join(query, hostFilter == null ? "" : hostFilter.getQueryParams()));
    }

    /**
     * A "javascript:" link that shows the screen, with the query and the filter's parameters, in
     * the content frame.
     */
    public static String queryForHostFilter(Namespace namespace, String screenName, String query, HostFilter hostFilter, ILimitedContext context) {
        return "javascript:" + MenuFactory.getNavigateTo(screenPathForHostFilter(namespace, screenName, query, hostFilter), context);
    }

    static String join(String query, String more) {
        String a = query == null ? "" : query;
        String b = more == null ? "" : more;
        if (a.isEmpty()) {
            return b;
        }
        if (b.isEmpty()) {
            return a;
        }
        return a + "&" + b;
    }

    /**
     * Makes the registered default layout the tenant's default dashboard: the widgets of the
     * layouts (those of modules the tenant is licensed for) open at their places. Administrators
     * without their own values (after resetAdministratorSettingsFor) see it.
     */
    public static void createInitialLayout(TNSession session) throws SQLException {
        ILimitedContext context = session.getContext();
        Map<AdminSettingKey, AdministratorSetting> settings = AdministratorSetting.getSettings(session);
        StringBuilder layout = new StringBuilder();
        for (DashboardWidgetLayout widget : DashboardWidgetLayout.getAllLayouts()) {
            if (widget.getModuleCode() != null && !ManagerGlobals.isLicensed(widget.getModuleCode(), context)) {
                continue;
            }
            if (layout.length() > 0) {
                layout.append('|');
            }
            layout.append(widget.getWidgetID().toString()).append(',').append(widget.getX()).append(',').append(widget.getY());
            AdministratorSetting.insertAdministratorSetting(session, widget.getNamespace(), "dashboard.widget." + widget.getKey(), "true",
                    settings, true);
        }
        AdministratorSetting.insertAdministratorSetting(session, CoreNamespace.CNS, LAYOUT_KEY, layout.toString(), settings, true);
        Security.clearAdministratorSettingCacheForTenant(context);
    }
}
