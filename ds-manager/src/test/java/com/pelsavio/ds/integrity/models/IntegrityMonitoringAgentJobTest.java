package com.pelsavio.ds.integrity.models;

import static com.dranotix.manager.start.AgentStandInProcess.await;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.dranotix.manager.start.AgentStandInProcess;
import com.dranotix.manager.start.RunningManager;

/**
 * Integrity monitoring on the agent stand-in (stubs/agent), which monitors the files its rules name:
 * Computers > Actions > Rebuild Baseline and Scan for Integrity reach it, and Get Events Now (the
 * logs fetch: its databases, entities and integrity events) brings its baseline and the changes
 * of its files.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IntegrityMonitoringAgentJobTest {

    /**
     * Prefix joined directly to screen names, as in prefix + "Integrity.screen".
     */
    private static final String NS = "com.pelsavio.ds.integrity--";

    private static HttpClient client;
    private static AgentStandInProcess standIn;
    /**
     * Shared directory that the rule watches; the second test changes the same files the first one
     * put into the baseline.
     */
    private static Path files;
    /**
     * Computer ID returned by activation; it is used for the actions, the event fetches, the
     * baseline screens and the teardown delete.
     */
    private static int hostID;

    @BeforeAll
    static void setUp() throws Exception {
        client = RunningManager.signedIn();
        standIn = new AgentStandInProcess();
        files = standIn.dir().resolve("files");
        Files.createDirectories(files.resolve("sub"));
        Files.writeString(files.resolve("a.txt"), "a");
        Files.writeString(files.resolve("sub/b.txt"), "b");
        Files.writeString(files.resolve("c.log"), "c");
        standIn.start("--capabilities", "16");
        hostID = standIn.activate(client, "127.0.0.2");
        Map<String, String> api = RunningManager.apiSignIn();
        // The rule includes only *.txt, with subdirectories, so a.txt and sub/b.txt are monitored
        // and c.log is not. Because the leading .* is greedy, replaceAll keeps the digits after
        // the last "ID": in the reply.
        String rule = RunningManager.api("POST", "integritymonitoringrules", api, "{\"name\":\"Stand-in files\",\"template\":\"file\",\"fileBaseDirectory\":\""
                + files + "\",\"fileIncludeSubDirectories\":true,\"fileIncludedValues\":[\"*.txt\"]}").body().replaceAll("(?s).*\"ID\":(\\d+).*", "$1");
        String policy = RunningManager.api("POST", "policies", api, "{\"name\":\"Stand-in files\",\"integrityMonitoring\":{\"state\":\"on\",\"ruleIDs\":["
                + rule + "]}}").body().replaceAll("(?s).*\"ID\":(\\d+).*", "$1");
        // Assigning the policy sends the rule to the agent. The await below blocks until the agent
        // prints the file set for this base directory, so no test starts before the rule has
        // arrived.
        RunningManager.api("POST", "computers/" + hostID, api, "{\"policyID\":" + policy + "}");
        await(standIn::output, o -> o.contains("FileSet base=\"" + files + "\""));
    }

    @AfterAll
    static void tearDown() throws Exception {
        RunningManager.api("DELETE", "computers/" + hostID, RunningManager.apiSignIn(), null);
        standIn.close();
    }

    /**
     * Submits the module's host command for this computer and waits for the agent's completion
     * line. It then calls Get Events Now, which is what brings the agent's baseline and change
     * events into the manager before the callers read its screens.
     */
    private static void actionThenGetEventsNow(String command, String done) throws Exception {
        RunningManager.submit(client, "Hosts.screen", Map.of("command", "COM_PELSAVIO_DS_INTEGRITY_" + command, "cmdArguments", String.valueOf(hostID)));
        await(standIn::output, o -> o.contains(done));
        RunningManager.get(client, "GetEventsNow.rpc?hostID=" + hostID);
    }

    /**
     * Opens the computer's integrity page, follows its link to the baseline viewer and returns
     * that viewer's HTML.
     */
    private static String baseline() throws Exception {
        String integrity = RunningManager.get(client, NS + "Integrity.screen?hostID=" + hostID).body();
        return RunningManager.get(client, RunningManager.opener(integrity, NS + "BaselineViewer")).body();
    }

    @Test
    @Order(1)
    void rebuildBaselineMakesTheFilesOfTheRuleTheBaseline() throws Exception {
        // Two files are expected: a.txt and sub/b.txt match *.txt, and c.log does not.
        actionThenGetEventsNow("REBUILDBASELINE", "integrity baseline rebuilt: 2 file(s)");
        String baseline = baseline();
        // The trailing "<" ties each path to the end of a cell, so a longer path that merely
        // starts with it does not count.
        assertTrue(baseline.contains(files.resolve("a.txt") + "<") && baseline.contains(files.resolve("sub/b.txt") + "<"), baseline);
        assertFalse(baseline.contains("c.log"), baseline);
        // The rebuild also has to appear on the manager's events screen as the rebuild-completed
        // title key.
        assertTrue(RunningManager.get(client, "Events.screen").body().contains("all.systemEvents.titles.hostSystemIntegrityRebuildBaselineCompleted"));
    }

    @Test
    @Order(2)
    void scanForChangesBringsEachChangedFileAsAnIntegrityEvent() throws Exception {
        // Three changes in total (a.txt modified, new.txt added, sub/b.txt deleted), matching the
        // count in the agent's line.
        Files.writeString(files.resolve("a.txt"), "changed");
        Files.writeString(files.resolve("new.txt"), "new");
        Files.delete(files.resolve("sub/b.txt"));
        actionThenGetEventsNow("SCANFORSYSTEMINTEGRITY", "integrity scan for changes: 3 change(s)");
        String events = RunningManager.get(client, NS + "IntegrityEvents.screen").body();
        for (String file : new String[] { "a.txt", "new.txt", "sub/b.txt" }) {
            assertTrue(events.contains(files.resolve(file) + "<"), events);
        }
        String baseline = baseline();
        // After the scan the baseline holds the new file and has dropped the deleted one, so the
        // scan also rewrites the baseline.
        assertTrue(baseline.contains(files.resolve("new.txt") + "<") && !baseline.contains(files.resolve("sub/b.txt").toString()), baseline);
    }
}
