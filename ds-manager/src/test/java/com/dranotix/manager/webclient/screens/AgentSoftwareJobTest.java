/*
 * Tests agent software through the running manager. It checks the deployment-script page and the
 * support script that page names. It runs the software-update check without a download location
 * and then with one, the second backed by a download-site process on a free port that serves two
 * unsigned zips. It also checks the permission needed to clear a download failure, the installer
 * wizard's refusal of an unsigned package, and the upgrade wizard against an AgentStandInProcess.
 * Some tests write database rows directly. Some of what the tests add is removed afterwards, in
 * finally blocks or a closing delete.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.SoftwareUpdateDownloadJob;
import com.dranotix.manager.start.AgentStandInProcess;
import com.dranotix.manager.start.RunningManager;

/**
 * Agent software. The deployment-script screen writes a script that fetches its support
 * script from this manager's /software servlet; a package that is not signed is not imported by the
 * agent installers' import wizard; the check for new software (an outside download center) fails
 * with its message when no download location is set, and lists the packages of the download site
 * (stubs/update-site) when one is, whose download stops at the signature check. The upgrade wizard
 * upgrades the agent stand-in (stubs/agent) to a package of the repository for its platform.
 */
class AgentSoftwareJobTest {

    @Test
    void theDeploymentScriptScreenWritesAScriptWhoseSupportScriptIsServed() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String page = RunningManager.get(client, "AgentInstallerDeploymentScripts.screen").body();
        // The page holds the script inside a JavaScript string, so the quotes around the manager
        // URL show up escaped as \x27.
        assertTrue(page.contains("MANAGERURL=\\x27" + RunningManager.baseUrl() + "\\x27"), page);
        assertTrue(page.contains("curl $MANAGERURL/software/deploymentscript/platform/linuxdetectscriptv1/"), page);
        // The path is the one that the script curls after MANAGERURL, fetched relative to this
        // manager's base URL.
        String support = RunningManager.get(client, "software/deploymentscript/platform/linuxdetectscriptv1/").body();
        assertTrue(support.startsWith("#!/bin/bash") && support.contains("platform_detect()"), support);
    }

    @Test
    void checkingForNewSoftwareFailsWithItsMessageWithoutADownloadLocation() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, "Software.screen").body());
        form.put("command", "CHECKSOFTWAREUPDATENOW");
        String page = RunningManager.post(client, "Software.screen", form).body();
        // This relies on the download location property being unset, which the download-site test
        // restores in its finally block; the same page comes back with the failure in an error
        // alert.
        assertTrue(page.contains("alert-message error\">all.systemEvents.descriptions.softwareInventoryCheckFailed<"), page);
    }

    @Test
    void checkingForNewSoftwareListsThePackagesOfTheDownloadSiteWhichStayUnimportedUnsigned() throws Exception {
        // Both zips are named with the agent-and-relay naming that the update screen lists below;
        // their bytes come from unsignedPackage.
        Path folder = Files.createTempDirectory("update-site");
        Files.write(folder.resolve("Agent-RedHat_EL9-20.0.1-5678.x86_64.zip"), unsignedPackage());
        Files.write(folder.resolve("Relay-Windows-20.0.1-5679.x86_64.zip"), unsignedPackage());
        int port;
        // A ServerSocket bound to port 0 gets a free port from the system; it is closed again so
        // the download site can listen on that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the download-site source file directly with this JVM's java launcher, taking the
        // path relative to the working directory. Stderr is merged into stdout so that the first
        // line read is the site's banner, or an error if the launch failed.
        Process site = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "../stubs/update-site/UpdateSiteStandIn.java",
                String.valueOf(port), folder.toString()).redirectErrorStream(true).start();
        RunningManager.baseUrl();
        try {
            // Blocks until the site prints its first line. A null means the process ended without
            // any output, and the assertion message then shows "null".
            String line = new BufferedReader(new InputStreamReader(site.getInputStream())).readLine();
            assertTrue(line != null && line.startsWith("Download site on"), String.valueOf(line));
            // Sets the download location on the manager's global properties in this JVM; the
            // finally block removes it, whatever happens, so other tests see no location again.
            ManagerGlobals.getProperties().setProperty(SoftwareUpdateDownloadJob.DOWNLOAD_URL_PROPERTY, "http://localhost:" + port + "/");

            HttpClient client = RunningManager.signedIn();
            Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, "Software.screen").body());
            form.put("command", "CHECKSOFTWAREUPDATENOW");
            String page = RunningManager.post(client, "Software.screen", form).body();
            assertFalse(page.contains("alert-message error"), page);
            String updates = RunningManager.get(client, "TrendSoftwareUpdates.screen").body();
            assertTrue(updates.contains(">Relay-Windows-20.0.1-5679.x86_64<"), updates);
            // The relay entry only has to be listed, while the agent entry's row id is what the
            // DOWNLOAD command is given.
            int entryID = RunningManager.rowID(updates, "Agent-RedHat_EL9-20.0.1-5678.x86_64");

            form = RunningManager.hiddenFields(updates);
            form.put("command", "DOWNLOAD");
            form.put("cmdArguments", String.valueOf(entryID));
            RunningManager.post(client, "TrendSoftwareUpdates.screen", form);
            String events = "";
            // Polls the Events screen every 500 ms for up to 60 tries, about 30 seconds, and stops
            // early once the download-failure event shows.
            for (int i = 0; i < 60 && !events.contains("all.systemEvents.titles.inventorySoftwareDownloadFailed"); i++) {
                Thread.sleep(500);
                events = RunningManager.get(client, "Events.screen").body();
            }
            assertTrue(events.contains("all.systemEvents.titles.inventorySoftwareDownloadFailed"), events);
            // The failed download must leave the agent package out of the installers list.
            assertFalse(RunningManager.get(client, "AgentInstallers.screen").body().contains("Agent-RedHat_EL9-20.0.1-5678"));
        } finally {
            ManagerGlobals.getProperties().remove(SoftwareUpdateDownloadJob.DOWNLOAD_URL_PROPERTY);
            site.destroy();
        }
    }

    @Test
    void anAdministratorWhoOnlyViewsSoftwareUpdatesCannotClearADownloadFailure() throws Exception {
        // Writes an update entry directly with downloadfailed true and issigned false. Its fixed
        // id, 510002, is the one that both the CLEARERROR command and the closing delete name.
        RunningManager.updateDatabase("INSERT INTO softwareupdateentries (softwareupdateentryid, title, filename, readmename, summary, platform, agenttype, version,"
                + " releasedate, releasetype, issigned, ishidden, isdownloading, downloadfailed) VALUES (510002, 'Agent-RedHat_EL9-20.0.0-2.x86_64',"
                + " 'Agent-RedHat_EL9-20.0.0-2.x86_64.zip', '', '', 'RedHat_EL9 x86_64', 0, '20.0.0.2', now(), 0, false, false, false, true)");
        // The role is created through the REST endpoint with the single right canViewRuleUpdates,
        // and its roleID is read from the JSON reply.
        Matcher role = Pattern.compile("\"roleID\":(\\d+)").matcher(RunningManager.rest("POST", "administrator-roles", RunningManager.restSignIn(),
                "{\"CreateAdministratorRoleRequest\":{\"role\":{\"name\":\"Software viewer\",\"allowGUI\":true,\"rights\":[\"canViewRuleUpdates\"]}}}").body());
        assertTrue(role.find());
        assertEquals(200, RunningManager.api("POST", "administrators", RunningManager.apiSignIn(),
                "{\"username\":\"software-viewer\",\"password\":\"Viewer-pass-12\",\"roleID\":" + role.group(1) + "}").statusCode());
        // A separate client signs in as the viewer, so the command below runs with the viewer's
        // role alone.
        HttpClient viewer = RunningManager.newClient();
        RunningManager.submit(viewer, "SignIn.screen", Map.of("username", "software-viewer", "password", "Viewer-pass-12"));
        String page = RunningManager.submit(viewer, "TrendSoftwareUpdates.screen", Map.of("command", "CLEARERROR", "cmdArguments", "510002")).body();
        assertTrue(page.contains("<title>permissionDenied.title"), page);
        // Exactly one row with id 510002 must still have downloadfailed set, which shows the
        // refused command changed nothing; the same statement removes the row.
        assertEquals(1, RunningManager.updateDatabase("DELETE FROM softwareupdateentries WHERE softwareupdateentryid = 510002 AND downloadfailed"));
    }

    /**
     * Builds in memory a zip holding a package.manifest that names agent.rpm and a plain text file
     * under that name, with no signature entries; both the import test and the download test use
     * it.
     */
    private static byte[] unsignedPackage() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("package.manifest"));
            out.write("Installer=agent.rpm\n".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("agent.rpm"));
            out.write("not an rpm".getBytes(StandardCharsets.UTF_8));
        }
        // The try block has closed the zip stream before toByteArray runs, so the archive's end
        // records are written and the bytes form a complete zip.
        return zip.toByteArray();
    }

    @Test
    void anUnsignedPackageIsNotImported() throws Exception {
        String name = "Agent-RedHat_EL8-20.0.0-4321.x86_64.zip";
        byte[] zip = unsignedPackage();
        HttpClient client = RunningManager.signedIn();
        String wizard = RunningManager.opener(RunningManager.get(client, "AgentInstallers.screen").body(), "NewInstallerWizard");
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, wizard).body());
        form.put("command", "NEXTORFINISH");
        // The first step uploads the bytes as the multipart field installerFile. The details page
        // that comes back reports error.fileNotSigned and carries isSignedCorrectly as a hidden
        // field.
        String details = RunningManager.postMultipart(client, "NewInstallerWizard.screen", form, "installerFile", name, zip).body();
        assertTrue(details.contains("error.fileNotSigned"), details);
        form = RunningManager.hiddenFields(details);
        assertEquals("false", form.get("isSignedCorrectly"));

        // Finish, even with the posted flag forged; the file on disk decides.
        form.put("isSignedCorrectly", "true");
        form.put("command", "NEXTORFINISH");
        // The null name and bytes post the form without any file part.
        form = RunningManager.hiddenFields(RunningManager.postMultipart(client, "NewInstallerWizard.screen", form, null, null, null).body());
        // Only if the wizard moves on to step 2 is there a background job to wait for through its
        // guid, and the following page must then say the package was not imported; on any other
        // step only the list check below applies.
        if ("2".equals(form.get("step"))) {
            RunningManager.awaitProgress(client, form.get("guid"));
            form.put("command", "NEXTORFINISH");
            assertTrue(RunningManager.postMultipart(client, "NewInstallerWizard.screen", form, null, null, null).body()
                    .contains("newInstallerWizard.notImported"));
        }
        assertFalse(RunningManager.get(client, "AgentInstallers.screen").body().contains("Agent-RedHat_EL8-20.0.0-4321"));
    }

    @Test
    void theUpgradeWizardUpgradesTheAgentStandInToAPackageForItsPlatform() throws Exception {
        // A package of the repository: an import takes the maker's signature, so its row is written here.
        RunningManager.updateDatabase("INSERT INTO agentinstallers (name, platform, version, agenttype, fingerprint, downloaded, releasetype, notes)"
                + " VALUES ('Agent-RedHat_EL9-20.0.2-100.x86_64', 'RedHat_EL9 x86_64', '20.0.2.100', 0, 'AB:CD', now(), 0, '')");
        // Both an HTTP console client and an API sign-in are needed: the first drives the screens
        // and the second reads the computer's record.
        HttpClient client = RunningManager.signedIn();
        Map<String, String> api = RunningManager.apiSignIn();
        AgentStandInProcess standIn = new AgentStandInProcess();
        // The agent process reports the platform string that matches the inserted installer row,
        // and activate adds it as a computer and returns that computer's host id.
        standIn.start("--platform", "Red Hat Enterprise 9 (64 bit)");
        int hostID = standIn.activate(client, "127.0.0.4");
        try {
            // A status check is sent first, and the wizard page is then polled until its version
            // list offers 20.0.2.100.
            RunningManager.submit(client, "Hosts.screen", Map.of("command", "CHECKSTATUS", "cmdArguments", String.valueOf(hostID)));
            String wizard = AgentStandInProcess.await(() -> RunningManager.get(client, "UpgradeAgentSoftware.screen?hostIDs=" + hostID).body(),
                    page -> page.contains("<option value=\"20.0.2.100\">"));
            Map<String, String> form = RunningManager.formFields(wizard);
            form.put("version", "20.0.2.100");
            form.put("command", "NEXT");
            // The fields of the NEXT page carry the chosen version on into SAVE.
            form = RunningManager.formFields(RunningManager.post(client, "UpgradeAgentSoftware.screen", form).body());
            form.put("command", "SAVE");
            RunningManager.post(client, "UpgradeAgentSoftware.screen", form);
            // The agent's own output line, naming the package and its version, shows that the
            // upgrade reached the agent.
            AgentStandInProcess.await(standIn::output, o -> o.contains("to Agent-RedHat_EL9-20.0.2-100.x86_64 (version 20.0.2.100)"));

            RunningManager.submit(client, "Hosts.screen", Map.of("command", "CHECKSTATUS", "cmdArguments", String.valueOf(hostID)));
            // After a second status check the computer's record is polled until it reports the new
            // version; the upgrade flag must then read false.
            AgentStandInProcess.await(() -> RunningManager.api("GET", "computers/" + hostID + "?expand=none", api, null).body(),
                    computer -> computer.contains("\"agentVersion\":\"20.0.2.100\""));
            assertTrue(RunningManager.get(client, "HostGeneralStatus.rpc?hostID=" + hostID).body().contains("isAgentUpgradeInProgress=\"false\""));
        } finally {
            // The computer is deleted and the agent process closed even if an assertion failed.
            RunningManager.api("DELETE", "computers/" + hostID, api, null);
            standIn.close();
        }
    }

    @Test
    void upgradingAnAgentThatRunsTheNewestPackageToTheLatestReportsNoMissingPackage() throws Exception {
        // The repository's newest package for the platform is the version the stand-in runs.
        RunningManager.updateDatabase("INSERT INTO agentinstallers (name, platform, version, agenttype, fingerprint, downloaded, releasetype, notes)"
                + " VALUES ('Agent-Debian_11-20.0.0-0.x86_64', 'Debian_11 x86_64', '20.0.0.0', 0, 'AB:CD', now(), 0, '')");
        HttpClient client = RunningManager.signedIn();
        Map<String, String> api = RunningManager.apiSignIn();
        AgentStandInProcess standIn = new AgentStandInProcess();
        standIn.start("--platform", "Debian 11 (64 bit)", "--version", "20.0.0.0");
        int hostID = standIn.activate(client, "127.0.0.5");
        try {
            RunningManager.submit(client, "Hosts.screen", Map.of("command", "CHECKSTATUS", "cmdArguments", String.valueOf(hostID)));
            // Polls until the computer's record shows the platform the agent reported, before the
            // wizard is opened.
            AgentStandInProcess.await(() -> RunningManager.api("GET", "computers/" + hostID + "?expand=none", api, null).body(),
                    computer -> computer.contains("Debian 11"));
            // No version to choose: the upgrade goes to the latest.
            Map<String, String> form = RunningManager.formFields(RunningManager.get(client, "UpgradeAgentSoftware.screen?hostIDs=" + hostID).body());
            form.put("command", "NEXT");
            form = RunningManager.formFields(RunningManager.post(client, "UpgradeAgentSoftware.screen", form).body());
            form.put("command", "SAVE");
            String page = RunningManager.post(client, "UpgradeAgentSoftware.screen", form).body();
            // No version is posted, so SAVE targets the latest package; the page must not report
            // agentSoftwarePackageMissing even though the agent already runs that version.
            assertFalse(page.contains("agentSoftwarePackageMissing"), page);
        } finally {
            RunningManager.api("DELETE", "computers/" + hostID, api, null);
            standIn.close();
        }
    }
}
