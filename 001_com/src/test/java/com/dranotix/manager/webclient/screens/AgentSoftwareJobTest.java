package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * S20: agent software. The deployment-script screen writes a script that fetches its support
 * script from this manager's /software servlet; a package that is not signed is not imported; the
 * check for new software (an outside download center) fails with its message when no download
 * location is set.
 */
class AgentSoftwareJobTest {

    @Test
    void theDeploymentScriptScreenWritesAScriptWhoseSupportScriptIsServed() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String page = RunningManager.get(client, "AgentInstallerDeploymentScripts.screen").body();
        assertTrue(page.contains("MANAGERURL=\\'" + RunningManager.baseUrl() + "\\'"), page);
        assertTrue(page.contains("curl $MANAGERURL/software/deploymentscript/platform/linuxdetectscriptv1/"), page);
        String support = RunningManager.get(client, "software/deploymentscript/platform/linuxdetectscriptv1/").body();
        assertTrue(support.startsWith("#!/bin/bash") && support.contains("platform_detect()"), support);
    }

    @Test
    void checkingForNewSoftwareFailsWithItsMessageWithoutADownloadLocation() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, "Software.screen").body());
        form.put("command", "CHECKSOFTWAREUPDATENOW");
        String page = RunningManager.post(client, "Software.screen", form).body();
        assertTrue(page.contains("alert-message error\">all.systemEvents.descriptions.softwareInventoryCheckFailed<"), page);
    }

    @Test
    void anUnsignedPackageIsNotImported() throws Exception {
        String name = "Agent-RedHat_EL8-20.0.0-4321.x86_64.zip";
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("package.manifest"));
            out.write("Installer=agent.rpm\n".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("agent.rpm"));
            out.write("not an rpm".getBytes(StandardCharsets.UTF_8));
        }
        HttpClient client = RunningManager.signedIn();
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, "NewInstallerWizard.screen").body());
        form.put("command", "NEXTORFINISH");
        String details = RunningManager.postMultipart(client, "NewInstallerWizard.screen", form, "installerFile", name, zip.toByteArray()).body();
        assertTrue(details.contains("error.fileNotSigned"), details);
        form = RunningManager.hiddenFields(details);
        assertEquals("false", form.get("isSignedCorrectly"));

        // Finish, even with the posted flag forged; the file on disk decides.
        form.put("isSignedCorrectly", "true");
        form.put("command", "NEXTORFINISH");
        form = RunningManager.hiddenFields(RunningManager.postMultipart(client, "NewInstallerWizard.screen", form, null, null, null).body());
        if ("2".equals(form.get("step"))) {
            RunningManager.awaitProgress(client, form.get("guid"));
            form.put("command", "NEXTORFINISH");
            assertTrue(RunningManager.postMultipart(client, "NewInstallerWizard.screen", form, null, null, null).body()
                    .contains("newInstallerWizard.notImported"));
        }
        assertFalse(RunningManager.get(client, "AgentInstallers.screen").body().contains("Agent-RedHat_EL8-20.0.0-4321"));
    }
}
