package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * The node status widget shows each manager node by name with its graphs, the software package
 * widget its own markup and the alert status widget its links; a report's header describes the
 * computers chosen on the reports screen.
 */
class DashboardAndReportsJobTest {

    private static String widget(String dashboard, String name) {
        Matcher m = Pattern.compile("<legend>all.widget." + name + "</legend>(.*?)</fieldset>", Pattern.DOTALL).matcher(dashboard);
        assertTrue(m.find(), name + " not shown: " + dashboard);
        return m.group(1);
    }

    @Test
    void widgetsShowTheirNodesMarkupAndLinks() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, "AddRemoveWidgets.screen").body());
        form.putAll(Map.of("nodeStatus", "true", "softwarePackage", "true", "alertStatus", "true", "command", "SAVE"));
        RunningManager.post(client, "AddRemoveWidgets.screen", form);
        String dashboard = RunningManager.get(client, "Dashboard.screen").body();

        String nodes = widget(dashboard, "nodeStatus");
        assertTrue(nodes.matches("(?s).*<tr><th align=\"left\">[^<]+</th><td>.*"), nodes);
        assertTrue(nodes.contains(".image?\""), nodes);
        assertFalse(nodes.contains("DisplayInfo@"), nodes);
        assertTrue(widget(dashboard, "softwarePackage").contains("<table style=\"height:160px\">"), dashboard);
        String alerts = widget(dashboard, "alertStatus");
        assertTrue(alerts.contains("<a href=\"javascript:navigateTo(&#39;AlertsList.screen?"), alerts);
        assertFalse(alerts.contains("<td>javascript:"), alerts);
    }

    @Test
    void theReportHeaderDescribesTheComputers() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("command", "GENERATE");
        fields.put("reportTemplates", "SummaryReport");
        fields.put("format", "4");
        fields.put("hostFilter", "0");
        String rtf = RunningManager.submit(client, ReportsJobTest.reports(client), fields).body();
        assertTrue(rtf.contains("Computers: scheduledTask.hostFilter.allHosts"), rtf);
        assertFalse(rtf.contains("HostFilter["), rtf);
    }
}
