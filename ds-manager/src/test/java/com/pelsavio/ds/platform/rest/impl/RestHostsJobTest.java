/*
 * Exercises host lookups, smart folders and per-computer SSL configurations through /rest against
 * a running manager, with each test signing in on its own and taking IDs from earlier response
 * bodies. Computers are added under distinct hostnames and their IDs read back by keyword search,
 * so later requests can address them by ID. The private helper pulls the first captured value out
 * of a JSON text by regex; every ID used after that comes through it. Smart folders and SSL
 * configurations are created, checked, changed and deleted within one test.
 */
package com.pelsavio.ds.platform.rest.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * A computer added in the console is found through /rest hosts (list, keyword, hostname, by
 * ID), in the host group tree, and in a smart folder created, renamed and deleted through /rest; a
 * computer gets an SSL configuration that is changed and deleted.
 */
class RestHostsJobTest {

    /**
     * Returns capture group 1 of the first match of the regex anywhere in the text, so each
     * pattern passed in must have exactly the group that is wanted. For the text
     * {"id":17,"hostname":"rl2-web.example.invalid"} and the host pattern below it returns "17".
     * When nothing matches, the assertion fails with the whole text as its message, so a test
     * never goes on with a null ID.
     */
    private static String first(String json, String regex) {
        Matcher m = Pattern.compile(regex).matcher(json);
        assertTrue(m.find(), json);
        return m.group(1);
    }

    @Test
    void computerIsListedAndFoundBySmartFolder() throws Exception {
        RunningManager.addComputer(RunningManager.signedIn(), "rl2-web.example.invalid");
        String sID = RunningManager.restSignIn();

        String listed = RunningManager.rest("GET", "hosts?keyWord=rl2-web", sID, null).body();
        // The leading brace and the fixed key order tie the captured id to the object whose
        // hostname follows it, not to any other id in the list.
        String hostID = first(listed, "\\{\"id\":(\\d+),\"hostname\":\"rl2-web.example.invalid\"");
        assertTrue(RunningManager.rest("GET", "hosts/" + hostID, sID, null).body().contains("\"hostname\":\"rl2-web.example.invalid\""));
        assertTrue(RunningManager.rest("GET", "hosts/hostname/rl2-web.example.invalid", sID, null).body().contains("\"id\":" + hostID));
        // Only checks that the group tree answers with a node of type root; no group is created or
        // changed here.
        assertTrue(RunningManager.rest("GET", "host-groups", sID, null).body().contains("\"type\":\"root\""));
        // Trusted update mode starts only on activated agents with application control; this computer stays off.
        assertEquals(204, RunningManager.rest("POST", "hosts/" + hostID + "/trusted-update-mode", sID,
                "{\"ModifyTrustedUpdateModeRequest\":{\"enabled\":true,\"duration\":30}}").statusCode());
        // The state is read back after the accepted request to show that the 204 alone did not
        // turn the mode on.
        assertTrue(RunningManager.rest("GET", "hosts/" + hostID + "/trusted-update-mode", sID, null).body().contains("\"state\":\"off\""));
        // Same request with a negative duration: this must be refused with 400 rather than
        // accepted like the positive one.
        assertEquals(400, RunningManager.rest("POST", "hosts/" + hostID + "/trusted-update-mode", sID,
                "{\"ModifyTrustedUpdateModeRequest\":{\"enabled\":true,\"duration\":-1}}").statusCode());

        // One query group holding one hostname CONTAINS condition; the same string is reused for
        // the rename, so the update sends the query again along with the new name.
        String query = "\"queryGroups\":[{\"query\":[{\"key\":\"GENERAL_HOST_NAME\",\"operator\":\"CONTAINS\",\"value\":\"rl2-web\"}],\"comparison\":\"AND\"}]";
        HttpResponse<String> created = RunningManager.rest("POST", "smart-folders", sID,
                "{\"CreateSmartFolderRequest\":{\"name\":\"RL2 folder\"," + query + "}}");
        // The body is the assertion message, so a refused create shows the manager's reason.
        assertEquals(200, created.statusCode(), created.body());
        String folderID = first(created.body(), "\"smartFolderID\":(\\d+)");
        String hosts = RunningManager.rest("GET", "smart-folders/" + folderID + "/hosts", sID, null).body();
        assertTrue(hosts.contains("\"hostname\":\"rl2-web.example.invalid\""), hosts);
        // The host list filtered by smart folder must name the same ID found by keyword search.
        assertTrue(RunningManager.rest("GET", "hosts?smartFolderID=" + folderID, sID, null).body().contains("\"id\":" + hostID));

        assertEquals(204, RunningManager.rest("POST", "smart-folders/" + folderID, sID,
                "{\"UpdateSmartFolderRequest\":{\"name\":\"RL2 renamed\"," + query + "}}").statusCode());
        assertTrue(RunningManager.rest("GET", "smart-folders", sID, null).body().contains("\"name\":\"RL2 renamed\""));
        // Delete answers 204 with no body, and the next GET on the same ID must answer 404,
        // showing the folder is gone rather than emptied.
        assertEquals(204, RunningManager.rest("DELETE", "smart-folders/" + folderID, sID, null).statusCode());
        assertEquals(404, RunningManager.rest("GET", "smart-folders/" + folderID, sID, null).statusCode());
    }

