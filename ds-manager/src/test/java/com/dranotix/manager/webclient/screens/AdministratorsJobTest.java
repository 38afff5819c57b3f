/*
 * Drives the administrator screens through RunningManager: each form is fetched for its hidden
 * fields, filled in and posted, and the id of a created object is read from the post call in the
 * reply. One test creates a role without administrator rights and an administrator, assigns that
 * role, sets a second password and signs in with it; the new administrator is then refused the
 * administrators list. Other tests save the main administrator's properties and create a contact,
 * and each checks that the result shows in its list.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * A role and an administrator are created from the lists' New buttons, the role is assigned,
 * the password set, and the new administrator signs in; a contact is created.
 */
class AdministratorsJobTest {

    /**
     * Finds the first post('COMMAND','id') call in the page, with its quotes HTML-encoded as
     * &#39;, and returns the digits. If there is none it fails with the whole page as the message,
     * so a save that brought back a form with errors stops the test here.
     */
    private static String lastCreatedId(String page, String command) {
        Matcher m = Pattern.compile("post\\(&#39;" + command + "&#39;,&#39;(\\d+)&#39;\\)").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }

    @Test
    void anAdministratorIsCreatedGivenARoleAndSignsIn() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String roles = RunningManager.get(client, "AdministratorRoles.screen").body();
        assertTrue(roles.contains("AdministratorRoleProperties.screen?administratorRoleID=0"), roles);
        Map<String, String> role = RunningManager.hiddenFields(RunningManager.get(client, "AdministratorRoleProperties.screen?administratorRoleID=0").body());
        role.put("command", "SAVE");
        role.put("name", "J1 Auditors");
        role.put("adminRightsRadio", "0");
        // The new role's id, read from the saved page, is what the assignment below gives the
        // administrator.
        String roleID = lastCreatedId(RunningManager.post(client, "AdministratorRoleProperties.screen", role).body(), "ADMINISTRATOR_ROLE_CREATED");

        String administrators = RunningManager.get(client, "Administrators.screen").body();
        assertTrue(administrators.contains("AdministratorProperties.screen?administratorID=0"), administrators);
        Map<String, String> admin = RunningManager.hiddenFields(RunningManager.get(client, "AdministratorProperties.screen?administratorID=0").body());
        admin.put("command", "SAVE");
        admin.put("adminAcct", "j1admin");
        admin.put("adminPass", "First-Passw0rd-1");
        admin.put("adminPass2", "First-Passw0rd-1");
        admin.put("name", "J One");
        // The administrator is saved with role 1 at first; AssignAdministratorRole below replaces
        // it with the new role.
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
        String adminID = lastCreatedId(RunningManager.post(client, "AdministratorProperties.screen", admin).body(), "ADMINISTRATOR_CREATED");

        Map<String, String> assign = RunningManager.hiddenFields(RunningManager.get(client, "AssignAdministratorRole.screen?mode=0&type=ids&ids=" + adminID).body());
        assign.put("command", "SAVE");
        assign.put("administratorRoleID", roleID);
        // The success of the assign dialog is judged by the smartClose(); call in its reply.
        assertTrue(RunningManager.post(client, "AssignAdministratorRole.screen", assign).body().contains("smartClose();"));
        String list = RunningManager.get(client, "Administrators.screen").body();
        // (?s) lets the pattern span rows, so it only needs the login name to appear somewhere
        // before the role name, not both in one row.
        assertTrue(list.matches("(?s).*<td>j1admin</td>.*<td>J1 Auditors</td>.*"), list);

        Map<String, String> password = RunningManager.hiddenFields(RunningManager.get(client, "SetPassword.screen?administratorID=" + adminID).body());
        password.put("command", "SAVE");
        password.put("password", "Second-Passw0rd-2");
        password.put("password2", "Second-Passw0rd-2");
        // The reply is not checked here; the sign-in below, which uses only the second password,
        // shows whether it took effect.
        RunningManager.post(client, "SetPassword.screen", password);

        // A new client holds no session of the main administrator, so the sign-in and the refusal
        // that follow belong to the new administrator alone.
        HttpClient newcomer = RunningManager.newClient();
        Map<String, String> signIn = new LinkedHashMap<>();
        signIn.put("username", "j1admin");
        signIn.put("password", "Second-Passw0rd-2");
        // The sign-in counts as successful when the path of the response's final URI ends in
        // Application.screen.
        assertTrue(RunningManager.submit(newcomer, "SignIn.screen", signIn).uri().getPath().endsWith("Application.screen"));
        // The new role has no administrator rights: the list of administrators is refused.
        assertTrue(RunningManager.get(newcomer, "Administrators.screen").body().contains("<title>permissionDenied.title"));
    }

    @Test
    void anAdministratorEditsOwnPropertiesKeepingThePreferencesShown() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String page = RunningManager.get(client, "AdministratorProperties.screen?administratorID=1").body();
        Map<String, String> form = RunningManager.hiddenFields(page);
        // The browser posts the text fields as shown: the preferences show their defaults.
        Matcher text = Pattern.compile("<input type=\"text\" name=\"([^\"]+)\" id=\"[^\"]*\" value=\"([^\"]*)\"").matcher(page);
        while (text.find()) {
            form.put(text.group(1), text.group(2));
        }
        // Confirms that the preferences were rendered with 100 and 5, so posting them back keeps
        // those values.
        assertTrue("100".equals(form.get("pageSize")) && "5".equals(form.get("statusRefreshRate")), form.toString());
        form.put("command", "SAVE");
        form.put("name", "Main Administrator");
        form.put("emailAddress", "admin@example.com");
        form.put("administratorRoleID", "1");
        form.put("locale", "en_US");
        form.put("timezone", "UTC");
        form.put("timeFormat", "24");
        RunningManager.post(client, "AdministratorProperties.screen", form);
        // The saved name must appear as a cell of the administrators list.
        assertTrue(RunningManager.get(client, "Administrators.screen").body().contains("<td>Main Administrator</td>"));
    }

    @Test
    void aContactIsCreatedAndListed() throws Exception {
        HttpClient client = RunningManager.signedIn();
        assertTrue(RunningManager.get(client, "Contacts.screen").body().contains("ContactProperties.screen?contactID=0"));
        Map<String, String> contact = RunningManager.hiddenFields(RunningManager.get(client, "ContactProperties.screen?contactID=0").body());
        contact.put("command", "SAVE");
        contact.put("name", "J1 Ops Team");
        contact.put("administratorRoleID", "1");
        contact.put("locale", "en_US");
        contact.put("emailAddress", "ops@example.com");
        RunningManager.post(client, "ContactProperties.screen", contact);
        String contacts = RunningManager.get(client, "Contacts.screen").body();
        // The name and the email must appear in that order in the contacts list, though not
        // necessarily in one row.
        assertTrue(contacts.matches("(?s).*<td>J1 Ops Team</td>.*<td>ops@example.com</td>.*"), contacts);
    }
}
