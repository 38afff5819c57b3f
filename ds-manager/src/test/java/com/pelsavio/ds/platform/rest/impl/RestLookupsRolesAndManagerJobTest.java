/*
 * Checks lookups, relay groups, administrator roles and the manager's own records through /rest
 * and /api against a running manager. Computers and policies are created first, through the
 * console or /api, and their IDs are then read from response bodies, either by the regex helper or
 * by parsing JSON. Those IDs feed the /rest changes, and each result is read back and checked by
 * text. The node test also opens a plain socket to the heartbeat port named in the record.
 */
package com.pelsavio.ds.platform.rest.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * /rest and /api lookups and the manager's own records: an unknown computer, relay, policy or AWS
 * account is not found; a relay in the root group joins a relay group; a role is given a computer
 * and a policy by the Full Access administrator; the manager has its GUID and its node record shows
 * the ports it runs on.
 */
class RestLookupsRolesAndManagerJobTest {

    /**
     * Returns capture group 1 of the first regex match, failing with the whole text when nothing
     * matches; "\"roleID\":(\\d+)" on {"roleID":7} gives "7".
     */
    private static String first(String json, String regex) {
        Matcher m = Pattern.compile(regex).matcher(json);
        assertTrue(m.find(), json);
        return m.group(1);
    }

    @Test
    void unknownIDsAreNotFound() throws Exception {
        String sID = RunningManager.restSignIn();
        HttpResponse<String> host = RunningManager.rest("GET", "hosts/999999", sID, null);
        assertEquals(404, host.statusCode(), host.body());
        // The 404 must carry a message that names the requested ID.
        assertTrue(host.body().contains("Host 999999 not found."), host.body());
        assertEquals(404, RunningManager.rest("GET", "relays/999999", sID, null).statusCode());
        assertEquals(404, RunningManager.rest("GET", "policies/999999/application-control", sID, null).statusCode());
        assertEquals(404, RunningManager.rest("POST", "cloudaccounts/aws/999999/sync", sID, null).statusCode());
        assertEquals(404, RunningManager.rest("DELETE", "cloudaccounts/aws/999999", sID, null).statusCode());
        // /api uses its own session, a map of values from apiSignIn, passed to every api call
        // below.
        Map<String, String> session = RunningManager.apiSignIn();
        assertEquals(404, RunningManager.api("GET", "computers/999999", session, null).statusCode());
        assertEquals(404, RunningManager.api("GET", "policies/999999", session, null).statusCode());
    }

    @Test
    void aRelayInTheRootGroupJoinsARelayGroup() throws Exception {
        RunningManager.addComputer(RunningManager.signedIn(), "rl23-relay.example.invalid");
        String sID = RunningManager.restSignIn();
        String hostID = first(RunningManager.rest("GET", "hosts?keyWord=rl23-relay", sID, null).body(),
                "\\{\"id\":(\\d+),\"hostname\":\"rl23-relay.example.invalid\"");
        // an agent that reported itself a relay
        assertEquals(1, RunningManager.updateDatabase("UPDATE hosts SET agenttype = 4 WHERE hostid = ? AND hostgroupid = 0", Integer.valueOf(hostID)));
        // The first "id" in the create response is taken as the new group's ID.
        String groupID = first(RunningManager.rest("POST", "relay-groups", sID,
                "{\"CreateRelayGroupRequest\":{\"relayGroup\":{\"name\":\"RL23 relays\"}}}").body(), "\"id\":(\\d+)");

        HttpResponse<String> joined = RunningManager.rest("POST", "relays/" + hostID, sID,
                "{\"ModifyRelayRequest\":{\"relay\":{\"relayGroupID\":" + groupID + "}}}");
        assertEquals(200, joined.statusCode(), joined.body());
        // The trailing comma stops a prefix match: for group 5, a relayGroupID of 51 would
        // otherwise pass.
        assertTrue(RunningManager.rest("GET", "relays/" + hostID, sID, null).body().contains("\"relayGroupID\":" + groupID + ","));
    }

