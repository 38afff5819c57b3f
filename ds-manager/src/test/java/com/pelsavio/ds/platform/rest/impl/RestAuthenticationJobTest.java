/*
 * Signs in through RunningManager.restSignIn as the existing administrator and drives the
 * administrator, session, UI preference, role and identity-provider resources. The first test
 * creates an administrator, signs in as them, reads their session, signs out, and then deletes
 * them. The second saves one UI preference for the signed-in administrator and is refused another
 * administrator's. The third builds a role from two rights, deletes it, and adds a SAML identity
 * provider. IDs come from response bodies through id(), since later calls address resources by
 * them.
 */
package com.pelsavio.ds.platform.rest.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * Through /rest, an administrator and a role are created, the new administrator signs in, sees
 * its session and signs out; a SAML identity provider is added and listed.
 */
class RestAuthenticationJobTest {

    /**
     * Returns the first integer stored under the quoted field name, failing the test if there is
     * none. Because the quote is part of the pattern, "ID" does not match "roleID": in
     * {"ID":12,"roleID":1} it gives 12.
     */
    private static int id(String json, String field) {
        Matcher m = Pattern.compile("\"" + field + "\":(\\d+)").matcher(json);
        assertTrue(m.find(), json);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void administratorCreatedThroughRestSignsInAndOut() throws Exception {
        String sID = RunningManager.restSignIn();
        // Creates rl1admin in role 1 with a password that the sign-in below reuses.
        HttpResponse<String> created = RunningManager.rest("POST", "administrators", sID,
                "{\"CreateAdministratorRequest\":{\"administrator\":{\"username\":\"rl1admin\",\"password\":\"Rl1-admin-pass\",\"roleID\":1}}}");
        assertEquals(200, created.statusCode(), created.body());
        assertTrue(RunningManager.rest("GET", "administrators", sID, null).body().contains("\"username\":\"rl1admin\""));

        HttpResponse<String> login = RunningManager.rest("POST", "authentication/login", null,
                "{\"dsCredentials\":{\"userName\":\"rl1admin\",\"password\":\"Rl1-admin-pass\"}}");
        assertEquals(200, login.statusCode(), login.body());
        // The sign-in answers with the new session ID as plain text, trimmed of surrounding
        // whitespace.
        String newSID = login.body().trim();
        HttpResponse<String> session = RunningManager.rest("GET", "session", newSID, null);
        assertTrue(session.body().contains("\"username\":\"rl1admin\""), session.body());
        // Sign-out takes the session as a query parameter and answers OK; the ended session is
        // then refused with 403.
        assertEquals("OK", RunningManager.rest("DELETE", "authentication/logout?sID=" + newSID, null, null).body());
        assertEquals(403, RunningManager.rest("GET", "session", newSID, null).statusCode());

        HttpResponse<String> wrong = RunningManager.rest("POST", "authentication/login", null,
                "{\"dsCredentials\":{\"userName\":\"rl1admin\",\"password\":\"not-the-password\"}}");
        // Any error status counts, 4xx or 5xx.
        assertTrue(wrong.statusCode() >= 400, wrong.body());

        int adminID = id(created.body(), "ID");
        // The answer is not checked; the change is confirmed by reading it back.
        RunningManager.rest("POST", "administrators/" + adminID, sID, "{\"ModifyAdministratorRequest\":{\"administrator\":{\"fullName\":\"RL1 Admin\"}}}");
        assertTrue(RunningManager.rest("GET", "administrators/" + adminID, sID, null).body().contains("\"fullName\":\"RL1 Admin\""));
        assertEquals(204, RunningManager.rest("DELETE", "administrators/" + adminID, sID, null).statusCode());
        // After the 204 delete, the same ID answers 404.
        assertEquals(404, RunningManager.rest("GET", "administrators/" + adminID, sID, null).statusCode());
    }

    @Test
    void ownUiPreferencesAreSavedAndReadBack() throws Exception {
        String sID = RunningManager.restSignIn();
        String self = RunningManager.rest("GET", "session", sID, null).body();
        // The caller's own ID, read from its session.
        int selfID = id(self, "ID");
        HttpResponse<String> saved = RunningManager.rest("POST", "administrators/" + selfID + "/ui-preferences/relay-management", sID,
                "{\"ModifyUIPreferencesRequest\":{\"uiPreferences\":[{\"key\":\"relayGroups.propertiesPanel.visible\",\"value\":\"true\"}]}}");
        assertEquals(200, saved.statusCode(), saved.body());
        assertTrue(RunningManager.rest("GET", "administrators/" + selfID + "/ui-preferences/relay-management", sID, null).body()
                .contains("{\"key\":\"relayGroups.propertiesPanel.visible\",\"value\":\"true\"}"));
        // An ID 1000 above one's own is refused with 403 rather than answered.
        assertEquals(403, RunningManager.rest("GET", "administrators/" + (selfID + 1000) + "/ui-preferences/relay-management", sID, null).statusCode());
    }

    @Test
    void roleWithRightsAndSamlIdentityProvider() throws Exception {
        String sID = RunningManager.restSignIn();
        HttpResponse<String> role = RunningManager.rest("POST", "administrator-roles", sID,
                "{\"CreateAdministratorRoleRequest\":{\"role\":{\"name\":\"RL1 role\",\"allowGUI\":true,\"rights\":[\"canCreateNewAdministrators\"]}}}");
        assertEquals(200, role.statusCode(), role.body());
        int roleID = id(role.body(), "roleID");
        RunningManager.rest("POST", "administrator-roles/" + roleID + "/rights", sID,
                "{\"AddAdministratorRoleRightsRequest\":{\"rights\":[\"canDeleteAdministrators\"]}}");
        String described = RunningManager.rest("GET", "administrator-roles/" + roleID, sID, null).body();
        // Matched as one substring, so both rights must appear in this order.
        assertTrue(described.contains("\"rights\":[\"canCreateNewAdministrators\",\"canDeleteAdministrators\"]"), described);
        assertEquals(204, RunningManager.rest("DELETE", "administrator-roles/" + roleID, sID, null).statusCode());
        assertEquals(404, RunningManager.rest("GET", "administrator-roles/" + roleID, sID, null).statusCode());

        // Minimal SAML 2.0 metadata, an entity descriptor with an empty IdP SSO descriptor. It is
        // sent Base64-encoded in metadataXML.
        String metadata = "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"https://idp.rl1.test/idp\">"
                + "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\"/></md:EntityDescriptor>";
        HttpResponse<String> idp = RunningManager.rest("POST", "identity-providers/saml", sID,
                "{\"CreateSAMLIdentityProviderRequest\":{\"SAMLIdentityProvider\":{\"name\":\"RL1 IdP\",\"metadataXML\":\""
                        + Base64.getEncoder().encodeToString(metadata.getBytes("UTF-8")) + "\"}}}");
        assertEquals(200, idp.statusCode(), idp.body());
        assertTrue(RunningManager.rest("GET", "identity-providers/saml", sID, null).body().contains("\"name\":\"RL1 IdP\""));
    }
}
