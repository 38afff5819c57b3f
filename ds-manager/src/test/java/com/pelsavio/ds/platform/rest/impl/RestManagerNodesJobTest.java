/*
 * Uses /rest to create proxies, relay groups and performance profiles, to change the manager
 * node's description, and to query licence, scripts, relays and the diagnostic package. IDs come
 * out of response bodies through the regex helper, and every change is confirmed by reading it
 * back. The diagnostic package is fetched as raw bytes with its own HTTP client, passing the
 * session as a cookie, and checked by its first two bytes.
 */
package com.pelsavio.ds.platform.rest.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * Through /rest, a proxy, a relay group that updates through it and a performance profile are
 * created and read back; the manager node is described and changed; licence status, scripts, relays
 * and the manager's diagnostic package answer.
 */
class RestManagerNodesJobTest {

    /**
     * Returns capture group 1 of the first regex match and fails with the whole text when there is
     * none; the patterns here take the first "ID" or "id" in a body.
     */
    private static String first(String json, String regex) {
        Matcher m = Pattern.compile(regex).matcher(json);
        assertTrue(m.find(), json);
        return m.group(1);
    }

    @Test
    void proxiesRelayGroupsAndPerformanceProfiles() throws Exception {
        String sID = RunningManager.restSignIn();
        HttpResponse<String> proxy = RunningManager.rest("POST", "proxies", sID,
                "{\"CreateProxyRequest\":{\"proxy\":{\"name\":\"RL6 proxy\",\"address\":\"proxy.rl6.invalid\",\"port\":3128,\"protocol\":\"http\",\"authenticated\":false}}}");
        assertEquals(200, proxy.statusCode(), proxy.body());
        // This response uses the key "ID", unlike the relay group below, which uses "id".
        String proxyID = first(proxy.body(), "\"ID\":(\\d+)");
        RunningManager.rest("POST", "proxies/" + proxyID, sID, "{\"ModifyProxyRequest\":{\"proxy\":{\"port\":8080}}}");
        // The change sent only the port; the address from creation must still sit right before the
        // new port 8080.
        assertTrue(RunningManager.rest("GET", "proxies/" + proxyID, sID, null).body().contains("\"address\":\"proxy.rl6.invalid\",\"port\":8080"));

        HttpResponse<String> group = RunningManager.rest("POST", "relay-groups", sID,
                "{\"CreateRelayGroupRequest\":{\"relayGroup\":{\"name\":\"RL6 relays\",\"description\":\"\",\"updateSourceProxyID\":" + proxyID + "}}}");
        assertEquals(200, group.statusCode(), group.body());
        String groupID = first(group.body(), "\"id\":(\\d+)");
        String described = RunningManager.rest("GET", "relay-groups/" + groupID, sID, null).body();
        // The group's description must show the proxy ID from creation followed directly by that
        // proxy's name.
        assertTrue(described.contains("\"updateSourceProxyID\":" + proxyID + ",\"updateSourceProxyName\":\"RL6 proxy\""), described);
        assertTrue(RunningManager.rest("GET", "relay-groups", sID, null).body().contains("\"name\":\"RL6 relays\""));
        // A group created without a description reads back with an empty one.
        assertTrue(RunningManager.rest("POST", "relay-groups", sID, "{\"CreateRelayGroupRequest\":{\"relayGroup\":{\"name\":\"RL6 bare\"}}}")
                .body().contains("\"name\":\"RL6 bare\",\"description\":\"\""));
        assertEquals(204, RunningManager.rest("DELETE", "relay-groups/" + groupID, sID, null).statusCode());
        // After the delete, a read of the same ID answers 404; the bare group created above is
        // left in place.
        assertEquals(404, RunningManager.rest("GET", "relay-groups/" + groupID, sID, null).statusCode());

        // The profile is sent as Base64 of a NAME= line; the name check below expects "RL6
        // profile" from it.
        String content = Base64.getEncoder().encodeToString("NAME=RL6 profile\n".getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> profile = RunningManager.rest("PUT", "performance-profiles", sID,
                "{\"CreatePerformanceProfileRequest\":{\"performanceProfile\":{\"content\":\"" + content + "\"}}}");
        assertEquals(200, profile.statusCode(), profile.body());
        String profileID = first(profile.body(), "\"ID\":(\\d+)");
        // The new ID must be directly followed by the name taken from the content.
        assertTrue(RunningManager.rest("GET", "performance-profiles", sID, null).body().contains("\"ID\":" + profileID + ",\"name\":\"RL6 profile\""));
        // The space and "!" are not Base64 characters, so the content cannot be decoded and the
        // create is refused with 400.
        assertEquals(400, RunningManager.rest("PUT", "performance-profiles", sID,
                "{\"CreatePerformanceProfileRequest\":{\"performanceProfile\":{\"content\":\"not base64!\"}}}").statusCode());
    }

    @Test
    void managerNodeLicenceScriptsAndDiagnostics() throws Exception {
        String sID = RunningManager.restSignIn();
        String nodes = RunningManager.rest("GET", "manager-nodes", sID, null).body();
        // Takes the ID of the first node in the managerNodes list.
        String nodeID = first(nodes, "\"managerNodes\":\\[\\{\"id\":(\\d+)");
        HttpResponse<String> modified = RunningManager.rest("POST", "manager-nodes/" + nodeID, sID,
                "{\"ModifyManagerNodeRequest\":{\"managerNode\":{\"description\":\"RL6 node\"}}}");
        assertEquals(200, modified.statusCode(), modified.body());
        assertTrue(RunningManager.rest("GET", "manager-nodes/" + nodeID, sID, null).body().contains("\"description\":\"RL6 node\""));

        assertTrue(RunningManager.rest("GET", "license", sID, null).body().startsWith("{\"DescribeLicenseStatusResponse\":{\"modules\":"));
        // a module number without a license row
        assertEquals("{\"licenseInfoElement\":{\"expireDate\":0,\"graceDate\":0}}",
                RunningManager.rest("GET", "license/retrieveLicenseInfo?moduleNumber=99&sID=" + sID, sID, null).body());
        // a module whose license row has no activation code (every module of the start)
        HttpResponse<String> unactivated = RunningManager.rest("GET", "license/retrieveLicenseInfo?moduleNumber=1&sID=" + sID, sID, null);
        assertTrue(unactivated.statusCode() == 200 && unactivated.body().contains("\"moduleCodeName\"")
                && !unactivated.body().contains("activationCode"), unactivated.body());
        // Asking for the activation code of a module with no licence row is refused with 400.
        assertEquals(400, RunningManager.rest("GET", "license/retrieveActivationCode?moduleNumber=99&sID=" + sID, sID, null).statusCode());
        assertTrue(RunningManager.rest("GET", "scripts", sID, null).body().startsWith("{\"ListScriptsResponse\":{\"scripts\":["));
        assertTrue(RunningManager.rest("GET", "relays", sID, null).body().startsWith("{\"ListRelaysResponse\":"));

        // A separate client is used so the body can be read as bytes; the session goes in as the
        // sID cookie.
        HttpResponse<byte[]> diagnostics = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(RunningManager.baseUrl() + "/rest/support/manager/diagnostics-package")).header("Cookie", "sID=" + sID).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, diagnostics.statusCode());
        // ISO-8859-1 maps each byte to one character, and "PK" is how every ZIP archive begins.
        assertEquals("PK", new String(diagnostics.body(), 0, 2, StandardCharsets.ISO_8859_1));
    }
}
