/*
 * Checks host groups, smart folders and group-limited roles against a running manager, using the
 * web screens for groups and previews and the REST and API endpoints for folders, roles and
 * administrators. Groups are found again by reading their IDs from the add form's parent-group
 * choice, so nesting and renaming can be checked on the tree and list pages. The tests that create
 * a smart folder do so over REST, read smartFolderID from the reply and delete the folder at the
 * end. The role test signs in a second client as a new administrator limited to one of two new
 * groups.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * Host groups are added (one inside the other) and renamed; a smart folder made through the
 * API its builder screen uses (opened from the Computers menu's smart folders node, shown before
 * any folder exists) holds the computers its query matches, as the preview shows, and the menu's
 * Properties opens the builder on it.
 */
class HostGroupsAndSmartFoldersJobTest {

    @Test
    void groupsAreAddedNestedAndRenamed() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.submit(client, "AddHostGroup.screen", Map.of("command", "SAVE", "name", "S07 Servers", "description", "all servers"));
        // The new group's ID is read from the parent-group choice of the add form and posted as
        // parentGroupID, so the second group is created inside the first.
        int parentID = ComputersJobTest.choiceID(RunningManager.get(client, "AddHostGroup.screen").body(), "parentGroupID", "S07 Servers");
        RunningManager.submit(client, "AddHostGroup.screen", Map.of("command", "SAVE", "name", "S07 Frontend", "parentGroupID", String.valueOf(parentID)));

        String tree = RunningManager.get(client, "AddHostGroup.screen").body();
        int childID = ComputersJobTest.choiceID(tree, "parentGroupID", "S07 Frontend");
        // The pattern lets any text except </div></div> lie between the parent's entry and the
        // child's, so the child must come before the parent's nested block closes; DOTALL lets
        // that text span lines.
        assertTrue(Pattern.compile("id=\"parentGroupID_" + parentID + "\"((?!</div></div>).)*id=\"parentGroupID_" + childID + "\"", Pattern.DOTALL)
                .matcher(tree).find(), "the child group is not under its parent");

