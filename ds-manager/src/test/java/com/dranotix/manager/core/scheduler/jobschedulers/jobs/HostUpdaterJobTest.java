package com.dranotix.manager.core.scheduler.jobschedulers.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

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
}
