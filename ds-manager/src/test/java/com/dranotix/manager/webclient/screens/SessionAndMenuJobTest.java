/*
 * Signs in, changes settings and the database through RunningManager, then drives the manager's
 * screens over HTTP and checks the pages and redirects that come back. The expired-password test
 * creates an administrator, sets a 30-day expiry, backdates the last change past it, and works
 * through the dialog the sign-in page opens. It restores the expiry to 0 in a finally block
 * whether or not it passes. The session test reads the configured token lifetime, captures a
 * console's sID cookie, and replays it to /authentication from a client with no cookies.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * An administrator whose password expired gets the change-password dialog on the single-tenant
 * sign-in form and signs in with the new password; the bare menu screen shows; a console session's
 * token is handed over by /authentication within the SSO token lifetime the hidden settings show
 * (seconds).
 */
class SessionAndMenuJobTest {

    /**
     * Starts from every field of the current settings form, so that a save changes only the expiry
     * and posts the others back as they were.
     */
    private static String setPasswordExpiry(HttpClient client, String days) throws Exception {
        Map<String, String> settings = RunningManager.formFields(RunningManager.get(client, "Settings.screen").body());
        settings.put("settings_configuration_administratorPasswordExpiry", days);
        settings.put("command", "SAVE");
        return RunningManager.post(client, "Settings.screen", settings).body();
    }

    @Test
    void anExpiredPasswordIsChangedInTheSignInDialog() throws Exception {
        HttpClient client = RunningManager.signedIn();
        // Administrator ID 0 gives the empty new-administrator form, whose hidden fields carry the
        // page state that the save needs.
        Map<String, String> admin = RunningManager.hiddenFields(RunningManager.get(client, "AdministratorProperties.screen?administratorID=0").body());
        // The fifteen values are split over two Map.of calls because Map.of takes at most ten
        // pairs.
        admin.putAll(Map.of("command", "SAVE", "adminAcct", "j17expired", "adminPass", "Old-Passw0rd-17", "adminPass2", "Old-Passw0rd-17",
                "administratorRoleID", "1", "locale", "en_US", "timezone", "UTC", "timeFormat", "24"));
        admin.putAll(Map.of("statusRefreshRate", "5", "hostsRefreshRate", "20", "alertsRefreshRate", "5", "hostGeneralRefreshRate", "5",
                "pageSize", "100", "maxDatabaseRows", "5000"));
        RunningManager.post(client, "AdministratorProperties.screen", admin);
        setPasswordExpiry(client, "30");
        try {
            // 40 days back against the 30-day limit set just before puts the password 10 days past
            // expiry; a count of 1 shows exactly one row had that username.
            assertEquals(1, RunningManager.updateDatabase("UPDATE administrators SET lastpasswordchange = now() - interval '40 days' WHERE username = ?",
                    "j17expired"));
            // A fresh client has no administrator session, so the sign-in below runs as the
            // expired account alone.
            HttpClient browser = RunningManager.newClient();
            String signIn = RunningManager.submit(browser, "SignIn.screen", Map.of("username", "j17expired", "password", "Old-Passw0rd-17")).body();
            // Captures the third quoted argument of the JavaScript call that opens the dialog,
            // which is the screen's query string.
            Matcher dialog = Pattern.compile("modalOpenScreen\\('', 'PasswordUpdate', '([^']*)'").matcher(signIn);
            assertTrue(dialog.find(), signIn);

            // Inside the script the query's ampersands are written as the escape \x26, so they are
            // turned back into '&' before the string is used as a URL query.
            Map<String, String> update = RunningManager.formFields(RunningManager.get(browser, "PasswordUpdate.screen?" + dialog.group(1).replace("\\x26", "&")).body());
            update.putAll(Map.of("command", "NEXTORFINISH", "password1", "New-Passw0rd-17", "password2", "New-Passw0rd-17"));
            RunningManager.post(browser, "PasswordUpdate.screen", update);
            Map<String, String> fields = new LinkedHashMap<>(Map.of("username", "j17expired", "password", "New-Passw0rd-17"));
            // Signs in from another fresh client; reaching Application.screen shows the new
            // password was stored and the account is no longer expired.
            HttpResponse<String> signedIn = RunningManager.submit(RunningManager.newClient(), "SignIn.screen", fields);
            assertTrue(signedIn.uri().getPath().endsWith("Application.screen"), signedIn.uri().toString());
        } finally {
            // Sets the expiry back to 0 even when an assertion fails, so later tests do not run
            // with expiring passwords.
            setPasswordExpiry(client, "0");
        }
    }

    @Test
    void theMenuScreenShows() throws Exception {
        HttpResponse<String> menu = RunningManager.get(RunningManager.signedIn(), "Menu.screen");
        assertEquals(200, menu.statusCode());
        // error.title in the body means the screen rendered its error page; the form action shows
        // the menu form itself came back.
        assertFalse(menu.body().contains("error.title"), menu.body());
        assertTrue(menu.body().contains("action=\"Menu.screen\""), menu.body());
    }

    @Test
    void aSessionTokenIsHandedOverWithinItsLifetimeInSeconds() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String hidden = RunningManager.get(client, "Hidden.screen").body();
        // Finds the SSO token lifetime field by its row title and captures the digits of its text
        // input.
        Matcher lifetime = Pattern.compile("title=\"settings.configuration.ssoSessionTokenExpirationTime\">[^<]*</th>\\s*<td>[^\\n]*\\n<input type=\"text\" name=\"[^\"]*\" value=\"(\\d+)\"")
                .matcher(hidden);
        assertTrue(lifetime.find(), hidden);
        // 1800 seconds is 30 minutes.
        assertEquals("1800", lifetime.group(1));

        CookieManager cookies = new CookieManager();
        // The test owns the CookieManager, so it can read the sID cookie that the sign-in sets.
        HttpClient console = HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NORMAL).build();
        RunningManager.submit(console, "SignIn.screen", Map.of("username", RunningManager.USERNAME, "password", RunningManager.PASSWORD));
        // orElseThrow fails the test if the sign-in set no sID cookie.
        String sID = cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("sID")).map(HttpCookie::getValue).findFirst().orElseThrow();
        // The token travels only in the query of a client without cookies; ending on
        // Application.screen shows /authentication turned it into a session.
        HttpResponse<String> handedOver = RunningManager.newClient().send(HttpRequest.newBuilder(URI.create(RunningManager.baseUrl() + "/authentication?token=" + sID))
                .GET().build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(handedOver.uri().getPath().endsWith("Application.screen"), handedOver.uri().toString());
    }
}
