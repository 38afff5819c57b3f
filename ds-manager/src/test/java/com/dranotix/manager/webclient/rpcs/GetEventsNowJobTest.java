package com.dranotix.manager.webclient.rpcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * Fetching a computer's events now: with its agent activated but not running here, the fetch is
 * tried at once, the RPC answers with an error and the computer is found offline.
 */
class GetEventsNowJobTest {

    @Test
    void getEventsNowFindsAnUnreachableAgentOffline() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.addComputer(client, "s-events.example.invalid");
        int hostID = RunningManager.rowID(RunningManager.get(client, "Hosts.screen").body(), "s-events.example.invalid");
        // An agent activated earlier (managed, online) whose computer's name no longer resolves.
        assertEquals(1, RunningManager.updateDatabase("UPDATE hosts SET agentstatecode = 0 WHERE hostid = ?", hostID));

        assertEquals("<RPC request=\"GetEventsNow\"><RPCError errorCode=\"1\" errorMessage=\"Error on rpc\" /></RPC>",
                RunningManager.get(client, "GetEventsNow.rpc?hostID=" + hostID).body().trim());

        String hosts = RunningManager.get(client, "Hosts.screen").body();
        String row = hosts.substring(hosts.indexOf("data-id=\"" + hostID + "\""));
        row = row.substring(0, row.indexOf("</tr>"));
        assertTrue(row.contains("all.agentStates.titles.offline"), row);
    }
}
