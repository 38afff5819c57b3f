package com.pelsavio.ds.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * RA2: /api computers and computer groups: a group is made, a computer (no agent yet) added to it and
 * read back, then given a policy.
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
}
