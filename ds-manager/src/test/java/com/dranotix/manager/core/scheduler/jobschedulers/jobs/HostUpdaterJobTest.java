package com.dranotix.manager.core.scheduler.jobschedulers.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.AgentStandInProcess;
import com.dranotix.manager.start.RunningManager;

/**
 * Host updater jobs: sending a computer its policy (Update Now) queues an update job that the host
 * scheduler runs; with no agent to answer, the attempt is recorded and the computer is offline.
 */
class HostUpdaterJobTest {

    @Test
    void updateOfAComputerWithoutAgentEndsOffline() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.addComputer(client, "s-update.example.invalid");
        int hostID = RunningManager.rowID(RunningManager.get(client, "Hosts.screen").body(), "s-update.example.invalid");
        int policyID = RunningManager.addPolicy(client, "Updater Policy", Collections.emptyMap());
        RunningManager.submit(client, "AssignSecurityProfile.screen?type=ids&ids=" + hostID,
                Map.of("command", "SAVE", "securityProfileID", String.valueOf(policyID)));
        // An agent activated earlier (managed, online, heard from just now, so no status check
        // marks it offline first) whose computer's name no longer resolves.
        RunningManager.updateDatabase("INSERT INTO hostvolatiles (hostid, lastagentcommunication, lastipused) VALUES (?, now(), '')"
                + " ON CONFLICT (hostid) DO UPDATE SET lastagentcommunication = now()", hostID);
        assertEquals(1, RunningManager.updateDatabase("UPDATE hosts SET agentstatecode = 0 WHERE hostid = ?", hostID));

        // The policy assigned marked it for an update the scheduler sends by itself; Update Now sends it at once.
        String sID = RunningManager.restSignIn();
        RunningManager.submit(client, "HostGeneral.screen?hostID=" + hostID, Map.of("command", "UPDATENOW"));

        String host = "";
        for (int i = 0; i < 120 && !host.contains("lastUpdateAttempt"); i++) {
            Thread.sleep(500);
            host = RunningManager.rest("GET", "hosts/" + hostID, sID, null).body();
        }
        assertTrue(host.contains("\"lastUpdateAttempt\":\""), "no update attempted: " + host);
        assertTrue(host.contains("\"status\":\"red\",\"value\":\"all.agentStates.titles.offline"), host);
        // the offline error joins the status by its event's title
        assertTrue(host.contains("all.agentStates.titles.offline, all.systemEvents.titles.agentOffline\""), host);
    }

    @Test
    void anUpdateGivesRuleScriptsTheInstalledSecurityUpdateVersionAsCheckingDoes() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> api = RunningManager.apiSignIn();
        try (AgentStandInProcess standIn = new AgentStandInProcess()) {
            standIn.start("--capabilities", "16");
            int hostID = standIn.activate(client, "127.0.0.12");
            try {
                // a rule of the security updates (type 2), whose script reads the installed update's version (empty when none is)
                String script = "<FileSet base=\"" + standIn.dir() + "/vsu-<%= vsuVersion %>\"><include key=\"*.txt\"/></FileSet>";
                String rule = RunningManager.api("POST", "integritymonitoringrules", api, "{\"name\":\"Updater script rule\",\"template\":\"file\",\"fileBaseDirectory\":\""
                        + standIn.dir() + "\"}").body().replaceAll("(?s).*\"ID\":(\\d+).*", "$1");
                assertEquals(1, RunningManager.updateDatabase("UPDATE integrityrules SET type = 2, rulexml = ? WHERE integrityruleid = ?",
                        Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_8)), Integer.parseInt(rule)));
                String policy = RunningManager.api("POST", "policies", api, "{\"name\":\"Updater script policy\",\"integrityMonitoring\":{\"state\":\"on\",\"ruleIDs\":["
                        + rule + "]}}").body().replaceAll("(?s).*\"ID\":(\\d+).*", "$1");
                RunningManager.api("POST", "computers/" + hostID, api, "{\"policyID\":" + policy + "}");
                Pattern processed = Pattern.compile(Pattern.quote("FileSet base=\"" + standIn.dir() + "/vsu-") + "[0-9.]*\"");
                AgentStandInProcess.await(standIn::output, o -> processed.matcher(o).find());
            } finally {
                RunningManager.api("DELETE", "computers/" + hostID, api, null);
            }
        }
    }
}
