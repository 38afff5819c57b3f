package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.MaintenanceJob;
import com.dranotix.manager.start.RunningManager;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The directory wizard tries the server it is given: an unreachable one sends it back to its
 * first step; an LDAP server (UnboundID's in-memory server with the entries of stubs/ldap) is
 * imported, its computers added in the directory's group, and a computer added to it later comes
 * with the Computers menu's "synchronize directory", and one taken out of it is listed by Directory
 * Cleanup after the next; the menu's Properties opens its properties; the menu's button removes it,
 * refreshing the Computers tree, and the next maintenance job deletes its computers.
 */
class DirectorySyncJobTest {

    @Test
    void wizardRefusesAnUnreachableDirectoryServer() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("command", "NEXTORFINISH");
        fields.put("name", "Unreachable directory");
        fields.put("serverAddrexx", "127.0.0.1");
        fields.put("serverPort", "1");
        fields.put("accessMethod", "0");
        Map<String, String> connecting = RunningManager.hiddenFields(RunningManager.submit(client, "DirectoryWizard.screen", fields).body());
        assertEquals("1", connecting.get("step"));

        RunningManager.awaitProgress(client, connecting.get("guid"));
        connecting.put("command", "NEXTORFINISH");
        String page = RunningManager.post(client, "DirectoryWizard.screen", connecting).body();
        assertEquals("0", RunningManager.hiddenFields(page).get("step"));
        assertTrue(page.contains("<div id=\"message\" class=\"alert-message error\">error.unableToEstablishDirectoryConnection"), page);
    }

    @Test
    void wizardRefusesADirectoryWithoutAName() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("command", "NEXTORFINISH");
        fields.put("name", "");
        fields.put("serverAddrexx", "127.0.0.1");
        fields.put("serverPort", "389");
        fields.put("accessMethod", "0");
        String page = RunningManager.submit(client, "DirectoryWizard.screen", fields).body();
        assertEquals("0", RunningManager.hiddenFields(page).get("step"));
        assertTrue(page.contains("<div id=\"message\" class=\"alert-message error\">error.nameCannotBeBlank"), page);
    }

    @Test
    void wizardImportsTheComputersOfAnLdapServerAndASyncAddsANewOne() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        // the file's users and groups carry Active Directory's attributes, which the standard schema lacks
        config.setSchema(null);
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.importFromLDIF(true, "../stubs/ldap/directory.ldif");
        directory.startListening();
        try {
            HttpClient client = RunningManager.signedIn();
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("command", "NEXTORFINISH");
            fields.put("name", "Example directory");
            fields.put("serverAddrexx", "127.0.0.1");
            fields.put("serverPort", String.valueOf(directory.getListenPort()));
            fields.put("accessMethod", "1");
            fields.put("serverAcct", "uid=alice,ou=People,dc=example,dc=com");
            fields.put("serverPass", "alice-secret");
            Map<String, String> form = RunningManager.formFields(RunningManager.submit(client, "DirectoryWizard.screen", fields).body());
            RunningManager.awaitProgress(client, form.get("guid"));
            form.put("command", "NEXTORFINISH");
            form = RunningManager.formFields(RunningManager.post(client, "DirectoryWizard.screen", form).body());
            assertEquals("2", form.get("step"));
            // A plain LDAP server: its naming context, the LDAP type, its computers and their names.
            form.put("namingContextMenu", "dc=example,dc=com");
            form.put("directoryType", "0");
            form.put("searchFilter", "(objectClass=device)");
            form.put("hostNameAttribute", "cn");
            form.put("command", "NEXTORFINISH");
            form = RunningManager.formFields(RunningManager.post(client, "DirectoryWizard.screen", form).body());
            assertEquals("3", form.get("step"));
            RunningManager.awaitProgress(client, form.get("guid"));
            form.put("command", "NEXTORFINISH");
            form = RunningManager.formFields(RunningManager.post(client, "DirectoryWizard.screen", form).body());
            assertEquals("4", form.get("step"));
            String hostGroupID = form.get("hostGroupID");
            String computers = RunningManager.get(client, "Hosts.screen").body();
            for (String computer : new String[] { "web1.example.com", "db1.example.com", "ws7.example.com" }) {
                assertTrue(computers.contains(">" + computer + "<"), computer);
            }

            // the directory's item, selected by its ID as the Computers menu shows it, synchronized from the menu
            directory.add("dn: cn=mail2.example.com,ou=Computers,dc=example,dc=com", "objectClass: device", "cn: mail2.example.com");
            String menu = RunningManager.get(client, "ComputersMenu.screen").body();
            Matcher item = Pattern.compile("id=\"menu_(\\w+)_text\"[^>]*>Example directory<").matcher(menu);
            assertTrue(item.find(), menu);
            form = RunningManager.hiddenFields(menu);
            form.putAll(Map.of("command", "SYNCHRONIZE_DIRECTORY", "cmdArguments", item.group(1), "menu_selected", item.group(1)));
            String page = RunningManager.post(client, "ComputersMenu.screen", form).body();
            assertTrue(page.contains("all.directory.synchronizeComplete"), page);
            computers = RunningManager.get(client, "Hosts.screen").body();
            assertTrue(computers.contains(">mail2.example.com<"));
            assertEquals(1, computers.split(">web1.example.com<", -1).length - 1, "web1 synchronized again, not added twice");

            // a computer taken out of the directory is listed, after the next sync, by Directory Cleanup from its button
            directory.delete("cn=ws7.example.com,ou=Computers,dc=example,dc=com");
            assertTrue(RunningManager.post(client, "ComputersMenu.screen", form).body().contains("all.directory.synchronizeComplete"));
            page = RunningManager.get(client, RunningManager.opener(menu, "DirectoryCleanup") + hostGroupID).body();
            assertTrue(page.substring(page.indexOf("name=\"oldHostID\""), page.indexOf("name=\"newHostID\"")).contains(">ws7.example.com<"), page);

            // removed with its computers through the menu's button, which acts for a directory's
            // own group; the directory leaves its address to the other tests
            Matcher button = Pattern.compile("indexOf\\('(\\w+)'\\) != 0\\) \\{ return; \\}\\s+windowOpen\\('(DirectoryConversion\\.screen\\?hostGroupID=)'")
                    .matcher(menu);
            assertTrue(button.find() && item.group(1).equals(button.group(1) + hostGroupID), item.group(1));
            // its properties, from the menu's Properties, which opens them for a directory's own group
            Matcher properties = Pattern.compile("indexOf\\('(\\w+)'\\) == 0\\) \\{\\s+windowOpen\\('DirectoryProperties\\.screen").matcher(menu);
            assertTrue(properties.find() && item.group(1).equals(properties.group(1) + hostGroupID), menu);
            assertTrue(RunningManager.get(client, RunningManager.opener(menu, "DirectoryProperties") + hostGroupID).body().contains("value=\"Example directory\""));
            // saved with a port out of range: the port's error, the directory's naming context and search filter still shown
            page = RunningManager.submit(client, RunningManager.opener(menu, "DirectoryProperties") + hostGroupID,
                    Map.of("command", "SAVE", "serverAddress", "127.0.0.1", "serverPort", "70000")).body();
            assertTrue(page.contains("error.invalidPortNumber") && page.contains("<td>dc=example,dc=com</td>") && page.contains("<td>(objectClass=device)</td>"), page);
            page = RunningManager.submit(client, button.group(2) + hostGroupID, Map.of("hostGroupID", hostGroupID, "choice", "1")).body();
            assertTrue(page.contains("getModalOpener().parent.menu.post(&#39;REFRESH&#39;"), "the Computers tree is refreshed: " + page);
            assertFalse(RunningManager.get(client, "Hosts.screen").body().contains(">web1.example.com<"));
            // its computers, hidden and marked for termination, are deleted by the next maintenance job
            new MaintenanceJob(Tenants.getT0SystemContext()).run();
            try (TNConnection connection = Tenants.getT0SystemContext().beginConnection()) {
                assertTrue(HostPeer.doSelectWithHiddenNoExtensions(new Criteria(new Where(Host.HOSTNAME, "web1.example.com")), connection).isEmpty());
            }
        } finally {
            directory.shutDown(true);
        }
    }
}
