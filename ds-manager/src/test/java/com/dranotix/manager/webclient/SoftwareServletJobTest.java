/*
 * Runs the software, appliance and vib endpoints of a running manager with no sign-in and checks
 * status codes, bodies and cache headers. Every request except one goes through call, which sends
 * a bodiless request with any HTTP method to a path under RunningManager.baseUrl() on a fresh
 * HttpClient. No cookie or session carries from one request to the next. The version-control test
 * builds its own request because it needs an extra header.
 */
package com.dranotix.manager.webclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * The software servlets (no sign-in): /software serves deployment scripts made for this manager
 * and refuses malformed package requests; /appliance answers an unknown disk with an empty body,
 * and /vib an unknown filter driver package with 404. No package is stored here (an import takes a
 * signed package).
 */
class SoftwareServletJobTest {

    /**
     * Joins the base URL and path with a slash and sends the chosen method with no body. A new
     * client each time keeps requests independent, and reading the body as a string lets an empty
     * answer compare equal to "".
     */
    private static HttpResponse<String> call(String method, String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(RunningManager.baseUrl() + "/" + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void theDeploymentScriptsNameThisManager() throws Exception {
        // Both Linux scripts must quote this manager's exact base URL in MANAGERURL, so a change
        // of scheme, host or port fails here. The no-store header keeps the script out of caches.
        for (String script : new String[] { "linux", "linux-secure" }) {
            HttpResponse<String> r = call("GET", "software/deploymentscript/platform/" + script + "/");
            assertEquals(200, r.statusCode());
            assertTrue(r.body().contains("MANAGERURL='" + RunningManager.baseUrl() + "'"), r.body());
            assertTrue(r.headers().firstValue("Cache-Control").orElse("").contains("no-store"));
        }
        // The detect script is checked only for its platform_detect function, not for the manager
        // URL.
        assertTrue(call("GET", "software/deploymentscript/platform/linuxdetectscriptv1/").body().contains("platform_detect()"));
    }

    @Test
    void malformedSoftwareRequestsAreRefused() throws Exception {
        // Each refused case breaks the path in a different way: an unknown script name, an unknown
        // kind (foo), an unknown platform, a missing architecture, extra segments after the
        // architecture, and a POST to an otherwise well-formed path.
        assertEquals(400, call("GET", "software/deploymentscript/platform/nosuch/").statusCode());
        assertEquals(400, call("GET", "software/foo/Windows/x86_64/").statusCode());
        assertEquals(400, call("GET", "software/agent/Bogus_1/x86_64/").statusCode());
        assertEquals(400, call("GET", "software/agent/Windows/").statusCode());
        assertEquals(400, call("GET", "software/agent/RedHat_EL8/x86_64/20.0.0.1/agent.exe").statusCode());
        assertEquals(400, call("POST", "software/agent/Windows/x86_64/").statusCode());
        // A well-formed request for a package that is not stored gets nothing.
        HttpResponse<String> none = call("GET", "software/agent/Windows/x86_64/");
        assertEquals(200, none.statusCode());
        assertEquals("", none.body());
    }

    @Test
    void aVersionControlRequestWithATenantIdThatIsNoNumberIsServedAsAPlainOne() throws Exception {
        // A tenantID that is not a number, sent together with the Agent-Version-Control header,
        // must not fail the request; the answer is the same 200 with an empty body as the plain
        // package request.
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(RunningManager.baseUrl()
                + "/software/agent/RedHat_EL7/x86_64/?tenantID=abc")).header("Agent-Version-Control", "on").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode());
        assertEquals("", r.body());
    }

    @Test
    void unknownAppliancesAndFilterDriversGetAnEmptyBody() throws Exception {
        // The two endpoints differ on an unknown item: the disk path answers 200 with no body,
        // while the filter driver package gives 404.
        HttpResponse<String> disk = call("GET", "appliance/0B5D7A4C-1111-2222-3333-444455556666/0/disk.vmdk");
        assertEquals(200, disk.statusCode());
        assertEquals("", disk.body());
        HttpResponse<String> vib = call("GET", "vib/FilterDriver-ESX_6.0-20.0.0-1.x86_64.zip");
        assertEquals(404, vib.statusCode());
    }
}
