package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.commoncore.util.SecurityUpdateUtilities;
import com.dranotix.manager.core.Version;
import com.dranotix.manager.start.AgentStandInProcess;
import com.dranotix.manager.start.RunningManager;

/**
 * The security updates screens. The relays fetch the updates from the update servers. Without
 * a relay the screen shows that there are no relays, and the rule, pattern and component update
 * wizards end with their own "no relays" message; with the agent stand-in as a relay (removed
 * again), the check for updates ends with the relay's status and lists the relay's component.
 * The screen's refresh tells the software list's last download apart from its last check.
 * Applying a security update leaves a port list that the administrator edited as it is.
 */
class SecurityUpdatesJobTest {

    @Test
    void checkForUpdatesThroughTheStandInRelayEndsWithTheRelaysStatus() throws Exception {
        AgentStandInProcess relay = new AgentStandInProcess();
        Files.writeString(Files.createDirectories(relay.dir().resolve("state/components")).resolve("engine-7.1.bin"), "engine");
        relay.start("--capabilities", "14");
        HttpClient client = RunningManager.signedIn();
        String sID = RunningManager.restSignIn();
        RunningManager.addComputer(client, "127.0.0.2");
        String hostID = String.valueOf(RunningManager.rowID(RunningManager.get(client, "Hosts.screen").body(), "127.0.0.2"));
        Matcher group = Pattern.compile("\"id\":(\\d+)").matcher(RunningManager.rest("POST", "relay-groups", sID,
                "{\"CreateRelayGroupRequest\":{\"relayGroup\":{\"name\":\"Stand-in relays\"}}}").body());
        assertTrue(group.find());
        try {
            RunningManager.submit(client, "Hosts.screen", Map.of("command", "ACTIVATEAGENTS", "cmdArguments", hostID));
            // activated, it reports the relay bit and is a relay, which is moved into the group
            AgentStandInProcess.await(() -> RunningManager.rest("POST", "relays/" + hostID, sID,
                    "{\"ModifyRelayRequest\":{\"relay\":{\"relayGroupID\":" + group.group(1) + "}}}").statusCode(), code -> code == 200);

            assertEquals("downloadPatternsWizard.success", summary("DownloadPatternsWizard.screen"));
            assertTrue(relay.output().contains("UpdateComponents: no newer components than the 1 it holds"), relay.output());
            // the component it holds, on the relay, among the components of the relays (opened from the screen)
            String page = RunningManager.get(client, "SecurityUpdates.screen").body();
            String components = RunningManager.get(client, RunningManager.opener(page, "PatternUpdates")).body();
            assertTrue(components.contains("<td>engine</td><td></td><td>7.1</td><td>7.1</td>"), components);
            assertTrue(Pattern.compile("check\\.asvg\" alt=\"\"/> securityUpdates\\.relay\\.success</td></tr>\\s*<tr><th[^>]*>securityUpdates\\.lastCheck</th>"
                    + "<td><img src=\"[^\"]*check\\.asvg\"").matcher(page).find(), page);
        } finally {
            RunningManager.submit(client, "Hosts.screen", Map.of("command", "DELETE", "cmdArguments", hostID));
            relay.close();
            assertEquals(204, RunningManager.rest("DELETE", "relay-groups/" + group.group(1), sID, null).statusCode());
        }
    }

    @Test
    void securityUpdatesScreenShowsThatNoRelayIsThere() throws Exception {
        String page = RunningManager.get(RunningManager.signedIn(), "SecurityUpdates.screen").body();
        assertTrue(page.contains("securityUpdates.relay.noRelays"), page);
    }

    @Test
    void theRefreshShowsTheSoftwareListsDownloadStateApartFromItsCheck() throws Exception {
        assertEquals(204, RunningManager.rest("DELETE", "suspicious-objects", RunningManager.restSignIn(), null).statusCode());
        // checked for updates, but cleared since, so nothing is downloaded
        RunningManager.updateDatabase("UPDATE suspiciousobjectlists SET lastquerydate = now()");
        try {
            String xml = RunningManager.get(RunningManager.signedIn(), "SecurityUpdatesRPC.rpc").body();
            assertTrue(Pattern.compile("soListLastCheckForUpdatesIcon=\"[^\"]*check\\.asvg\"").matcher(xml).find(), xml);
            assertTrue(Pattern.compile("soListLastDownloadedIcon=\"[^\"]*warning\\.asvg\"").matcher(xml).find(), xml);
        } finally {
            RunningManager.updateDatabase("UPDATE suspiciousobjectlists SET lastquerydate = NULL");
        }
    }

