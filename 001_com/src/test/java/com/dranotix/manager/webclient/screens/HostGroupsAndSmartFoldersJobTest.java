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
 * S07: host groups are added (one inside the other) and renamed; a smart folder made through the
 * API its builder screen uses holds the computers its query matches, as the preview shows.
 */
class HostGroupsAndSmartFoldersJobTest {

    @Test
    void groupsAreAddedNestedAndRenamed() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.submit(client, "AddHostGroup.screen", Map.of("command", "SAVE", "name", "S07 Servers", "description", "all servers"));
        int parentID = ComputersJobTest.choiceID(RunningManager.get(client, "AddHostGroup.screen").body(), "parentGroupID", "S07 Servers");
        RunningManager.submit(client, "AddHostGroup.screen", Map.of("command", "SAVE", "name", "S07 Frontend", "parentGroupID", String.valueOf(parentID)));

        String tree = RunningManager.get(client, "AddHostGroup.screen").body();
        int childID = ComputersJobTest.choiceID(tree, "parentGroupID", "S07 Frontend");
        assertTrue(Pattern.compile("id=\"parentGroupID_" + parentID + "\"((?!</div></div>).)*id=\"parentGroupID_" + childID + "\"", Pattern.DOTALL)
                .matcher(tree).find(), "the child group is not under its parent");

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
        String query = "{\"name\":\"S07 web\",\"queryGroups\":[{\"query\":[{\"key\":\"GENERAL_HOST_NAME\",\"operator\":\"CONTAINS\",\"value\":\"s07-web\"}],"
                + "\"comparison\":\"AND\"}]}";

        String builder = RunningManager.get(client, "SmartFolderBuilder.screen").body();
        Map<String, String> form = new HashMap<>();
        form.put("rID", RunningManager.hiddenFields(builder).get("rID"));
        form.put("smartFolderJSON", query);
        String preview = RunningManager.post(client, "SmartFolderPreview.screen", form).body();
        assertTrue(preview.contains("s07-web.example.invalid"));
        assertFalse(preview.contains("s07-db.example.invalid"));

        String sID = RunningManager.restSignIn();
        HttpResponse<String> created = RunningManager.rest("POST", "smart-folders", sID, "{\"CreateSmartFolderRequest\":" + query + "}");
        assertEquals(200, created.statusCode(), created.body());
        Matcher id = Pattern.compile("\"smartFolderID\":(\\d+)").matcher(created.body());
        assertTrue(id.find(), created.body());
        String hosts = RunningManager.rest("GET", "smart-folders/" + id.group(1) + "/hosts", sID, null).body();
        assertTrue(hosts.contains("\"hostname\":\"s07-web.example.invalid\""), hosts);
        assertFalse(hosts.contains("s07-db"), hosts);
        assertTrue(RunningManager.get(client, "SmartFolderList.screen").body().contains("S07 web"));
    }
}
