/*
 * Drives the manager's SAML and directory sign-in screens end to end through RunningManager's HTTP
 * helpers: each wizard page's hidden fields are read, the step's inputs are set, and the form is
 * posted back. A wizard moves on with the NEXTORFINISH command. Some steps run in the background
 * and return a guid; awaitProgress must finish on that guid before the same form is posted again
 * to read the result. The directory test starts a separate Java process that serves an LDIF
 * directory on two free ports and stops it afterwards. The other tests share only the running
 * manager and its database.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * The part that runs here: the service provider is set up with a generated certificate and
 * its metadata exported; an identity provider is added from its metadata; the directory (SSO)
 * wizard refuses a server it cannot reach and passes its directory step with the directory server
 * stand-in (stubs/ldap) over StartTLS and over LDAPS, then makes the members of a directory group
 * administrators, who sign in with their directory password. A sign-in through an outside identity
 * provider is not tried.
 */
class SamlFederationJobTest {

    /**
     * Moves the wizard one step. It sets the command on the caller's map, so the map passed in is
     * changed. It posts multipart with no file part and returns the hidden fields of the next
     * page, which the caller fills in for the following step.
     */
    private static Map<String, String> next(HttpClient client, String wizard, Map<String, String> form) throws Exception {
        form.put("command", "NEXTORFINISH");
        return RunningManager.hiddenFields(RunningManager.postMultipart(client, wizard, form, null, null, null).body());
    }

