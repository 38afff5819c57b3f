package com.pelsavio.ds.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelsavio.ds.platform.plugin.PluginResourceManager;

/**
 * /api computers and computer groups: a group is made, a computer (no agent yet) added to it and
 * read back, then given a policy. The list of computers with their settings, whose option texts are
 * looked up in the strings of the modules, makes no resource manager again once it has one of a bundle
 * and locale.
 */
class ApiComputersJobTest {

    @Test
    void aComputerAddedToANewGroupIsReadBack() throws Exception {
        Map<String, String> session = RunningManager.apiSignIn();
        ObjectMapper json = new ObjectMapper();

        HttpResponse<String> group = RunningManager.api("POST", "computergroups", session, "{\"name\":\"API web tier\"}");
        assertEquals(200, group.statusCode(), group.body());
        int groupID = json.readTree(group.body()).get("ID").asInt();
        assertTrue(RunningManager.api("GET", "computergroups", session, null).body().contains("\"name\":\"API web tier\""));

        HttpResponse<String> computer = RunningManager.api("POST", "computers", session,
                "{\"hostName\":\"web7.example.com\",\"description\":\"front end\",\"groupID\":" + groupID + ",\"antiMalware\":{\"state\":\"on\"}}");
        assertEquals(200, computer.statusCode(), computer.body());
        int computerID = json.readTree(computer.body()).get("ID").asInt();

        JsonNode read = json.readTree(RunningManager.api("GET", "computers/" + computerID, session, null).body());
        assertEquals("web7.example.com", read.get("hostName").asText());
        assertEquals(groupID, read.get("groupID").asInt());
        assertEquals("0.0.0.0", read.get("agentVersion").asText());
        assertEquals("on", read.path("antiMalware").path("state").asText());
        assertTrue(RunningManager.api("GET", "computers", session, null).body().contains("\"hostName\":\"web7.example.com\""));

        int policyID = json.readTree(RunningManager.api("POST", "policies", session, "{\"name\":\"API computers web\"}").body()).get("ID").asInt();
        HttpResponse<String> assigned = RunningManager.api("POST", "computers/" + computerID, session, "{\"policyID\":" + policyID + "}");
        assertEquals(200, assigned.statusCode(), assigned.body());
        assertEquals(policyID, json.readTree(RunningManager.api("GET", "computers/" + computerID, session, null).body()).get("policyID").asInt());
    }

    @Test
    void listingTheComputersAgainMakesNoResourceManagerAgain() throws Exception {
        Map<String, String> session = RunningManager.apiSignIn();
        assertEquals(200, RunningManager.api("POST", "computers", session, "{\"hostName\":\"strings.example.com\"}").statusCode());
        assertEquals(200, RunningManager.api("GET", "computers", session, null).statusCode());
        // a plug-in resource manager loads its override bundle when made, and logs each that is missing here
        List<LogRecord> made = RunningManager.logged(PluginResourceManager.class.getName(),
                () -> assertTrue(RunningManager.api("GET", "computers", session, null).body().contains("\"hostName\":\"strings.example.com\"")));
        assertEquals(List.of(), made.stream().map(LogRecord::getMessage).collect(Collectors.toList()));
    }
}
