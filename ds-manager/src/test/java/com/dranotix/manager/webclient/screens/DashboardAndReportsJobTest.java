/*
 * Checks dashboard widgets and a report header through the web screens. The tests turn widgets on
 * by posting the add/remove-widgets form, then take each widget's markup out of the dashboard page
 * by its legend. One test writes a memory sample for every manager node and sets both memory
 * thresholds to 1, so that the node's dot must turn red. It restores the thresholds and removes
 * the sample afterwards, even when the check fails. The report test generates a summary over all
 * computers and checks the header line for the computer filter.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * The node status widget shows each manager node by name with its graphs, the software package
 * widget its own markup and the alert status widget its links; a node's memory dot follows
 * thresholds changed just before the load; a report's header describes the computers chosen on
 * the reports screen.
 */
class DashboardAndReportsJobTest {

    /**
     * Returns what lies between the widget's legend and the next closing fieldset. The match is
     * non-greedy and uses DOTALL, so it spans lines but stops at the first fieldset end. A missing
     * widget fails the test and prints the whole dashboard.
     */
    private static String widget(String dashboard, String name) {
        Matcher m = Pattern.compile("<legend>all.widget." + name + "</legend>(.*?)</fieldset>", Pattern.DOTALL).matcher(dashboard);
        assertTrue(m.find(), name + " not shown: " + dashboard);
        return m.group(1);
    }

    @Test
    void widgetsShowTheirNodesMarkupAndLinks() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, "AddRemoveWidgets.screen").body());
        // putAll over the page's hidden fields turns the three widgets on, keeping the other
        // hidden values as the page sent them.
        form.putAll(Map.of("nodeStatus", "true", "softwarePackage", "true", "alertStatus", "true", "command", "SAVE"));
        RunningManager.post(client, "AddRemoveWidgets.screen", form);
        String dashboard = RunningManager.get(client, "Dashboard.screen").body();

        String nodes = widget(dashboard, "nodeStatus");
        // Each node row starts with a header cell that holds a non-empty name, then a data cell.
        assertTrue(nodes.matches("(?s).*<tr><th align=\"left\">[^<]+</th><td>.*"), nodes);
        assertTrue(nodes.contains(".image?\""), nodes);
        // A DisplayInfo@ prefix would be an object's default toString appearing in the widget in
        // place of its text.
        assertFalse(nodes.contains("DisplayInfo@"), nodes);
        assertTrue(widget(dashboard, "softwarePackage").contains("<table style=\"height:160px\">"), dashboard);
        String alerts = widget(dashboard, "alertStatus");
        assertTrue(alerts.contains("<a href=\"javascript:navigateTo(&#39;AlertsList.screen?"), alerts);
        // The alert link must appear as a link, not as its javascript text inside a table cell.
        assertFalse(alerts.contains("<td>javascript:"), alerts);
    }

    /** Sets the memory warning and critical thresholds on the hidden settings screen. */
    private static void memoryThresholds(HttpClient client, String warning, String critical) throws Exception {
        // The setting fields have generated names (___ followed by hex). Each field is found by
        // the title of its row and not by a fixed name.
        String page = RunningManager.get(client, "Hidden.screen").body();
        Map<String, String> form = RunningManager.hiddenFields(page);
        form.put("command", "SAVE");
        // The loop runs twice, once for the warning threshold and once for the critical one, so
        // both are posted in a single save.
        for (String[] setting : new String[][] { { "Warning", warning }, { "Critical", critical } }) {
            Matcher field = Pattern.compile("title=\"settings.configuration.memory" + setting[0]
                    + "Threshold\">[^<]*</th>\\s*<td><input type=\"hidden\" name=\"(___[0-9a-f]+)_Flag\"").matcher(page);
            assertTrue(field.find(), page);
            // The _Flag field set to true goes with the new value posted for the setting.
            form.put(field.group(1) + "_Flag", "true");
            form.put(field.group(1), setting[1]);
        }
        RunningManager.post(client, "Hidden.screen", form);
    }

    @Test
    void theNodesMemoryDotFollowsTheThresholdsOfTheSameLoad() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, "AddRemoveWidgets.screen").body());
        form.putAll(Map.of("nodeStatus", "true", "command", "SAVE"));
        RunningManager.post(client, "AddRemoveWidgets.screen", form);
        // a sample of the node at half its memory (uptime -1 marks it), shown without a dot
        RunningManager.updateDatabase("INSERT INTO jvmstats (managernodeid, time, uptime, cpuusage, heapsize, heapused, nonheapsize, nonheapused,"
                + " nativememoryused, nativememorypercentused, livethreads, daemonthreads, peakthreads, threadsstarted, gccount, gctime)"
                + " SELECT managernodeid, ?, -1, 0, 0, 0, 0, 0, 0, 50, 0, 0, 0, 0, 0, 0 FROM managernodes", new Timestamp(System.currentTimeMillis()));
        // The dashboard is loaded once while the old thresholds still hold, so the load after the
        // change is the one that must follow them.
        RunningManager.get(client, "Dashboard.screen");
        // The sample's memory figure is 50, above both thresholds of 1, so the critical case
        // applies and the dot must be red.
        memoryThresholds(client, "1", "1");
        try {
            String nodes = widget(RunningManager.get(client, "Dashboard.screen").body(), "nodeStatus");
            assertTrue(Pattern.compile("</td><td><img src=\"[^\"]*red\\.asvg\"").matcher(nodes).find(), nodes);
        } finally {
            // The thresholds go back to 70 and 90, and the samples marked with uptime -1 are
            // deleted, even when the check fails.
            memoryThresholds(client, "70", "90");
            RunningManager.updateDatabase("DELETE FROM jvmstats WHERE uptime = -1");
        }
    }

    @Test
    void theReportHeaderDescribesTheComputers() throws Exception {
        HttpClient client = RunningManager.signedIn();
        // A LinkedHashMap keeps the fields in the order they are put.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("command", "GENERATE");
        fields.put("reportTemplates", "SummaryReport");
        fields.put("format", "4");
        fields.put("hostFilter", "0");
        String rtf = RunningManager.submit(client, ReportsJobTest.reports(client), fields).body();
        assertTrue(rtf.contains("Computers: scheduledTask.hostFilter.allHosts"), rtf);
        // The text HostFilter[ would be the filter object's own string in place of its
        // description.
        assertFalse(rtf.contains("HostFilter["), rtf);
    }
}