    /**
     * Sets up a service provider with a newly generated certificate and exports its metadata. Then
     * it builds identity provider metadata that reuses that certificate, imports it, and checks
     * that the public SAML endpoint rejects a made-up response.
     */
    @Test
    void serviceProviderAndIdentityProviderAreSetUp() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String wizard = "SAMLServiceProviderWizard.screen";
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, wizard).body());
        form.put("entityID", "urn:j1:sp");
        form.put("serviceName", "J1 Manager");
        // After the entity ID and service name, the page that comes back is the certificate
        // choice; each later call returns the step after the one just filled in.
        form = next(client, wizard, form); // certificate choice
        form.put("certAction", "2");
        form = next(client, wizard, form); // the new certificate's subject
        form.put("commonName", "localhost");
        form.put("organization", "J1");
        form = next(client, wizard, form); // summary
        // The subject typed on the previous step must come back in the summary's hidden fields;
        // otherwise the wizard dropped it between steps.
        assertTrue("J1".equals(form.get("organization")), form.toString());
        // Finishing post; its page is not read, and the federation screen is checked instead.
        next(client, wizard, form);

        String federation = RunningManager.get(client, "SAMLFederation.screen").body();
        assertTrue(federation.contains("<td>urn:j1:sp</td>"), federation);
        // The export command is posted with the federation screen's own hidden fields, so any
        // state the screen keeps in them goes along with it.
        Map<String, String> export = RunningManager.hiddenFields(federation);
        export.put("command", "EXPORT");
        String metadata = RunningManager.post(client, "SAMLFederation.screen", export).body();
        assertTrue(metadata.contains("entityID=\"urn:j1:sp\""), metadata);
        // Captures the Base64 body of the exported signing certificate; group 1 is used below as
        // the identity provider's signing key.
        Matcher cert = Pattern.compile("<ds:X509Certificate>([^<]+)</ds:X509Certificate>").matcher(metadata);
        assertTrue(cert.find(), metadata);

        // The identity provider's metadata is built by hand around the service provider's own
        // certificate, so the import gets a well-formed X.509 key without a second certificate
        // being generated.
        String idpMetadata = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" entityID=\"urn:j1:idp\">"
                + "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>" + cert.group(1)
                + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
                + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"https://idp.example.invalid/sso\"/>"
                + "</md:IDPSSODescriptor></md:EntityDescriptor>";
        String idpWizard = "SAMLIdentityProviderWizard.screen";
        Map<String, String> idp = RunningManager.hiddenFields(RunningManager.get(client, idpWizard).body());
        idp.put("command", "NEXTORFINISH");
        // The first identity provider step takes the metadata as an uploaded file named
        // metadataFile; the page it returns must already show the entity ID read from that XML.
        String named = RunningManager.postMultipart(client, idpWizard, idp, "metadataFile", "idp.xml", idpMetadata.getBytes(StandardCharsets.UTF_8)).body();
        assertTrue(named.contains("<td>urn:j1:idp</td>"), named);
        idp = RunningManager.hiddenFields(named);
        idp.put("name", "J1 IdP");
        idp.put("description", "local");
        // Name and description are set on the page after the upload, and this post finishes the
        // wizard.
        next(client, idpWizard, idp);
        String providers = RunningManager.get(client, "SAMLFederation.screen").body();
        assertTrue(providers.contains("<td>J1 IdP</td>"), providers);

        // The service provider's sign-in endpoint publishes its metadata and refuses a forged response.
        assertTrue(RunningManager.get(RunningManager.newClient(), "SAML.screen").body().contains("entityID=\"urn:j1:sp\""));
        // A new client that has never signed in, so the checks below see only what the public
        // endpoint does with an unsigned response.
        HttpClient stranger = RunningManager.newClient();
        String forged = RunningManager.post(stranger, "SAML.screen",
                Map.of("SAMLResponse", java.util.Base64.getEncoder().encodeToString("<samlp:Response/>".getBytes(StandardCharsets.UTF_8)))).body();
        assertTrue(forged.contains("error.samlResponse.invalid"), forged);
        // The rejected response must not have given the client a session: the dashboard still
        // renders with the no-session sign-out marker.
        assertTrue(RunningManager.get(stranger, "Dashboard.screen").body().contains("doSignOut({ session: 'noSession'"));
    }

    /**
     * Builds an administrator whose role allows only the GUI and checks that the properties screen
     * of an identity provider refuses it and does not leak the provider's name.
     */
    @Test
    void anAdministratorWithoutTheProviderViewRightIsRefusedAProvidersProperties() throws Exception {
        // The provider row is inserted straight into the database with a fixed ID so the
        // properties URL below can name it.
        RunningManager.updateDatabase("INSERT INTO samlidentityproviders (samlidentityproviderid, name, description, entityid, metadataxml)"
                + " VALUES (510012, 'Unseen IdP', '', 'urn:unseen:idp', '')");
        // The role is created through the REST interface, and its new ID is read from the JSON
        // reply with a regex.
        Matcher role = Pattern.compile("\"roleID\":(\\d+)").matcher(RunningManager.rest("POST", "administrator-roles", RunningManager.restSignIn(),
                "{\"CreateAdministratorRoleRequest\":{\"role\":{\"name\":\"No providers\",\"allowGUI\":true}}}").body());
        assertTrue(role.find());
        // The administrator is created through /api with the role just made; a status other than
        // 200 ends the test here.
        assertEquals(200, RunningManager.api("POST", "administrators", RunningManager.apiSignIn(),
                "{\"username\":\"no-providers\",\"password\":\"Limited-pass-12\",\"roleID\":" + role.group(1) + "}").statusCode());
        HttpClient limited = RunningManager.newClient();
        // The limited administrator signs in on its own client, so the admin session from the
        // other helpers is not used for the page request.
        RunningManager.submit(limited, "SignIn.screen", Map.of("username", "no-providers", "password", "Limited-pass-12"));
        String page = RunningManager.get(limited, "SAMLIdentityProviderProperties.screen?samlIdentityProviderID=510012").body();
        assertTrue(page.contains("<title>permissionDenied.title") && !page.contains("Unseen IdP"), page);
    }

    @Test
    void theDirectoryWizardRefusesAServerItCannotReach() throws Exception {
        HttpClient client = RunningManager.signedIn();
        // Starts the directory wizard with an address and port where no directory listens, so the
        // connection check that runs in the background fails.
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, "SSOWizard.screen").body());
        form.put("serverAddrexx", "127.0.0.1");
        form.put("serverPort", "1");
        form.put("accessMethod", "4");
        form.put("serverAcct", "cn=admin");
        form.put("serverPass", "x");
        form.put("command", "NEXTORFINISH");
        // The reply carries the guid of the background connection check, and that check must end
        // before the result is posted for.
        form = RunningManager.hiddenFields(RunningManager.post(client, "SSOWizard.screen", form).body());
        RunningManager.awaitProgress(client, form.get("guid"));
        form.put("command", "NEXTORFINISH");
        // Posting the same fields again after the progress finishes returns the step's result,
        // which must be the connection error.
        String refused = RunningManager.post(client, "SSOWizard.screen", form).body();
        assertTrue(refused.contains("error.unableToEstablishDirectoryConnection"), refused);
    }

    @Test
    void theDirectoryStepReachesTheStandInOverStartTlsAndLdaps() throws Exception {
        // Two free TCP ports are taken by binding to port 0 and closing the sockets at once, so
        // the child process can then bind them itself.
        int[] ports = new int[2];
        for (int i = 0; i < 2; i++) {
            try (ServerSocket socket = new ServerSocket(0)) {
                ports[i] = socket.getLocalPort();
            }
        }
        Path log = Files.createTempFile("ldap-stand-in", ".txt");
        // Runs the Java launcher of the current JVM in single-source-file mode on the LDAP
        // program, with the test's class path. The arguments are the first port, the LDIF file and
        // the second port. Its output and errors go to the temporary log.
        Process standIn = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                new File("../stubs/ldap/LdapStandIn.java").getAbsolutePath(), String.valueOf(ports[0]), new File("../stubs/ldap/directory.ldif").getAbsolutePath(),
                String.valueOf(ports[1])).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            // Waits up to 120 × 500 ms = 60 s for the process to log that it is listening. The
            // loop does not fail on timeout; the wizard steps would then fail instead.
            for (int i = 0; i < 120 && !Files.readString(log).contains("LDAP server on"); i++) {
                Thread.sleep(500);
            }
            HttpClient client = RunningManager.signedIn();
            // the administrators' "Synchronize Directory" opens it
            assertTrue(RunningManager.get(client, "Administrators.screen").body().contains("windowOpen(&#39;SSOWizard.screen&#39;)"));
            // StartTLS first: its certificate is shown and accepted; LDAPS then presents the same, now trusted one
            String page = null;
            // Two passes, each an access method and port pair: the first uses ports[0] and the
            // second ports[1]. Each pass runs the directory step from a fresh wizard and must end
            // on step 2 with search results.
            for (String[] access : new String[][] { { "4", String.valueOf(ports[0]) }, { "3", String.valueOf(ports[1]) } }) {
                Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, "SSOWizard.screen").body());
                form.put("serverAddrexx", "127.0.0.1");
                form.put("serverPort", access[1]);
                form.put("accessMethod", access[0]);
                form.put("serverAcct", "uid=alice,ou=People,dc=example,dc=com");
                form.put("serverPass", "alice-secret");
                form.put("command", "NEXTORFINISH");
                // The first post starts the connection in the background; its guid is awaited and
                // the same form is posted again for the result.
                form = RunningManager.hiddenFields(RunningManager.post(client, "SSOWizard.screen", form).body());
                RunningManager.awaitProgress(client, form.get("guid"));
                form.put("command", "NEXTORFINISH");
                page = RunningManager.post(client, "SSOWizard.screen", form).body();
                // When the server's certificate is not yet trusted, the wizard asks to accept it.
                // Accepting it repeats the background connection, so the progress is awaited again
                // before the result is read.
                if (page.contains("ssoWizard.acceptCertificate")) {
                    assertTrue(page.contains("<td>CN=localhost,OU=LdapStandIn</td>"), page);
                    form = RunningManager.hiddenFields(page);
                    form.put("command", "NEXTORFINISH");
                    RunningManager.post(client, "SSOWizard.screen", form);
                    RunningManager.awaitProgress(client, form.get("guid"));
                    page = RunningManager.post(client, "SSOWizard.screen", form).body();
                }
                // Whether or not a certificate was accepted, the pass must end on step 2 with
                // search results.
                assertEquals("2", RunningManager.hiddenFields(page).get("step"), page);
                assertTrue(page.contains("ssoWizard.searchResults"), page);
            }
            // the groups step finds the stand-in's group "admins"; finished with a role, its member is an administrator of that role
            Map<String, String> form = RunningManager.hiddenFields(page);
            // The group search is itself a background job: SEARCH starts it, and SEARCHFINISH,
            // posted after the wait, returns the results page.
            form.put("searchFilter", "admins");
            form.put("selectedGUIDs", "");
            form.put("command", "SEARCH");
            form = RunningManager.hiddenFields(RunningManager.post(client, "SSOWizard.screen", form).body());
            RunningManager.awaitProgress(client, form.get("guid"));
            // The filter is set again because the fields returned by the SEARCH post replaced the
            // form.
            form.put("searchFilter", "admins");
            form.put("command", "SEARCHFINISH");
            page = RunningManager.post(client, "SSOWizard.screen", form).body();
            // The group's value is an identifier generated by the directory, so it is read from
            // the option instead of being written into the test.
            Matcher admins = Pattern.compile("<option title=\"admins\" value=\"([^\"]+)\"").matcher(page);
            assertTrue(admins.find(), page);
            form = RunningManager.hiddenFields(page);
            form.put("selectedGUIDs", admins.group(1));
            form.put("command", "NEXTORFINISH");
            page = RunningManager.post(client, "SSOWizard.screen", form).body();
            // The Full Access role's ID is read from the role select, because its database ID is
            // not fixed.
            Matcher role = Pattern.compile("<option value=\"(\\d+)\"[^>]*>Full Access</option>").matcher(page);
            assertTrue(role.find(), page);
            form = RunningManager.hiddenFields(page);
            form.put("syncRoleMode", "0");
            form.put("administratorRoleID", role.group(1));
            form.put("command", "NEXTORFINISH");
            form = RunningManager.hiddenFields(RunningManager.post(client, "SSOWizard.screen", form).body());
            RunningManager.awaitProgress(client, form.get("guid"));
            form.put("command", "NEXTORFINISH");
            page = RunningManager.post(client, "SSOWizard.screen", form).body();
            // The preview of the synchronization must list the group's member with the directory's
            // display name.
            assertTrue(page.contains("alice   (Alice Martin)"), page);
            form = RunningManager.hiddenFields(page);
            form.put("command", "NEXTORFINISH");
            form = RunningManager.hiddenFields(RunningManager.post(client, "SSOWizard.screen", form).body());
            RunningManager.awaitProgress(client, form.get("guid"));
            form.put("command", "NEXTORFINISH");
            // After the last background step, the wizard must report step 8.
            assertEquals("8", RunningManager.hiddenFields(RunningManager.post(client, "SSOWizard.screen", form).body()).get("step"));
            String administrators = RunningManager.get(client, "Administrators.screen").body();
            assertTrue(administrators.contains("<td>alice</td><td></td><td>Alice Martin</td><td>Full Access</td>"), administrators);
            // she signs in with her directory password, through the console and /api; a wrong one is refused
            assertTrue(RunningManager.submit(RunningManager.newClient(), "SignIn.screen", Map.of("username", "alice", "password", "alice-secret"))
                    .uri().getPath().endsWith("Application.screen"));
            // The directory password is checked both through the console's form sign-in and
            // through the /api sessions call, which expects 200 for the right password and 401 for
            // a wrong one.
            assertEquals(200, RunningManager.api("POST", "sessions", Map.of(), "{\"userName\":\"alice\",\"password\":\"alice-secret\"}").statusCode());
            assertEquals(401, RunningManager.api("POST", "sessions", Map.of(), "{\"userName\":\"alice\",\"password\":\"wrong\"}").statusCode());
        } finally {
            // Stops the directory process and waits for it to exit before the log it writes to is
            // deleted.
            standIn.destroy();
            standIn.waitFor();
            Files.delete(log);
        }
    }
}