    @Test
    void smartFolderIsNotMovedUnderItsOwnChild() throws Exception {
        String sID = RunningManager.restSignIn();
        // The query only needs to be valid; both folders share it and no computer has to match it.
        String query = "\"queryGroups\":[{\"query\":[{\"key\":\"GENERAL_LAST_AGENT_COMMUNICATION\",\"operator\":\"NEVER\"}]}]";
        String outerID = first(RunningManager.rest("POST", "smart-folders", sID, "{\"CreateSmartFolderRequest\":{\"name\":\"RL2 outer\"," + query + "}}").body(), "\"smartFolderID\":(\\d+)");
        String innerID = first(RunningManager.rest("POST", "smart-folders", sID,
                "{\"CreateSmartFolderRequest\":{\"name\":\"RL2 inner\",\"parent\":" + outerID + "," + query + "}}").body(), "\"smartFolderID\":(\\d+)");
        // Making the outer folder a child of its own child would close a loop, so the change is
        // refused with 400.
        assertEquals(400, RunningManager.rest("POST", "smart-folders/" + outerID, sID,
                "{\"UpdateSmartFolderRequest\":{\"name\":\"RL2 outer\",\"parent\":" + innerID + "," + query + "}}").statusCode());
        String inner = RunningManager.rest("GET", "smart-folders/" + innerID, sID, null).body();
        // The inner folder is read after the refusal; its body must still carry "name":"RL2
        // outer".
        assertTrue(inner.contains("\"name\":\"RL2 outer\""), inner);
        // The child goes first, so the outer folder has no child left under it when it is deleted.
        for (String id : new String[] { innerID, outerID }) {
            assertEquals(204, RunningManager.rest("DELETE", "smart-folders/" + id, sID, null).statusCode());
        }
    }