    @Test
    void theFullAccessAdministratorGivesARoleAComputerAndAPolicy() throws Exception {
        Map<String, String> session = RunningManager.apiSignIn();
        ObjectMapper json = new ObjectMapper();
        // get("ID") must find the field; if it is missing, get returns null and asText throws,
        // ending the test.
        String hostID = json.readTree(RunningManager.api("POST", "computers", session, "{\"hostName\":\"rl23-role.example.invalid\"}").body()).get("ID").asText();
        String policyID = json.readTree(RunningManager.api("POST", "policies", session, "{\"name\":\"RL23 role policy\"}").body()).get("ID").asText();
        String sID = RunningManager.restSignIn();
        // The role starts without all hosts or all policies, so the lists set below are the only
        // ones it has.
        String roleID = first(RunningManager.rest("POST", "administrator-roles", sID,
                "{\"CreateAdministratorRoleRequest\":{\"role\":{\"name\":\"RL23 role\",\"allHosts\":false,\"allPolicies\":false}}}").body(), "\"roleID\":(\\d+)");

        HttpResponse<String> modified = RunningManager.rest("POST", "administrator-roles/" + roleID, sID,
                "{\"ModifyAdministratorRoleRequest\":{\"role\":{\"hosts\":[" + hostID + "],\"policies\":[" + policyID + "]}}}");
        assertEquals(200, modified.statusCode(), modified.body());
        String role = RunningManager.rest("GET", "administrator-roles/" + roleID, sID, null).body();
        // Each list must hold exactly the one ID that was set, with nothing before or after it
        // inside the brackets.
        assertTrue(role.contains("\"hosts\":[" + hostID + "]") && role.contains("\"policies\":[" + policyID + "]"), role);
    }

    @Test
    void changingARoleDescriptionKeepsItsComputers() throws Exception {
        Map<String, String> session = RunningManager.apiSignIn();
        String hostID = new ObjectMapper().readTree(RunningManager.api("POST", "computers", session, "{\"hostName\":\"rl23-kept.example.invalid\"}").body()).get("ID").asText();
        String sID = RunningManager.restSignIn();
        String roleID = first(RunningManager.rest("POST", "administrator-roles", sID,
                "{\"CreateAdministratorRoleRequest\":{\"role\":{\"name\":\"RL23 kept role\",\"allHosts\":false,\"hosts\":[" + hostID + "]}}}").body(), "\"roleID\":(\\d+)");

        HttpResponse<String> modified = RunningManager.rest("POST", "administrator-roles/" + roleID, sID,
                "{\"ModifyAdministratorRoleRequest\":{\"role\":{\"description\":\"changed\"}}}");
        assertEquals(200, modified.statusCode(), modified.body());
        String role = RunningManager.rest("GET", "administrator-roles/" + roleID, sID, null).body();
        assertTrue(role.contains("\"hosts\":[" + hostID + "]"), role);
    }

    @Test
    void theManagerHasItsGUID() throws Exception {
        String sID = RunningManager.restSignIn();
        String guid = RunningManager.rest("GET", "managerInfo/productGUID?sID=" + sID, sID, null).body();
        // The body is a bare value, not JSON: exactly 32 upper-case hexadecimal characters.
        assertTrue(guid.matches("[0-9A-F]{32}"), guid);
        HttpResponse<String> registration = RunningManager.rest("GET", "integration/CM/getHostGroupsRegistration?checkNew=true&sID=" + sID, sID, null);
        assertEquals(200, registration.statusCode(), registration.body());
        // The registration body must carry the same GUID, linking the two answers.
        assertTrue(registration.body().contains(guid), registration.body());
    }

    @Test
    void theManagerNodeShowsTheRunningPorts() throws Exception {
        // [^}]* stops at the first closing brace, so the location object must be flat for its
        // whole text to be captured.
        String location = first(RunningManager.rest("GET", "manager-nodes", RunningManager.restSignIn(), null).body(), "\"location\":(\\{[^}]*\\})");
        int managerPort = Integer.parseInt(first(location, "\"managerPort\":(\\d+)"));
        // URI.getPort gives -1 when the URL names no port, so this only passes when the base URL
        // carries its port explicitly.
        assertEquals(URI.create(RunningManager.baseUrl()).getPort(), managerPort, location);
        // the agents' listener answers on the heartbeat port the record shows
        try (Socket heartbeat = new Socket("localhost", Integer.parseInt(first(location, "\"heartbeatPort\":(\\d+)")))) {
            assertTrue(heartbeat.isConnected());
        }
    }
}
