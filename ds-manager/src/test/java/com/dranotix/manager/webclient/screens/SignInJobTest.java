/*
 * Drives the sign-in screen over HTTP, checking success, a refused password, sign-out, and filters
 * from a shared link kept through sign-in. A two-factor sign-in is also checked. Most tests take a
 * client from RunningManager and judge the outcome by the final URI after redirects or by markers
 * in the page. The MFA test creates an administrator and walks the enable wizard with a code from
 * totp. It then signs in through signIn, which uses a new client each time so no session carries
 * over.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * The first administrator signs in through the sign-in screen and reaches the dashboard.
 */
class SignInJobTest {

    @Test
    void firstAdministratorSignsInAndSeesTheDashboard() throws Exception {
        // signedIn returns a client that already holds a session.
        HttpClient client = RunningManager.signedIn();
        HttpResponse<String> dashboard = RunningManager.get(client, "Dashboard.screen");
        assertEquals(200, dashboard.statusCode());
        // The path after redirects still ends with Dashboard.screen, so the session was not sent
        // back to sign in.
        assertTrue(dashboard.uri().getPath().endsWith("Dashboard.screen"), dashboard.uri().toString());
    }

    @Test
    void aWrongPasswordIsRefusedWithTheSignInMessage() throws Exception {
        // A client with no cookies yet, so no session exists before or after the refused attempt.
        HttpClient client = RunningManager.newClient();
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("username", RunningManager.USERNAME);
        fields.put("password", "not-the-password");
        HttpResponse<String> refused = RunningManager.submit(client, "SignIn.screen", fields);
        // A refused sign-in ends on SignIn.screen rather than following through to the
        // application.
        assertTrue(refused.uri().getPath().endsWith("SignIn.screen"), refused.uri().toString());
        assertTrue(refused.body().contains("error.signIn.usernameAndPasswordNotFound"), refused.body());
        // No session: a screen behind sign-in sends the browser back to sign in.
        assertTrue(RunningManager.get(client, "Dashboard.screen").body().contains("doSignOut({ session: 'noSession'"));
    }

    @Test
    void signingOutEndsTheSession() throws Exception {
        HttpClient client = RunningManager.signedIn();
        // Before sign-out the dashboard has no doSignOut call, giving a baseline for the check
        // after the DELETE.
        assertFalse(RunningManager.get(client, "Dashboard.screen").body().contains("doSignOut("));
        // What the console's sign-out link does (doSignOut in common.js).
        HttpResponse<String> signOut = client.send(HttpRequest.newBuilder(URI.create(RunningManager.baseUrl() + "/rest/session")).DELETE().build(),
                HttpResponse.BodyHandlers.ofString());
        // 204 means the session was deleted and no body came back.
        assertEquals(204, signOut.statusCode());
        assertTrue(RunningManager.get(client, "Dashboard.screen").body().contains("doSignOut({ session: 'noSession'"));
    }

    @Test
    void aSharedScreenKeepsItsFiltersThroughTheSignIn() throws Exception {
        // A shared link opened without a session goes to sign in, then to the link's area.
        HttpClient client = RunningManager.newClient();
        // In the query, %3D and %26 are the encoded '=' and '&', so the filters reach the sign-in
        // form as one parameter.
        Map<String, String> fields = RunningManager.hiddenFields(
                RunningManager.get(client, "Dashboard.screen?filters=status%3Donline%26os%3Dlinux&area=Hosts").body());
        // The hidden field holds the decoded form, status=online&os=linux.
        assertEquals("status=online&os=linux", fields.get("filters"));
        fields.put("username", RunningManager.USERNAME);
        fields.put("password", RunningManager.PASSWORD);
        String application = RunningManager.post(client, "SignIn.screen", fields).body();
        // After sign-in the page links Hosts.screen, the area of the link, with the filters
        // encoded again.
        assertTrue(application.contains("Hosts.screen?filters=status%3Donline%26os%3Dlinux"), application);
    }