        // Renaming goes through the child's properties screen; the list checks below show the new
        // name present and the old one gone, not kept beside it.
        RunningManager.submit(client, "HostGroupProperties.screen?hostGroupID=" + childID,
                Map.of("command", "SAVE", "name", "S07 Web tier", "description", "web"));
        String list = RunningManager.get(client, "HostGroupList.screen").body();
        assertTrue(list.contains("S07 Web tier"));
        assertFalse(list.contains("S07 Frontend"));
    }

    @Test
    void smartFolderHoldsTheMatchingComputers() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.addComputer(client, "s07-web.example.invalid");
        RunningManager.addComputer(client, "s07-db.example.invalid");
        // One query group with one condition, host names containing s07-web, so of the two
        // computers added above only the web one matches.
        String query = "{\"name\":\"S07 web\",\"queryGroups\":[{\"query\":[{\"key\":\"GENERAL_HOST_NAME\",\"operator\":\"CONTAINS\",\"value\":\"s07-web\"}],"
                + "\"comparison\":\"AND\"}]}";

        // the Computers menu's smart folders node shows with no folder yet; it opens the smart
        // folder index, whose New opens the builder
        String menu = RunningManager.get(client, "ComputersMenu.screen").body();
        // No folder entry is in the menu yet, while the smart folders node already carries the
        // opener for the index followed next.
        assertFalse(menu.contains("id=\"menu_smart_folder_"), menu);
        String index = RunningManager.get(client, RunningManager.opener(menu, "SmartFolder")).body();
        String builder = RunningManager.get(client, RunningManager.opener(index, "SmartFolderBuilder")).body();
        Map<String, String> form = new HashMap<>();
        // The preview takes the builder's rID hidden field along with the folder JSON and runs the
        // query without saving a folder.
        form.put("rID", RunningManager.hiddenFields(builder).get("rID"));
        form.put("smartFolderJSON", query);
        String preview = RunningManager.post(client, "SmartFolderPreview.screen", form).body();
        assertTrue(preview.contains("s07-web.example.invalid"));
        assertFalse(preview.contains("s07-db.example.invalid"));

        String sID = RunningManager.restSignIn();
        // The same query is wrapped in a CreateSmartFolderRequest object; the new folder's ID is
        // then read from smartFolderID in the reply.
        HttpResponse<String> created = RunningManager.rest("POST", "smart-folders", sID, "{\"CreateSmartFolderRequest\":" + query + "}");
        assertEquals(200, created.statusCode(), created.body());
        Matcher id = Pattern.compile("\"smartFolderID\":(\\d+)").matcher(created.body());
        assertTrue(id.find(), created.body());
        // The folder's hosts listing must hold the web computer and not the db one, matching the
        // preview above.
        String hosts = RunningManager.rest("GET", "smart-folders/" + id.group(1) + "/hosts", sID, null).body();
        assertTrue(hosts.contains("\"hostname\":\"s07-web.example.invalid\""), hosts);
        assertFalse(hosts.contains("s07-db"), hosts);
        assertTrue(RunningManager.get(client, "SmartFolderList.screen").body().contains("S07 web"));
        // the menu's Properties opens the builder on the folder
        String properties = RunningManager.opener(RunningManager.get(client, "ComputersMenu.screen").body(), "SmartFolderBuilder");
        // The opener URL ends where the folder ID goes, so the ID is appended; the builder page
        // declares smartFolderId for the folder it opened. The folder is then deleted, with 204
        // expected.
        assertTrue(RunningManager.get(client, properties + id.group(1)).body().contains("var smartFolderId = " + id.group(1) + ";"));
        assertEquals(204, RunningManager.rest("DELETE", "smart-folders/" + id.group(1), sID, null).statusCode());
    }

    @Test
    void aFolderOnAnAwsTagListsItsComputers() throws Exception {
        String sID = RunningManager.restSignIn();
        // The condition matches a tag whose key equals Environment and whose value equals
        // production, the value given by secondaryOperator and secondaryValue; only a 200 from the
        // hosts listing is checked, not which computers it holds.
        HttpResponse<String> created = RunningManager.rest("POST", "smart-folders", sID,
                "{\"CreateSmartFolderRequest\":{\"name\":\"S07 tagged\",\"queryGroups\":[{\"query\":[{\"key\":\"AWS_TAG\",\"operator\":\"EQUALS\","
                        + "\"value\":\"Environment\",\"secondaryOperator\":\"EQUALS\",\"secondaryValue\":\"production\"}],\"comparison\":\"AND\"}]}}");
        assertEquals(200, created.statusCode(), created.body());
        Matcher id = Pattern.compile("\"smartFolderID\":(\\d+)").matcher(created.body());
        assertTrue(id.find(), created.body());
        HttpResponse<String> hosts = RunningManager.rest("GET", "smart-folders/" + id.group(1) + "/hosts", sID, null);
        assertEquals(200, hosts.statusCode(), hosts.body());
        assertEquals(204, RunningManager.rest("DELETE", "smart-folders/" + id.group(1), sID, null).statusCode());
    }

    @Test
    void aFolderForEachValueOfAnAwsTagIsCreated() throws Exception {
        String sID = RunningManager.restSignIn();
        // A request with awsTagFoldersNameKey and no query groups is accepted, and the returned
        // folder is deleted again.
        HttpResponse<String> created = RunningManager.rest("POST", "smart-folders", sID,
                "{\"CreateSmartFolderRequest\":{\"name\":\"S07 environments\",\"awsTagFoldersNameKey\":\"Environment\"}}");
        assertEquals(200, created.statusCode(), created.body());
        Matcher id = Pattern.compile("\"smartFolderID\":(\\d+)").matcher(created.body());
        assertTrue(id.find(), created.body());
        assertEquals(204, RunningManager.rest("DELETE", "smart-folders/" + id.group(1), sID, null).statusCode());
    }

    @Test
    void aRoleLimitedToOneGroupIsRefusedTheHostsOfAnother() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.submit(client, "AddHostGroup.screen", Map.of("command", "SAVE", "name", "S07 Allowed"));
        RunningManager.submit(client, "AddHostGroup.screen", Map.of("command", "SAVE", "name", "S07 Hidden"));
        String tree = RunningManager.get(client, "AddHostGroup.screen").body();
        int allowedID = ComputersJobTest.choiceID(tree, "parentGroupID", "S07 Allowed");
        int hiddenID = ComputersJobTest.choiceID(tree, "parentGroupID", "S07 Hidden");
        // The role reaches only one group through allHosts false and hostGroups holding the
        // allowed group's ID; its roleID is read from the REST reply and given to the new
        // administrator.
        String role = RunningManager.rest("POST", "administrator-roles", RunningManager.restSignIn(),
                "{\"CreateAdministratorRoleRequest\":{\"role\":{\"name\":\"S07 role\",\"allowGUI\":true,\"allHosts\":false,\"hostGroups\":[" + allowedID + "]}}}").body();
        Matcher roleID = Pattern.compile("\"roleID\":(\\d+)").matcher(role);
        assertTrue(roleID.find(), role);
        HttpResponse<String> admin = RunningManager.api("POST", "administrators", RunningManager.apiSignIn(),
                "{\"username\":\"s07-limited\",\"password\":\"Limited-pass-07\",\"roleID\":" + roleID.group(1) + "}");
        assertEquals(200, admin.statusCode(), admin.body());

        // A new client carries no session, so its requests run as the limited administrator once
        // it signs in, apart from the default signed-in client.
        HttpClient limited = RunningManager.newClient();
        RunningManager.submit(limited, "SignIn.screen", Map.of("username", "s07-limited", "password", "Limited-pass-07"));
        // The allowed group's list must open without the permission-denied title.
        assertFalse(RunningManager.get(limited, "Hosts.screen?hostGroupID=" + allowedID).body().contains("<title>permissionDenied.title"));
        // the group the role may not view is refused, not shown
        assertTrue(RunningManager.get(limited, "Hosts.screen?hostGroupID=" + hiddenID).body().contains("<title>permissionDenied.title"));
    }
}
