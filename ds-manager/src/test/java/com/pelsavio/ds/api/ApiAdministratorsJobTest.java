/*
 * Drives a running manager over HTTP through RunningManager as a client of /api, checking status
 * codes and JSON bodies. The map passed to each call holds the request headers: the ones apiSignIn
 * returns for a session, an api-secret-key for a key, or only an Accept header. Each test signs in
 * on its own, so the first test ending its session leaves the others unaffected, while the objects
 * it creates stay on the manager.
 */
package com.pelsavio.ds.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.start.RunningManager;
import com.pelsavio.ds.api.base.apikey.impl.APIKeyAPI;
import com.pelsavio.ds.api.base.apikey.objects.APIKey;
import com.pelsavio.ds.platform.objects.mt.UserContext;

/**
 * /api administrators, roles, sessions, API keys and contacts, as a client of the versioned API.
 */
class ApiAdministratorsJobTest {

    @Test
    void aSessionCreatesAnAdministratorARoleAndAContactThenEnds() throws Exception {
        Map<String, String> session = RunningManager.apiSignIn();

        // Each POST is confirmed by a GET of the same resource whose body holds the new value.
        HttpResponse<String> admin = RunningManager.api("POST", "administrators", session,
                "{\"username\":\"api-operator\",\"password\":\"Operator-pass-12\",\"roleID\":1}");
        assertEquals(200, admin.statusCode(), admin.body());
        assertTrue(RunningManager.api("GET", "administrators", session, null).body().contains("\"username\":\"api-operator\""));

        HttpResponse<String> role = RunningManager.api("POST", "roles", session, "{\"name\":\"API auditors\"}");
        assertEquals(200, role.statusCode(), role.body());
        assertTrue(RunningManager.api("GET", "roles", session, null).body().contains("\"name\":\"API auditors\""));

        HttpResponse<String> contact = RunningManager.api("POST", "contacts", session,
                "{\"name\":\"Night shift\",\"emailAddress\":\"night@example.com\"}");
        assertEquals(200, contact.statusCode(), contact.body());
        assertTrue(RunningManager.api("GET", "contacts", session, null).body().contains("\"emailAddress\":\"night@example.com\""));

        // Deleting the current session answers 204, and the same headers then get 401, so the
        // session is ended on the manager and not only dropped by the client.
        assertEquals(204, RunningManager.api("DELETE", "sessions/current", session, null).statusCode());
        assertEquals(401, RunningManager.api("GET", "administrators", session, null).statusCode());
    }

    @Test
    void aNewApiKeyAuthenticatesAndASessionWithoutItsRidIsRefused() throws Exception {
        // The key is made on behalf of the first administrator's signed-in session, through the key
        // maker the tenant API uses (the tree has no /api/apikeys resource).
        Map<String, String> session = RunningManager.apiSignIn();
        // The session ID is the Cookie header with its "sID=" prefix removed, which assumes the
        // header holds only that cookie.
        UserContext administrator = AuthenticationHelper.getUserContextBySessionID(session.get("Cookie").substring("sID=".length()), AllowType.ANY, false);
        // The secret key is read from the APIKey returned by save and sent below as the only
        // credential.
        APIKey key = new APIKeyAPI().save(new Administrator(), new APIKey().withKeyName("automation").withRoleID(1), true, administrator);
        // The key alone authenticates, and the listing includes the built-in "administrator"
        // account.
        HttpResponse<String> byKey = RunningManager.api("GET", "administrators", Map.of("api-secret-key", key.getSecretKey()), null);
        assertEquals(200, byKey.statusCode(), byKey.body());
        assertTrue(byKey.body().contains("\"username\":\"administrator\""), byKey.body());
        // The same key with one extra character appended is refused with 401.
        assertEquals(401, RunningManager.api("GET", "administrators", Map.of("api-secret-key", key.getSecretKey() + "x"), null).statusCode());

        // Only the Cookie from the session is sent, without the other headers apiSignIn returned,
        // and the manager refuses with error.rid.missingRID.
        HttpResponse<String> noRid = RunningManager.api("GET", "administrators", Map.of("Cookie", session.get("Cookie")), null);
        assertEquals(401, noRid.statusCode());
        assertTrue(noRid.body().contains("error.rid.missingRID"), noRid.body());
    }

    @Test
    @Timeout(60)
    void aBrowserWithoutCredentialsIsRefusedInJson() throws Exception {
        // A browser-style Accept header that prefers HTML still gets a 401 whose body is a JSON
        // object with a message.
        HttpResponse<String> refused = RunningManager.api("GET", "administrators",
                Map.of("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"), null);
        assertEquals(401, refused.statusCode(), refused.body());
        assertTrue(refused.body().startsWith("{\"message\":"), refused.body());
    }
}