    /** The 6-digit TOTP code (RFC 6238, 30 s steps) of a base32 secret for the given step. */
    private static String totp(String secret, long step) throws Exception {
        // The secret is base32 text and is decoded to the raw HMAC key.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(new Base32().decode(secret), "HmacSHA1"));
        // The counter is the step as an 8-byte big-endian long; step 2, for example, is seven zero
        // bytes and then 2.
        byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array());
        // The low four bits of the last byte pick an offset from 0 to 15; HMAC-SHA1 gives 20
        // bytes, so o + 3 stays in range.
        int o = h[h.length - 1] & 15;
        // Four bytes from the offset form a big-endian int with the top bit cleared, so it is
        // never negative; mod 1000000 keeps six digits.
        int code = ((h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff)) % 1000000;
        // Zero-padding keeps the code at six characters; a code of 42, for example, becomes
        // 000042.
        return String.format("%06d", code);
    }

    /**
     * A null mfaCode leaves out both MFA fields, as for an account with no second factor.
     */
    private static HttpResponse<String> signIn(String username, String password, String mfaCode) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("username", username);
        fields.put("password", password);
        if (mfaCode != null) {
            fields.put("haveMfa", "true");
            fields.put("mfaCode", mfaCode);
        }
        return RunningManager.submit(RunningManager.newClient(), "SignIn.screen", fields);
    }

    @Test
    void onceMfaIsEnabledASignInNeedsTheCode() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> admin = RunningManager.hiddenFields(RunningManager.get(client, "AdministratorProperties.screen?administratorID=0").body());
        admin.put("command", "SAVE");
        admin.put("adminAcct", "j1mfa");
        admin.put("adminPass", "Mfa-Passw0rd-1");
        admin.put("adminPass2", "Mfa-Passw0rd-1");
        admin.put("administratorRoleID", "1");
        admin.put("locale", "en_US");
        admin.put("timezone", "UTC");
        admin.put("timeFormat", "24");
        admin.put("statusRefreshRate", "5");
        admin.put("hostsRefreshRate", "20");
        admin.put("alertsRefreshRate", "5");
        admin.put("hostGeneralRefreshRate", "5");
        admin.put("pageSize", "100");
        admin.put("maxDatabaseRows", "5000");
        // Posting from the ID-0 form creates a new administrator.
        String created = RunningManager.post(client, "AdministratorProperties.screen", admin).body();
        // The created ID appears in a script argument whose quotes are escaped as &#39;, so the
        // pattern matches the escaped text.
        java.util.regex.Matcher id = java.util.regex.Pattern.compile("ADMINISTRATOR_CREATED&#39;,&#39;(\\d+)").matcher(created);
        assertTrue(id.find(), created);

        // The wizard: landing, the secret (QR code), then the code read from the authenticator.
        Map<String, String> wizard = RunningManager.hiddenFields(RunningManager.get(client, "EnableMfaWizard.screen?administratorID=" + id.group(1)).body());
        wizard.put("command", "NEXTORFINISH");
        wizard = RunningManager.hiddenFields(RunningManager.post(client, "EnableMfaWizard.screen", wizard).body());
        // The shared secret is read from the second page's hidden fields, before the page asking
        // for the code.
        String secret = wizard.get("sharedSecret");
        wizard.put("command", "NEXTORFINISH");
        wizard = RunningManager.hiddenFields(RunningManager.post(client, "EnableMfaWizard.screen", wizard).body());
        // currentTimeMillis / 30000 is the current 30-second step; at 90000 ms, for example, it is
        // 3.
        long step = System.currentTimeMillis() / 30000;
        wizard.put("command", "NEXTORFINISH");
        wizard.put("authCode", totp(secret, step));
        assertTrue(RunningManager.post(client, "EnableMfaWizard.screen", wizard).body().contains("enableMfaWizard.success"));

        // Without a code, the password alone no longer signs in and the response stays on
        // SignIn.screen.
        assertTrue(signIn("j1mfa", "Mfa-Passw0rd-1", null).uri().getPath().endsWith("SignIn.screen"));
        // With the authenticator's next code the sign-in goes through.
        assertTrue(signIn("j1mfa", "Mfa-Passw0rd-1", totp(secret, step + 1)).uri().getPath().endsWith("Application.screen"));
    }
}
