package com.pelsavio.ds.network.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * The modules' event pages: a firewall packet log (one that never repeated, so it has no end date),
 * an integrity event, a log inspection event and an application control event that a computer's
 * agent reported are listed on their pages with the computer's name, and the packet log viewer
 * shows its details. A computer's integrity events button of Computers lists that computer's events
 * only. Agents are outside this machine, so their events are written to the database.
 */
class ModuleEventsJobTest {

    private static final String HOST = "m-events.example.invalid";
    private static final String OF_HOST = " from hosts where hostname = ?";

    private static String row(String page, String marker) {
        int at = page.indexOf(marker);
        assertTrue(at > 0, marker + " not listed: " + page);
        int start = page.lastIndexOf("<tr", at);
        return page.substring(start, page.indexOf("</tr>", at));
    }

    @Test
    void agentEventsAreListedOnTheModulesEventPages() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.addComputer(client, HOST);
        assertEquals(1, RunningManager.updateDatabase("insert into packetlogs (logdate, hostid, direction, interface, frame, sourcemac, "
                + "destinationmac, protocol, flags, sourceip, sourceport, destinationip, destinationport, packetsize, type, action, "
                + "repeatcount, flow, status, dataflags, origin) select localtimestamp, hostid, 0, '', 2048, '', '', 6, '', ?, 4444, "
                + "'192.0.2.1', 23, 60, 1, 2, 1, -1, 0, 0, 0" + OF_HOST, "192.0.2.77", HOST));
        assertEquals(1, RunningManager.updateDatabase("insert into integrityevents (logdate, hostid, status, integrityruleid, change, "
                + "severity, type, keyy, origin, fasthash) select localtimestamp, hostid, -1, 0, 3, 2, 'File', ?, 0, ''" + OF_HOST,
                "/etc/m-events.conf", HOST));
        assertEquals(1, RunningManager.updateDatabase("insert into loginspectionevents (logdate, hostid, loginspectionruleid, ossec_ruleid, "
                + "ossec_level, ossec_groups, ossec_hostname, ossec_programname, ossec_log, ossec_location, ossec_sourceip, "
                + "ossec_sourceport, ossec_destinationip, ossec_destinationport, ossec_protocol, ossec_action, ossec_sourceuser, "
                + "ossec_destinationuser, ossec_id, ossec_status, ossec_command, ossec_url, ossec_data, ossec_systemname, "
                + "ossec_fulllog, ossec_description, origin) select localtimestamp, hostid, 0, 100000, 5, 'authentication_failed', '', "
                + "'sshd', '', '/var/log/auth.log', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', ?, 0" + OF_HOST,
                "M-events failed login", HOST));
        assertEquals(1, RunningManager.updateDatabase("insert into appcontrolevents (logdate, hostid, operation, blockreason, path, "
                + "filename, filesize, sha256, sha1, md5, processid, username, userid, groupname, groupid, origin, repeatcount, "
                + "aggregationtype) select localtimestamp, hostid, 1, 1, '/usr/local/bin/', ?, 1234, '', '', '', 42, 'root', '0', "
                + "'root', '0', 0, 1, 0" + OF_HOST, "m-events-tool", HOST));

        String packetLogs = RunningManager.get(client, "com.pelsavio.ds.network--PacketLogs.screen").body();
        String packetLog = row(packetLogs, "<td>192.0.2.77</td>");
        assertTrue(packetLog.contains("<td>" + HOST + "</td>"), packetLog);
        int idAt = packetLog.indexOf("data-id=\"") + 9;
        String viewer = RunningManager.get(client, "com.pelsavio.ds.network--PacketLogViewer.screen?packetLogID="
                + packetLog.substring(idAt, packetLog.indexOf('"', idAt))).body();
        assertTrue(viewer.contains("192.0.2.77") && viewer.contains("192.0.2.1"), viewer);

        assertTrue(row(RunningManager.get(client, "com.pelsavio.ds.integrity--IntegrityEvents.screen").body(), "/etc/m-events.conf")
                .contains("<td>" + HOST + "</td>"));
        assertTrue(row(RunningManager.get(client, "com.pelsavio.ds.loginspection--LogInspectionEvents.screen").body(), "M-events failed login")
                .contains("<td>" + HOST + "</td>"));
        assertTrue(row(RunningManager.get(client, "com.pelsavio.ds.appcontrol--AppControlEvents.screen").body(), "<td>m-events-tool</td>")
                .contains("<td>" + HOST + "</td>"));
    }

    @Test
    void theComputersButtonListsItsOwnIntegrityEvents() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String host = "m-events-own.example.invalid";
        RunningManager.addComputer(client, host);
        String hosts = RunningManager.get(client, "Hosts.screen").body();
        int hostID = RunningManager.rowID(hosts, host);
        // its own event, and one of a computer no longer there
        for (Object[] event : new Object[][] { { 0, "/etc/m-events-own.conf" }, { 100000, "/etc/m-events-gone.conf" } }) {
            assertEquals(1, RunningManager.updateDatabase("insert into integrityevents (logdate, hostid, status, integrityruleid, change, "
                    + "severity, type, keyy, origin, fasthash) select localtimestamp, hostid + ?, -1, 0, 3, 2, 'File', ?, 0, ''" + OF_HOST,
                    event[0], event[1], host));
        }
        // the button opens its page for the selected row as the console's openForSelected does: page, then parameter=ID
        Matcher button = Pattern.compile("openForSelected\\(&#39;(com\\.pelsavio\\.ds\\.integrity--IntegrityEvents\\.screen[^']*?)&#39;,&#39;(\\w+)&#39;")
                .matcher(hosts);
        assertTrue(button.find(), hosts);
        String events = RunningManager.get(client, button.group(1) + "&" + button.group(2) + "=" + hostID).body();
        assertTrue(row(events, "/etc/m-events-own.conf").contains("<td>" + host + "</td>") && !events.contains("/etc/m-events-gone.conf"), events);
        // the filter is kept for the administrator's later lists: back to all computers
        RunningManager.get(client, "com.pelsavio.ds.integrity--IntegrityEvents.screen?hostFilter=0");
    }
}