    @Test
    void applyingAnUpdateLeavesAPortListTheAdministratorEdited() throws Exception {
        Map<String, String> session = RunningManager.apiSignIn();
        String created = RunningManager.api("POST", "portlists", session, "{\"name\":\"G2 edited list\",\"items\":[\"1058\"]}").body();
        Matcher id = Pattern.compile("\"ID\"\\s*:\\s*(\\d+)").matcher(created);
        assertTrue(id.find(), created);
        int portListID = Integer.parseInt(id.group(1));
        // the list came with an earlier update (its TBUID and version) and was edited since through /api
        String tbuid = "6C1D2E3F-0000-4000-8000-00000000C058";
        RunningManager.updateDatabase("UPDATE portlists SET tbuid = ?, version = '1' WHERE portlistid = ?", tbuid, portListID);
        String update = "<SecurityUpdate Version=\"20.0.0.5858\" Available=\"" + System.currentTimeMillis() + "\" Scheme=\"1\"><PortList><TBUID>" + tbuid
                + "</TBUID><Version>2</Version><Name>G2 edited list</Name><Description></Description><Items>2058</Items></PortList></SecurityUpdate>";
        int suite = new Version(Version.productVersionString()).getMajorVersion();
        RunningManager.updateDatabase("INSERT INTO vulnerabilityshieldupdates (vulnerabilityshieldupdateid, version, suite, license, available, updatefile)"
                + " VALUES (550058, '20.0.0.5858', ?, '', now(), ?)", suite, SecurityUpdateUtilities.encrypt(
                        new SecurityUpdateUtilities.SecurityUpdateWrapper(update.getBytes(StandardCharsets.UTF_8), "v2;" + suite), 2));
        try {
            HttpClient client = RunningManager.signedIn();
            Map<String, String> wizard = RunningManager.hiddenFields(RunningManager.get(client, "ApplyUpdateWizard.screen?vulnerabilityShieldUpdateID=550058").body());
            RunningManager.awaitProgress(client, wizard.get("guid")); // the preview
            wizard.put("command", "NEXTORFINISH");
            wizard = RunningManager.hiddenFields(RunningManager.post(client, "ApplyUpdateWizard.screen", wizard).body());
            wizard.put("command", "NEXTORFINISH");
            wizard = RunningManager.hiddenFields(RunningManager.post(client, "ApplyUpdateWizard.screen", wizard).body());
            RunningManager.awaitProgress(client, wizard.get("guid")); // the apply
            wizard.put("command", "NEXTORFINISH");
            String result = RunningManager.post(client, "ApplyUpdateWizard.screen", wizard).body();
            assertTrue(result.contains("applyUpdateWizard.summarySuccess"), result);

            String list = RunningManager.api("GET", "portlists/" + portListID, session, null).body();
            assertTrue(list.contains("\"1058\"") && !list.contains("2058"), list);
        } finally {
            RunningManager.api("DELETE", "portlists/" + portListID, session, null);
            RunningManager.updateDatabase("DELETE FROM vulnerabilityshieldupdates WHERE version = '20.0.0.5858'");
        }
    }

    @Test
    void ruleDownloadWizardReportsThatNoRelayCanDownload() throws Exception {
        assertEquals("downloadRulesWizard.error.noRelays", summary("DownloadRulesWizard.screen"));
    }

    @Test
    void patternDownloadWizardReportsThatNoRelayCanDownload() throws Exception {
        assertEquals("downloadPatternsWizard.error.noRelays", summary("DownloadPatternsWizard.screen"));
    }

    @Test
    void componentUpdateWizardReportsThatNoRelayCanUpdate() throws Exception {
        assertEquals("error.iau.noRelayToUpdate", summary("ComponentUpdateWizard.screen"));
    }

    /**
     * Starts the wizard, waits for its relay update and returns the first line of its result page.
     */
    private static String summary(String wizard) throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> start = RunningManager.hiddenFields(RunningManager.get(client, wizard).body());
        start.put("command", "NEXTORFINISH");
        Map<String, String> progress = RunningManager.hiddenFields(RunningManager.post(client, wizard, start).body());
        RunningManager.awaitProgress(client, progress.get("guid"));
        progress.put("command", "NEXTORFINISH");
        return RunningManager.post(client, wizard, progress).body().replaceFirst("(?s).*?</h1>.*?<p>([^<]*)</p>.*", "$1");
    }
}
