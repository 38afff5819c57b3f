/*
 * Redirects to one of two alert screens, chosen by a view index stored per administrator, and
 * carries the shareable query parameters into the redirect URL.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.AdminSettingKey;

public class AlertsViewBean extends ScreenBean {
    public static final int VIEW_SUMMARY = 0;
    public static final int VIEW_LIST = 1;

    @Override
    public boolean processRequest() throws ModelException {
        AdminSettingKey alertsViewIndex = new AdminSettingKey(namespace, "alerts.viewIndex");
        // An administrator with no stored index gets 0, which opens the summary screen; any stored
        // value other than 0 or 1 reaches the default branch and fails the request.
        int view = getAdministratorSettingAsInt(alertsViewIndex, 0);

        switch (view) {
        case VIEW_SUMMARY:
            try {
                response.sendRedirect("AlertsSummary.screen?" + getShareableQueryParameters());
            }
            catch (Exception e) {
                // Redirect failures are wrapped so the caller only ever sees a ModelException.
                throw new ModelException(e);
            }
            break;
        case VIEW_LIST:
            try {
                response.sendRedirect("AlertsList.screen?" + getShareableQueryParameters());
            }
            catch (Exception e) {
                throw new ModelException(e);
            }
            break;
        default:
            throw new ModelException("Unknown Alert view");
        }

        return false;
    }

}