    @Test
    void computerGetsAnSslConfiguration() throws Exception {
        RunningManager.addComputer(RunningManager.signedIn(), "rl2-ssl.example.invalid");
        String sID = RunningManager.restSignIn();
        String hostID = first(RunningManager.rest("GET", "hosts?keyWord=rl2-ssl", sID, null).body(), "\\{\"id\":(\\d+),\"hostname\":\"rl2-ssl.example.invalid\"");
        String path = "hosts/" + hostID + "/intrusion-prevention/ssl-configurations";
        HttpResponse<String> created = RunningManager.rest("POST", path, sID, "{\"CreateSSLConfigurationRequest\":{\"sslConfiguration\":{\"name\":\"RL2 TLS\","
                + "\"ports\":[443,8443],\"allInterfaces\":true,\"allIPs\":true,\"sslCredential\":{\"type\":\"capi\",\"name\":\"RL2 cert\",\"identifier\":\"AB12CD34\"}}}}");
        assertEquals(200, created.statusCode(), created.body());
        // The configuration's own id comes right after its sslCredential object; [^}]* stays
        // inside that flat object, so an id nested in the credential or in other fields is not
        // captured.
        String configID = first(created.body(), "\"sslCredential\":\\{[^}]*\\},\"id\":(\\d+)");
        // The change carries only ports; its response is not checked here, since the read below
        // shows the outcome.
        RunningManager.rest("POST", path + "/" + configID, sID, "{\"ModifySSLConfigurationRequest\":{\"sslConfiguration\":{\"ports\":[443]}}}");
        String described = RunningManager.rest("GET", path + "/" + configID, sID, null).body();
        // The name and credential identifier from the create must survive while the ports drop
        // from [443,8443] to [443], so fields left out of the change are kept.
        assertTrue(described.contains("\"name\":\"RL2 TLS\"") && described.contains("\"ports\":[443]") && described.contains("\"identifier\":\"AB12CD34\""), described);
        assertEquals(204, RunningManager.rest("DELETE", path + "/" + configID, sID, null).statusCode());
        // The exact text of an empty list shows that deleting the only configuration leaves
        // nothing behind for this computer.
        assertEquals("{\"ListSSLConfigurationsResponse\":{\"sslConfigurations\":[]}}", RunningManager.rest("GET", path, sID, null).body());
    }

    @Test
    void anSslConfigurationIsDeletedOnlyThroughItsOwnComputer() throws Exception {
        RunningManager.addComputer(RunningManager.signedIn(), "rl2-ssl-a.example.invalid");
        RunningManager.addComputer(RunningManager.signedIn(), "rl2-ssl-b.example.invalid");
        String sID = RunningManager.restSignIn();
        String hostA = first(RunningManager.rest("GET", "hosts?keyWord=rl2-ssl-a", sID, null).body(), "\\{\"id\":(\\d+),\"hostname\":\"rl2-ssl-a.example.invalid\"");
        String hostB = first(RunningManager.rest("GET", "hosts?keyWord=rl2-ssl-b", sID, null).body(), "\\{\"id\":(\\d+),\"hostname\":\"rl2-ssl-b.example.invalid\"");
        String pathB = "hosts/" + hostB + "/intrusion-prevention/ssl-configurations";
        String configID = first(RunningManager.rest("POST", pathB, sID, "{\"CreateSSLConfigurationRequest\":{\"sslConfiguration\":{\"name\":\"RL2 B TLS\","
                + "\"ports\":[443],\"allInterfaces\":true,\"allIPs\":true,\"sslCredential\":{\"type\":\"capi\",\"name\":\"RL2 B cert\",\"identifier\":\"CD34EF56\"}}}}").body(),
                "\"sslCredential\":\\{[^}]*\\},\"id\":(\\d+)");
        // The delete names computer A's path with B's configuration ID; its answer is not checked,
        // only that B still holds the configuration afterwards.
        RunningManager.rest("DELETE", "hosts/" + hostA + "/intrusion-prevention/ssl-configurations/" + configID, sID, null);
        assertTrue(RunningManager.rest("GET", pathB, sID, null).body().contains("\"name\":\"RL2 B TLS\""));
    }

    @Test
    void anSslConfigurationChangeWithoutTheConfigurationIsRefused() throws Exception {
        String sID = RunningManager.restSignIn();
        // Fixed IDs are used and only the 400 for a request without an sslConfiguration is
        // checked, so no computer is set up first.
        assertEquals(400, RunningManager.rest("POST", "hosts/1/intrusion-prevention/ssl-configurations/1", sID, "{\"ModifySSLConfigurationRequest\":{}}").statusCode());
    }
}
