package com.dranotix.manager.webclient.screens;

import static com.dranotix.manager.start.AgentStandInProcess.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.dranotix.manager.start.AgentStandInProcess;
import com.dranotix.manager.start.RunningManager;

/**
 * The agent jobs of Computers > Actions, run against the agent stand-in (stubs/agent) started as a
 * process of its own on the manager's agent port, in the order a user takes them with one computer:
 * activate, send the policy, get the events, view them, clear the warnings, check the status, the
 * heartbeat, the computer's diagnostic package, update its components and roll them back (each
 * listed on its Updates page), deactivate; first, the activation of a computer added before its
 * agent listened.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentActionsJobTest {

    private static HttpClient client;
    private static AgentStandInProcess standIn;
    private static int hostID;

    @BeforeAll
    static void setUp() throws Exception {
        client = RunningManager.signedIn();
        standIn = new AgentStandInProcess();
        Files.writeString(standIn.dir().resolve("events.txt"), "7001 192.0.2.7|22,80,443\n");
        standIn.start();
    }

    @AfterAll
    static void tearDown() throws Exception {
        standIn.close();
    }

    private static String output() throws Exception {
        return standIn.output();
    }

    /** The computer's row of the computers list. */
    private static String row() throws Exception {
        String hosts = RunningManager.get(client, "Hosts.screen").body();
        String row = hosts.substring(hosts.indexOf("data-id=\"" + hostID + "\""));
        return row.substring(0, row.indexOf("</tr>"));
    }

    private static void action(String command) throws Exception {
        RunningManager.submit(client, "Hosts.screen", Map.of("command", command, "cmdArguments", String.valueOf(hostID)));
    }

    private static String lastAgentCommunication(Map<String, String> api) throws Exception {
        Matcher m = Pattern.compile("\"lastAgentCommunication\":(\\d+)").matcher(RunningManager.api("GET", "computers/" + hostID + "?expand=none", api, null).body());
        return m.find() ? m.group(1) : "";
    }

    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    @Order(0)
    void activateReachesAComputerAddedBeforeItsAgentListened() throws Exception {
        standIn.stop();
        RunningManager.addComputer(client, "127.0.0.9");
        hostID = RunningManager.rowID(RunningManager.get(client, "Hosts.screen").body(), "127.0.0.9");
        assertTrue(row().contains("all.agentStates.titles.noAgent"), row());

        // nothing listens yet: the activation reports its own error; the computer, never activated, is not offline
        action("ACTIVATEAGENTS");
        String failed = await(AgentActionsJobTest::row, r -> r.contains("all.systemEvents.titles.agentActivateFailed"));
        assertTrue(failed.contains("all.agentStates.titles.noAgent") && !failed.contains("all.systemEvents.titles.agentOffline"), failed);

        standIn.start();
        action("ACTIVATEAGENTS");
        await(AgentActionsJobTest::row, r -> r.contains("all.agentStates.titles.managedOnline") && !r.contains("all.systemEvents.titles.agentActivateFailed"));
        // the stand-in forgets this computer's manager, so that the next computer finds it waiting for activation
        action("DEACTIVATEAGENTS");
        await(AgentActionsJobTest::row, r -> r.contains("all.agentStates.titles.deactivated"));
    }

    @Test
    @Order(1)
    void activateMakesTheStandInTheComputersManagedAgent() throws Exception {
        RunningManager.addComputer(client, "127.0.0.1");
        hostID = RunningManager.rowID(RunningManager.get(client, "Hosts.screen").body(), "127.0.0.1");
        assertTrue(row().contains("all.agentStates.titles.activationRequired"), row());

        action("ACTIVATEAGENTS");
        await(AgentActionsJobTest::row, r -> r.contains("all.agentStates.titles.managedOnline"));
        String printed = output().substring(output().lastIndexOf("deactivated; forgets"));
        Matcher guid = Pattern.compile("activated by the manager at \\S+ as (\\S+)").matcher(printed);
        assertTrue(guid.find(), printed);
        // its credentials name its GUID, issued by the manager's agent issuer; with them the manager's CA
        assertTrue(printed.contains("took its credentials: CN=" + guid.group(1) + " issued by CN="), printed);
        assertTrue(printed.contains("took the manager's CA certificate CN="), printed);
        // the platform it reports, on the computer
        Matcher platform = Pattern.compile("\"platform\":\"([^\"]+)\"")
                .matcher(RunningManager.api("GET", "computers/" + hostID + "?expand=none", RunningManager.apiSignIn(), null).body());
        assertTrue(platform.find() && row().contains(platform.group(1)), row());
    }

    @Test
    @Order(2)
    void updateNowSendsThePolicyWithItsFirewallRule() throws Exception {
        Map<String, String> api = RunningManager.apiSignIn();
        String rule = RunningManager.api("POST", "firewallrules", api,
                "{\"name\":\"Stand-in SSH\",\"action\":\"allow\",\"direction\":\"incoming\",\"protocol\":\"tcp\",\"destinationPorts\":{\"ports\":[\"22\"]}}").body();
        String policy = RunningManager.api("POST", "policies", api, "{\"name\":\"Stand-in policy\",\"firewall\":{\"state\":\"on\"}}").body();
        String ruleID = rule.replaceAll("(?s).*\"ID\":(\\d+).*", "$1");
        String policyID = policy.replaceAll("(?s).*\"ID\":(\\d+).*", "$1");
        assertEquals(200, RunningManager.api("POST", "policies/" + policyID + "/firewall/assignments", api, "{\"ruleIDs\":[" + ruleID + "]}").statusCode());
        RunningManager.submit(client, "AssignSecurityProfile.screen?type=ids&ids=" + hostID, Map.of("command", "SAVE", "securityProfileID", policyID));
        // the new policy goes out by itself; Update Now sends it once more
        int sent = count(await(AgentActionsJobTest::output, o -> o.contains("<name>Stand-in SSH</name>")), "security configuration received");

        action("UPDATENOW");
        String printed = await(AgentActionsJobTest::output, o -> count(o, "security configuration received") > sent);
        assertTrue(printed.substring(printed.lastIndexOf("security configuration received")).contains("<name>Stand-in SSH</name>"), printed);
    }

    @Test
    @Order(3)
    void getEventsNowBringsTheStandInsEvents() throws Exception {
        long before = System.currentTimeMillis();
        Files.writeString(standIn.dir().resolve("events.txt"), "7003 192.0.2.9|syn fin scan\n7002 192.0.2.8|null scan\n", StandardOpenOption.APPEND);

        assertEquals("<RPC request=\"GetEventsNow\"></RPC>", RunningManager.get(client, "GetEventsNow.rpc?hostID=" + hostID).body().trim());
        assertTrue(RunningManager.get(client, "Events.screen").body().contains("all.systemEvents.titles.agentProbeNull"));
        String events = RunningManager.get(client, "rest/events/systemevent?eventTime=" + before + "&eventTimeOp=gt&maxItems=100").body();
        assertTrue(events.contains("all.systemEvents.titles.agentProbeSynFin") && events.contains("all.systemEvents.titles.agentProbeNull"), events);
        // each agent event is linked to its own system event (853 SYN FIN, 852 null)
        for (int[] link : new int[][] { { 7003, 853 }, { 7002, 852 } }) {
            assertEquals(1, RunningManager.updateDatabase("UPDATE agentevents a SET repeatcount = a.repeatcount FROM systemevents s"
                    + " WHERE s.systemeventid = a.systemeventid AND a.hostid = ? AND a.number = ? AND s.number = ?", hostID, link[0], link[1]));
        }
    }

    @Test
    @Order(4)
    void viewEventsShowsTheComputersOwnEvents() throws Exception {
        // the button opens its page for the selected row as the console's openForSelected does: page, then parameter=ID
        Matcher button = Pattern.compile("openForSelected\\(&#39;(Events\\.screen[^']*?)&#39;,&#39;(\\w+)&#39;")
                .matcher(RunningManager.get(client, "Hosts.screen").body());
        assertTrue(button.find());
        String page = button.group(1).replace("&amp;", "&");
        String events = RunningManager.get(client, page + (page.contains("?") ? "&" : "?") + button.group(2) + "=" + hostID).body();
        assertTrue(events.contains("all.systemEvents.titles.agentProbeNull") && !events.contains("all.systemEvents.titles.administratorSignedIn"), events);
        // the filter is kept for the administrator's later lists: back to all computers
        RunningManager.get(client, "Events.screen?hostFilter=0");
    }

    @Test
    @Order(5)
    void clearWarningsClearsWhatTheStandInReported() throws Exception {
        // the stand-in has no drivers and reported port scans
        assertTrue(row().contains("all.systemEvents.titles.agentPacketDriverOffline"), row());
        action("CLEARWARNINGSANDERRORS");
        assertTrue(!row().contains("all.systemEvents.titles."), row());
    }

    @Test
    @Order(6)
    void checkStatusFindsTheStandInOnlineOrOffline() throws Exception {
        Map<String, String> api = RunningManager.apiSignIn();
        String heard = lastAgentCommunication(api);
        action("CHECKSTATUS");
        await(() -> lastAgentCommunication(api), t -> !t.equals(heard));
        assertTrue(row().contains("all.agentStates.titles.managedOnline"), row());

        standIn.stop();
        action("CHECKSTATUS");
        await(AgentActionsJobTest::row, r -> r.contains("all.agentStates.titles.offline"));
        standIn.start();
    }

    @Test
    @Order(7)
    void heartbeatKeepsTheComputerOnlineUntilTheStandInStops() throws Exception {
        // its own heartbeat period: 1 minute, sent to its agent (which beats every 2 seconds all the same)
        Map<String, String> api = RunningManager.apiSignIn();
        assertEquals(200, RunningManager.api("POST", "computers/" + hostID + "/settings/platformSettingDefaultHeartbeatPeriod", api, "{\"value\":\"1\"}")
                .statusCode());
        standIn.stop();
        standIn.start("--heartbeat", "2");
        await(AgentActionsJobTest::row, r -> r.contains("all.agentStates.titles.managedOnline"));
        String heard = lastAgentCommunication(api);
        await(() -> lastAgentCommunication(api), t -> !t.equals(heard));
        await(AgentActionsJobTest::output, o -> o.contains("heartbeatPeriod=\"1\""));

        // stopped, and silent for longer than its own heartbeat period times its maximum missed heartbeats (2),
        // though not the system's 10 minutes: the manager's own check finds it offline
        standIn.stop();
        // a heartbeat under way when it stopped ends first (its job records when it last heard the agent)
        Thread.sleep(5000);
        RunningManager.updateDatabase("UPDATE hostvolatiles SET lastagentcommunication = now() - interval '3 minutes' WHERE hostid = ?", hostID);
        String offline = await(AgentActionsJobTest::row, r -> r.contains("all.agentStates.titles.offline"));
        assertTrue(offline.contains("all.systemEvents.titles.agentOffline"), offline);
        assertTrue(RunningManager.get(client, "AlertsList.screen").body().contains("all.alertTypes.agentOffline"));

        standIn.start("--heartbeat", "2");
        await(AgentActionsJobTest::row, r -> r.contains("all.agentStates.titles.managedOnline") && !r.contains("all.systemEvents.titles.agentOffline"));
    }

    @Test
    @Order(8)
    void theComputersDiagnosticPackageHoldsTheStandInsPart() throws Exception {
        String wizard = RunningManager.opener(RunningManager.get(client, "HostGeneral.screen?hostID=" + hostID).body(), "DiagnosticWizard");
        Map<String, String> form = RunningManager.formFields(RunningManager.get(client, wizard).body());
        form.put("command", "NEXTORFINISH");
        form = RunningManager.formFields(RunningManager.post(client, "DiagnosticWizard.screen", form).body());
        RunningManager.awaitProgress(client, form.get("guid"));
        form.put("command", "NEXTORFINISH");
        String summary = RunningManager.post(client, "DiagnosticWizard.screen", form).body();
        assertTrue(summary.contains("<p>diagnosticWizard.summary.complete</p>"), summary);
        Matcher link = Pattern.compile("href=\"(diagnostic\\d+\\.zip)\"").matcher(summary);
        assertTrue(link.find(), summary);

        byte[] zip = client.send(HttpRequest.newBuilder(URI.create(RunningManager.baseUrl() + "/" + link.group(1))).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
        // the manager's part, and the agent's: the stand-in's own log and events (the latest events are asked for by default)
        Map<String, byte[]> agent = entries(entries(zip).get("agent/agentdiagnostic.zip"));
        assertEquals(Files.readString(standIn.dir().resolve("events.txt")), new String(agent.get("logs/events.txt"), StandardCharsets.UTF_8));
        assertTrue(new String(agent.get("logs/agent.log"), StandardCharsets.UTF_8).contains("heartbeat to "), agent.keySet().toString());
    }

    /** The files of a zip, by name. */
    private static Map<String, byte[]> entries(byte[] zip) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    @Test
    @Order(9)
    void rollbackReachesAComputerWhoseComponentsWereUpdated() throws Exception {
        Path state = standIn.dir().resolve("state");
        Files.writeString(Files.createDirectories(state.resolve("components.previous")).resolve("rules-1.bin"), "earlier rules");
        Files.writeString(Files.createDirectories(state.resolve("components")).resolve("rules-2.bin"), "rules");
        Files.writeString(state.resolve("components/pattern-1.0.zip"), "pattern");
        action("UPDATE_COMPONENT");
        // its update answered, the computer's Updates page lists the components it holds and offers the rollback
        String updates = RunningManager.opener(RunningManager.get(client, "ComputerEditor.screen?hostID=" + hostID).body(), "ComponentVer");
        String updated = await(() -> RunningManager.get(client, updates).body(), page -> page.contains("ROLLBACK_COMPONENT"));
        assertTrue(updated.contains("<td>pattern</td><td></td><td>1.0</td><td>1.0</td>") && updated.contains("<td>rules</td><td></td><td>2</td><td>2</td>"), updated);
        action("ROLLBACK_COMPONENT");
        await(() -> Files.exists(state.resolve("components/rules-1.bin")), rolledBack -> rolledBack);
        // then it lists the earlier rules alone, behind the newest known
        String rolledBack = await(() -> RunningManager.get(client, updates).body(), page -> page.contains("<td>rules</td><td></td><td>1</td><td>2</td>"));
        assertTrue(!rolledBack.contains("<td>pattern</td>"), rolledBack);
    }

    @Test
    @Order(10)
    void rollbackWithoutEarlierComponentsFailsAndKeepsTheCurrentOnes() throws Exception {
        Files.createDirectories(standIn.dir().resolve("state/components.previous"));
        action("ROLLBACK_COMPONENT");
        await(AgentActionsJobTest::output, o -> o.contains("RollbackComponents: no earlier components to return to"));
        assertTrue(Files.exists(standIn.dir().resolve("state/components/rules-1.bin")));
    }

    @Test
    @Order(11)
    void deactivateMakesTheStandInForgetTheManager() throws Exception {
        action("DEACTIVATEAGENTS");
        await(AgentActionsJobTest::row, r -> r.contains("all.agentStates.titles.deactivated"));
        String printed = output().substring(output().lastIndexOf("activated by the manager"));
        assertTrue(printed.contains("deactivated; forgets the manager at https://"), printed);
    }

    @Test
    @Order(12)
    void aComputerWhoseAgentIsAlreadyActivatedIsAddedUnmanaged() throws Exception {
        // the stand-in, activated before (by a manager that has no record of it)
        standIn.stop();
        Files.writeString(standIn.dir().resolve("state/agent.properties"), "guid=0F4D6E4A-5B7C-4D21-9E3A-2C1B0A9F8E7D\n");
        standIn.start();
        RunningManager.addComputer(client, "localhost");
        hostID = RunningManager.rowID(RunningManager.get(client, "Hosts.screen").body(), "localhost");
        assertTrue(row().contains("all.agentStates.titles.noAgent") && !row().contains("all.agentStates.titles.alreadyActivated"), row());
    }
}
