/*
 * Drives the manager's web console with a signed-in HttpClient, the way a browser would: each step
 * reads a page, takes its hidden form fields, changes a few of them and posts them back. The first
 * test finds a manager node on the system information page, saves its properties, and imports a
 * performance profile through the node's import wizard. The second test builds a diagnostic
 * package, downloads the zip it links to and checks the zip's entry names. The last two tests only
 * open the debug logging and demo mode wizards that the system information page links to.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * System information, manager nodes and the manager's diagnostic package.
 */
class SystemInformationJobTest {

    @Test
    void theSystemInformationShowsThisNodeWhosePropertiesAreSaved() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String info = RunningManager.get(client, "SystemInformation.screen").body();
        // The page shows labels as their message keys, and the Java version it reports has to
        // match the one the test's JVM reports.
        assertTrue(info.contains("systemInformation.item.javaVersion: " + System.getProperty("java.version")), info);
        // The node ID is the digits of the first doOpenManagerNode(n) call in the page, and
        // group(1) holds them.
        Matcher node = Pattern.compile("doOpenManagerNode\\((\\d+)\\)").matcher(info);
        assertTrue(node.find(), info);

        String properties = "ManagerNodeProperties.screen?managerNodeID=" + node.group(1);
        // Starting from the page's own hidden fields carries along whatever state fields the
        // screen needs; the puts below only override the fields this save changes.
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, properties).body());
        form.put("command", "SAVE");
        form.put("hostname", "localhost");
        form.put("description", "the j5 node");
        form.put("changed", "true");
        RunningManager.post(client, "ManagerNodeProperties.screen", form);
        // Reloading the page proves the description was stored, because it comes back as the
        // content of its textarea.
        assertTrue(RunningManager.get(client, properties).body().contains(">the j5 node</textarea>"));

        // The node's performance profile: one is imported through the wizard the page links to.
        Matcher link = Pattern.compile("windowOpen\\(&#39;(ImportWizard\\.screen\\?type=\\w+)&#39;").matcher(RunningManager.get(client, properties).body());
        // In the page the quotes around the address are HTML-escaped as &#39;, so group(1) is the
        // bare relative wizard address with its type parameter.
        assertTrue(link.find());
        Map<String, String> wizard = RunningManager.hiddenFields(RunningManager.get(client, link.group(1)).body());
        wizard.put("command", "NEXTORFINISH");
        // The first NEXTORFINISH uploads a two-line properties file as the multipart field
        // importFile and returns the next step's hidden fields, including the progress guid.
        wizard = RunningManager.hiddenFields(RunningManager.postMultipart(client, "ImportWizard.screen", wizard, "importFile", "profile.properties",
                "NAME=j5 profile\nHOST_UPDATE.maxJobsPerPass=5\n".getBytes(java.nio.charset.StandardCharsets.UTF_8)).body());
        // Three more NEXTORFINISH posts follow: at loop steps 1 and 3 the background work named by
        // guid is awaited first, and at step 2 the form is posted at once.
        for (int step = 1; step <= 3; step++) {
            if (step != 2) { // the preview, then the import
                RunningManager.awaitProgress(client, wizard.get("guid"));
            }
            wizard.put("command", "NEXTORFINISH");
            // Passing null for the file arguments posts the multipart form without any file part.
            wizard = RunningManager.hiddenFields(RunningManager.postMultipart(client, "ImportWizard.screen", wizard, null, null, null).body());
        }
        // Once the three posts are done, the wizard has to report step 4.
        assertEquals("4", wizard.get("step"));
        // (?s) lets .* cross line breaks; the imported profile must be the first option of the
        // performanceProfileID select.
        assertTrue(RunningManager.get(client, properties).body().matches("(?s).*<select name=\"performanceProfileID\"[^>]*><option value=\"\\d+\"[^>]*>j5 profile</option>.*"));
    }

    @Test
    void theDiagnosticPackageOfTheManagerIsBuiltAndDownloaded() throws Exception {
        HttpClient client = RunningManager.signedIn();
        // The wizard's address is taken from the system information page rather than written out,
        // so the test opens whatever address that page links to.
        String wizard = RunningManager.opener(RunningManager.get(client, "SystemInformation.screen").body(), "DiagnosticWizard");
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, wizard).body());
        // A wizard opened from this page has to default to packaging the manager.
        assertEquals("MANAGER", form.get("packageFor"));
        form.put("command", "NEXTORFINISH");
        form.put("MANAGER_DATABASE_SETTING", "5000");
        // The logs are encrypted (checked by default), which takes a password.
        form.put("MANAGER_LOGS_AES256_ENCRYPTION_PASSWORD", "Zip-Pass-1");
        form = RunningManager.hiddenFields(RunningManager.post(client, "DiagnosticWizard.screen", form).body());
        // The package is built in the background, so the next NEXTORFINISH waits until the
        // progress named by guid finishes.
        RunningManager.awaitProgress(client, form.get("guid"));
        form.put("command", "NEXTORFINISH");
        String summary = RunningManager.post(client, "DiagnosticWizard.screen", form).body();
        // The summary links the zip by a relative name of the form diagnostic<digits>.zip.
        Matcher link = Pattern.compile("href=\"(diagnostic\\d+\\.zip)\"").matcher(summary);
        assertTrue(link.find(), summary);

        // The download goes through the signed-in client, with a plain GET against the base URL.
        HttpResponse<byte[]> zip = client.send(HttpRequest.newBuilder(URI.create(RunningManager.baseUrl() + "/" + link.group(1))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, zip.statusCode());
        // The names from the zip's directory (the logs in it are encrypted).
        File file = File.createTempFile("diagnostic", ".zip");
        Set<String> entries = new HashSet<>();
        try {
            Files.write(file.toPath(), zip.body());
            // getFileHeaders returns a raw list, which is why each element is cast to FileHeader.
            for (Object header : new ZipFile(file).getFileHeaders()) {
                entries.add(((FileHeader) header).getFileName());
            }
        } finally {
            file.delete();
        }
        // The entry set is printed on failure, so a missing entry shows what the package did
        // contain.
        assertTrue(entries.contains("systeminformation.txt") && entries.contains("database/administrators.csv"), entries.toString());
    }

    @Test
    void theDebugLoggingWizardShowsItsOptions() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String wizard = RunningManager.opener(RunningManager.get(client, "SystemInformation.screen").body(), "DebugLoggingWizard");
        String page = RunningManager.get(client, wizard).body();
        // The page has to offer the enable option and a debuglogtimeout field.
        assertTrue(page.contains("debugLoggingWizard.enable") && page.contains("name=\"debuglogtimeout\""), page);
    }

    @Test
    void theDemoModeWizardOffersToTurnDemoModeOn() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String wizard = RunningManager.opener(RunningManager.get(client, "SystemInformation.screen").body(), "DemoModeWizard");
        String page = RunningManager.get(client, wizard).body();
        // On a manager with demo mode off, the wizard's intro is the turn-on text.
        assertTrue(page.contains("<p>demoModeWizard.intro.turnOn</p>"), page);
    }
}
