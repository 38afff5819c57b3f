/*
 * Checks through the web screens that the widgets ticked in the add/remove-widgets dialog show on
 * the dashboard and stay ticked when the dialog reopens, and that a named dashboard tab can be
 * added.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * The widgets chosen in the add/remove-widgets dialog show on the dashboard, and a new
 * dashboard tab can be added.
 */
class DashboardJobTest {

    @Test
    void chosenWidgetsShowOnTheDashboard() throws Exception {
        HttpClient client = RunningManager.signedIn();
        // The form starts from the dialog's hidden fields, so only the two widgets and the command
        // are added.
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, "AddRemoveWidgets.screen").body());
        form.put("myAccount", "true");
        form.put("eventHistory", "true");
        form.put("command", "SAVE");
        // The page sent back after the save calls smartClose(), which is taken as the sign that
        // the save went through.
        assertTrue(RunningManager.post(client, "AddRemoveWidgets.screen", form).body().contains("smartClose();"));

        String dashboard = RunningManager.get(client, "Dashboard.screen").body();
        assertTrue(dashboard.contains("<legend>all.widget.myAccount</legend>"), dashboard);
        // The My Account widget shows the signed-in user's name in a cell.
        assertTrue(dashboard.contains("<td>" + RunningManager.USERNAME + "</td>"), dashboard);
        assertTrue(dashboard.contains("<legend>all.widget.eventHistory</legend>"), dashboard);
        // Reopening the dialog must show My Account still ticked.
        assertTrue(RunningManager.get(client, "AddRemoveWidgets.screen").body().contains("id=\"myAccount\" checked=\"checked\""));
    }

    @Test
    void aNewDashboardTabIsAdded() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, "Dashboard.screen").body());
        // The new tab is added from the dashboard's own form. The reply page must show the tab's
        // name in bold.
        form.put("command", "ADDNEWDASHBOARD");
        form.put("newDashboardName", "J1 Board");
        String dashboard = RunningManager.post(client, "Dashboard.screen", form).body();
        assertTrue(dashboard.contains("<b>J1 Board</b>"), dashboard);
    }
}
