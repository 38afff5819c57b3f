/*
 * Checks relay groups through the console client's signed-in session. rest sends JSON to /rest
 * with it, create posts a new group and returns its ID, and screenDelete posts the relays screen's
 * DELETE command. The first test takes a group through a rename, an update source, a relay moving
 * in, deletes refused while in use, and deletion once freed. Relays are made by changing a
 * computer's database rows, which each test undoes at its end. The second test signs in over /rest
 * as an administrator whose role lists no computer.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * Administration > Updates > Relays: RelayLists.screen sends the console to the relay groups page,
 * whose script lists, creates, renames, re-sources, deletes groups and moves a relay through /rest
 * with the console's own session, as done here.
 */
class RelayGroupsJobTest {

    /**
     * A null json sends a request with no body, as the GET and DELETE calls here need.
     */
    private static HttpResponse<String> rest(HttpClient console, String method, String path, String json) throws Exception {
        return console.send(HttpRequest.newBuilder(URI.create(RunningManager.baseUrl() + "/rest/" + path))
                .header("Content-Type", "application/json").header("Accept", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static String create(HttpClient console, String name) throws Exception {
        HttpResponse<String> created = rest(console, "POST", "relay-groups", "{\"CreateRelayGroupRequest\":{\"relayGroup\":{\"name\":\"" + name + "\"}}}");
        // The group's ID is the first "id" number in the creation response.
        Matcher id = Pattern.compile("\"id\":(\\d+)").matcher(created.body());
        // The test fails without both a 200 status and an ID, and shows the body.
        assertTrue(created.statusCode() == 200 && id.find(), created.body());
        return id.group(1);
    }

    /** The relays screen's delete of a group, posted with the session's rID. */
    private static void screenDelete(HttpClient console, String id) throws Exception {
        // The hidden fields, including the session's rID, come from the hosts page. The command
        // and group ID are added and the form is posted to the relays screen.
        Map<String, String> delete = RunningManager.hiddenFields(RunningManager.get(console, "Hosts.screen").body());
        delete.put("command", "DELETE");
        delete.put("cmdArguments", id);
        RunningManager.post(console, "RelayLists.screen", delete);
    }

    @Test
    void theRelaysScreenOpensThePageWhoseCallsChangeTheGroups() throws Exception {
        HttpClient console = RunningManager.signedIn();
        HttpResponse<String> page = RunningManager.get(console, "RelayLists.screen");
        assertEquals(200, page.statusCode());
        // The response's URI is where the request ended up, so this shows RelayLists.screen sent
        // the console on to the relay groups page.
        assertTrue(page.uri().getPath().endsWith("/frontend/scenes/relay-groups/index.html") && page.body().contains("relay-groups?expanded=true"), page.body());

        String id = create(console, "RG page group");
        String source = create(console, "RG source group");
        assertEquals(200, rest(console, "POST", "relay-groups/" + id, "{\"ModifyRelayGroupRequest\":{\"relayGroup\":{\"name\":\"RG renamed\"}}}").statusCode());
        // The source group must be offered as an update source before it is set as one.
        assertTrue(rest(console, "GET", "relay-groups/" + id + "/available-update-sources", null).body().contains("{\"name\":\"RG source group\",\"ID\":" + source + "}"));
        assertEquals(200, rest(console, "POST", "relay-groups/" + id, "{\"ModifyRelayGroupRequest\":{\"relayGroup\":{\"updateSourceID\":" + source + "}}}").statusCode());
        // A blank name is refused with status 400, and the error key is the whole body.
        HttpResponse<String> blank = rest(console, "POST", "relay-groups", "{\"CreateRelayGroupRequest\":{\"relayGroup\":{\"name\":\"\"}}}");
        assertEquals(400, blank.statusCode());
        assertEquals("{\"error\":{\"message\":\"error.nameCannotBeBlank\"}}", blank.body());

        // A relay (the state its agent reports) moved into the group shows among the group's relays.
        RunningManager.addComputer(console, "rg-relay.example");
        // agenttype 4 plus a relayinfos row make the computer show as a relay.
        RunningManager.updateDatabase("UPDATE hosts SET agenttype = 4, hostgroupid = NULL WHERE hostname = ?", "rg-relay.example");
        RunningManager.updateDatabase("INSERT INTO relayinfos (hostid, progressstatus) SELECT hostid, 0 FROM hosts WHERE hostname = ?", "rg-relay.example");
        // The relay's ID is taken from the relays list, matched by its host name.
        Matcher relay = Pattern.compile("\"id\":(\\d+),\"name\":\"rg-relay.example\"").matcher(rest(console, "GET", "relays", null).body());
        assertTrue(relay.find());
        assertEquals(200, rest(console, "POST", "relays/" + relay.group(1), "{\"ModifyRelayRequest\":{\"relay\":{\"relayGroupID\":" + id + "}}}").statusCode());
        String groups = rest(console, "GET", "relay-groups?expanded=true", null).body();
        // The group's expanded entry must carry the new name, the source's ID and name, and the
        // relay first among its relays.
        assertTrue(Pattern.compile("\"id\":" + id + ",\"name\":\"RG renamed\",[^\\]]*\"updateSourceID\":" + source
                + ",\"updateSourceName\":\"RG source group\",[^\\[]*\"relays\":\\[\\{\"id\":" + relay.group(1) + ",\"name\":\"rg-relay.example\"").matcher(groups).find(), groups);

        // A group in use is not deleted, through /rest or the relays screen: the group of a relay, and
        // the update source of a group.
        for (String inUse : new String[] { id, source }) {
            assertEquals("{\"error\":{\"message\":\"error.RelayListInUse\"}}", rest(console, "DELETE", "relay-groups/" + inUse, null).body());
            // The screen delete is tried too; the list read next shows both groups still there.
            screenDelete(console, inUse);
        }
        groups = rest(console, "GET", "relay-groups?expanded=true", null).body();
        assertTrue(groups.contains("RG renamed") && groups.contains("RG source group"), groups);

        // relayGroupID 0 takes the relay out of the group. Its relay rows are then undone so the
        // computer is no longer a relay.
        assertEquals(200, rest(console, "POST", "relays/" + relay.group(1), "{\"ModifyRelayRequest\":{\"relay\":{\"relayGroupID\":0}}}").statusCode());
        RunningManager.updateDatabase("DELETE FROM relayinfos WHERE hostid = ?", Integer.valueOf(relay.group(1)));
        RunningManager.updateDatabase("UPDATE hosts SET agenttype = 0 WHERE hostid = ?", Integer.valueOf(relay.group(1)));

        // With no relay in it, the group is deleted over /rest with status 204.
        assertEquals(204, rest(console, "DELETE", "relay-groups/" + id, null).statusCode());
        assertFalse(rest(console, "GET", "relay-groups?expanded=true", null).body().contains("RG renamed"));
        // Once its dependent group is gone the source group is no longer in use, so the screen
        // delete now removes it.
        screenDelete(console, source);
        assertFalse(rest(console, "GET", "relay-groups?expanded=true", null).body().contains("RG source group"));
    }

    @Test
    void anAdministratorWhoseRoleSeesNoComputerListsNoRelay() throws Exception {
        RunningManager.addComputer(RunningManager.signedIn(), "rg-unseen.example");
        RunningManager.updateDatabase("UPDATE hosts SET agenttype = 4 WHERE hostname = ?", "rg-unseen.example");
        RunningManager.updateDatabase("INSERT INTO relayinfos (hostid, progressstatus) SELECT hostid, 0 FROM hosts WHERE hostname = ?", "rg-unseen.example");
        Map<String, String> api = RunningManager.apiSignIn();
        // A role with allComputers false and an empty computer list that may still use the web
        // service.
        Matcher role = Pattern.compile("\"ID\":(\\d+)").matcher(RunningManager.api("POST", "roles", api,
                "{\"name\":\"RG no computers\",\"allComputers\":false,\"computerIDs\":[],\"allowWebService\":true}").body());
        assertTrue(role.find());
        assertEquals(200, RunningManager.api("POST", "administrators", api, "{\"username\":\"rg-limited\",\"password\":\"Operator-pass-12\",\"roleID\":" + role.group(1) + "}").statusCode());
        // The trimmed body of the login answer is the session ID for the next call.
        String sID = RunningManager.rest("POST", "authentication/login", null, "{\"dsCredentials\":{\"userName\":\"rg-limited\",\"password\":\"Operator-pass-12\"}}").body().trim();
        String relays = RunningManager.rest("GET", "relays", sID, null).body();
        // The answer is a real relay list, yet it does not name the relay the role cannot see.
        assertTrue(relays.contains("ListRelaysResponse") && !relays.contains("rg-unseen.example"), relays);
        // Undoes the relay rows so the computer is a plain one again.
        RunningManager.updateDatabase("DELETE FROM relayinfos WHERE hostid IN (SELECT hostid FROM hosts WHERE hostname = ?)", "rg-unseen.example");
        RunningManager.updateDatabase("UPDATE hosts SET agenttype = 0 WHERE hostname = ?", "rg-unseen.example");
    }
}
