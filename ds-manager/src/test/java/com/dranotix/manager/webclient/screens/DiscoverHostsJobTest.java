/*
 * Drives host discovery end to end against a running manager through its web screens and APIs. A
 * helper posts a range discovery to the discover screen and then polls the status bar until no
 * discovery entry is left, so results are read only after the queued request has finished. The
 * tests check that overlapping runs add each answering address once, that a large running
 * discovery stops when cancelled through the status bar path, and that a discover-computers task
 * run at once adds its computers.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
 * Computers are discovered through the discover-computers screen: the addresses of the range that
 * answer are added to the chosen group, those already known are left out, the request leaves the queue
 * and is in the system events. A running discovery is shown in the application's status bar with its cancel
 * path, which stops it.
 */
class DiscoverHostsJobTest {

    /**
     * Submits a range discovery for the group, with name resolution off, and blocks until it
     * finishes; the smartClose(); call in the reply shows the screen accepted the request.
     */
    private static void discover(HttpClient client, String from, String to, int groupID) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("command", "SAVE");
        fields.put("type", "range");
        fields.put("iPRangeFrom", from);
        fields.put("iPRangeTo", to);
        fields.put("resolveIPs", "false");
        fields.put("hostGroupID", String.valueOf(groupID));
        assertTrue(RunningManager.submit(client, "DiscoverHosts.screen?hostGroupID=" + groupID, fields).body().contains("smartClose();"));
        String status = "";
        // Polls at most 60 times, 500 ms apart, so about 30 seconds, for the status bar to stop
        // listing a discovery entry; the last status text goes into the failure message.
        for (int i = 0; i < 60; i++) {
            status = RunningManager.get(client, "rest/statusbar/get").body();
            if (!status.contains(".discovery\"")) {
                return;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("the discovery is still queued: " + status);
    }

    @Test
    void answeringAddressesAreAddedToTheGroupOnce() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.submit(client, "AddHostGroup.screen", Map.of("command", "SAVE", "name", "S06 Discovered"));
        int groupID = ComputersJobTest.choiceID(RunningManager.get(client, "DiscoverHosts.screen").body(), "hostGroupID", "S06 Discovered");

        discover(client, "127.0.18.1", "127.0.18.2", groupID);
        // The second range overlaps the first on .1 and .2 and adds .3, so the count check below
        // shows that already-known addresses are not added again.
        discover(client, "127.0.18.1", "127.0.18.3", groupID);

        String list = RunningManager.get(client, "Hosts.screen?hostGroupID=" + groupID).body();
        for (int i = 1; i <= 3; i++) {
            Matcher rows = Pattern.compile(">127\\.0\\.18\\." + i + "<").matcher(list);
            int count = 0;
            while (rows.find()) {
                count++;
            }
            assertEquals(1, count, "rows of 127.0.18." + i + " in the group: " + list);
        }
        assertTrue(RunningManager.get(client, "Events.screen").body().contains("<td>172</td>"), "no discovery requested event");
    }

    @Test
    void aRunningDiscoveryIsShownInTheStatusBarAndCancelledFromIt() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String shell = RunningManager.get(client, "Application.screen").body();
        // The shell must carry the status bar, the script that polls rest/statusbar/get, the
        // cancel built from rest/statusbar plus the entry's cancelPath, and the timer that
        // reschedules the poll.
        assertTrue(shell.contains("<div id=\"statusBar\">") && shell.contains("'rest/statusbar/get?t='")
                && shell.contains("'rest/statusbar' + cancelPath") && shell.contains("window.setTimeout(refreshStatus, statusReloadIn)"), shell);

        RunningManager.submit(client, "AddHostGroup.screen", Map.of("command", "SAVE", "name", "S06 Cancelled"));
        int groupID = ComputersJobTest.choiceID(RunningManager.get(client, "DiscoverHosts.screen").body(), "hostGroupID", "S06 Cancelled");
        Map<String, String> fields = new LinkedHashMap<>(Map.of("command", "SAVE", "type", "range", "iPRangeFrom", "127.0.28.1",
                "iPRangeTo", "127.0.29.254", "resolveIPs", "false", "hostGroupID", String.valueOf(groupID)));
        RunningManager.submit(client, "DiscoverHosts.screen?hostGroupID=" + groupID, fields);
        String status = RunningManager.get(client, "rest/statusbar/get").body();
        assertTrue(status.contains("{\"text\":\"status.singular.discovery\",\"cancelPath\":\"/delete/discovery\"}"), status);

        // Joining rest/statusbar with the cancelPath /delete/discovery gives the same request the
        // shell's cancel builds.
        assertEquals(200, RunningManager.get(client, "rest/statusbar/delete/discovery").statusCode());
        assertFalse(RunningManager.get(client, "rest/statusbar/get").body().contains(".discovery\""));
        // Two counts a second apart must match, showing no more computers are added after the
        // cancel.
        Thread.sleep(1000);
        int added = discovered(client, groupID);
        Thread.sleep(1000);
        assertEquals(added, discovered(client, groupID), "the discovery goes on");
        // Fewer than 508 computers shows the run stopped before it covered the whole range.
        assertTrue(added < 508, "the discovery ran to its end");
    }

    private static int discovered(HttpClient client, int groupID) throws Exception {
        // Counts address cells in either range by splitting on their prefix: the limit of -1 keeps
        // trailing empty pieces, so n matches give n + 1 pieces; two rows give three pieces and a
        // result of 2.
        return RunningManager.get(client, "Hosts.screen?hostGroupID=" + groupID).body().split(">127\\.0\\.2[89]\\.", -1).length - 1;
    }

    @Test
    void aDiscoverComputersTaskRunNowAddsTheComputers() throws Exception {
        Map<String, String> session = RunningManager.apiSignIn();
        assertEquals(200, RunningManager.api("POST", "scheduledtasks", session,
                "{\"name\":\"S06 discovery\",\"type\":\"discover-computers\",\"enabled\":true,\"runNow\":true,\"scheduleDetails\":{\"timeZone\":\"UTC\","
                        + "\"recurrenceType\":\"daily\",\"dailyScheduleParameters\":{\"startTime\":1800000000000,\"frequencyType\":\"everyday\"}},"
                        + "\"discoverComputersTaskParameters\":{\"discoveryType\":\"masked-ip\",\"ip\":\"127.0.18.8\",\"ipmask\":\"31\",\"resolveIPs\":false}}")
                .statusCode());
        String computers = "";
        // Polls the computers API at most 60 times, 500 ms apart, stopping early once the second
        // address is listed.
        for (int i = 0; i < 60 && !computers.contains("\"hostName\":\"127.0.18.9\""); i++) {
            Thread.sleep(500);
            computers = RunningManager.api("GET", "computers", session, null).body();
        }
        assertTrue(computers.contains("\"hostName\":\"127.0.18.8\"") && computers.contains("\"hostName\":\"127.0.18.9\""), computers);
    }
}
