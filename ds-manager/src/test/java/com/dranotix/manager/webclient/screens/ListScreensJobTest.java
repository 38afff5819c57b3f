/*
 * Drives the running manager's web screens as a browser would. Each test signs in, fetches a
 * screen's HTML, lifts hidden fields or the targets of window-opening buttons out of it with
 * regular expressions, and posts forms back. Wizards are stepped by re-reading the hidden fields
 * of each returned page and posting NEXTORFINISH again, waiting on the page's progress guid where
 * a step runs in the background. The column test puts the column back in a finally block, and the
 * alert test forces a status check and then polls the alerts list.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * List screens: the administrators list offers the columns dialog and shows the columns chosen in
 * it; the certificate list's Add imports a certificate; the alerts list shows when an alert was
 * raised and the computer's name, and the alerts summary names the alert type.
 */
class ListScreensJobTest {

    @Test
    void aColumnHiddenFromTheAdministratorsListLeavesIt() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String list = RunningManager.get(client, "Administrators.screen").body();
        // The pager-number column must be shown before the dialog hides it, or the later absence
        // check would prove nothing.
        assertTrue(list.contains("id=\"mainTable_header_pagerNumber\""), list);
        // The list's columns button keeps the dialog's parameters in _lastColumnsParams, which the
        // dialog opened with columnsParams=_lastColumnsParams goes on to.
        Matcher button = Pattern.compile("window._lastColumnsParams=&#39;([^&]*)&#39;;windowOpen\\(&#39;(AddRemoveColumns.screen\\?columnsParams=_lastColumnsParams)").matcher(list);
        assertTrue(button.find(), list);
        assertTrue(RunningManager.get(client, button.group(2)).body().contains("doPostForCopyParams();"));
        // The parameters sit in a script string that writes each ampersand as the escape \x26;
        // turning it back gives a query string the dialog screen takes directly.
        Map<String, String> dialog = RunningManager.hiddenFields(RunningManager.get(client, "AddRemoveColumns.screen?" + button.group(1).replace("\\x26", "&")).body());
        dialog.put("pagerNumber", "false");
        try {
            // A post that succeeds answers with a page that calls smartClose().
            assertTrue(RunningManager.post(client, "AddRemoveColumns.screen", dialog).body().contains("smartClose();"));
            String shown = RunningManager.get(client, "Administrators.screen").body();
            assertFalse(shown.contains("id=\"mainTable_header_pagerNumber\""), shown);
            assertTrue(shown.contains("id=\"mainTable_header_emailAddress\""), shown);
        } finally {
            // Shows the column again whether or not the checks passed, so the list looks the same
            // to other tests.
            dialog.put("pagerNumber", "true");
            RunningManager.post(client, "AddRemoveColumns.screen", dialog);
        }
    }

    @Test
    void theCertificateListsAddImportsACertificate() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String certificateList = RunningManager.opener(RunningManager.get(client, "Settings.screen").body(), "CertificateList");
        Matcher add = Pattern.compile("value=\"certificateList.add\" onclick=\"windowOpen\\(&#39;([^&]*)&#39;").matcher(RunningManager.get(client, certificateList).body());
        assertTrue(add.find());
        // A fresh self-signed RSA certificate, named with System.nanoTime() so each run imports a
        // name the list cannot already hold.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        java.security.KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=j17-imported-" + System.nanoTime());
        long now = System.currentTimeMillis();
        // Issuer and subject are the same name, and the serial is the current time in
        // milliseconds. The validity runs from one day (86,400,000 ms) before now to thirty days
        // after.
        byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 86400000L * 30), name,
                keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        // PEM text: the DER bytes in Base64, broken into 64-character lines between the BEGIN and
        // END markers.
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) + "\n-----END CERTIFICATE-----\n";

        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, add.group(1)).body());
        form.put("command", "NEXTORFINISH");
        form = RunningManager.hiddenFields(RunningManager.postMultipart(client, "ImportWizard.screen", form, "importFile", "imported.pem",
                pem.getBytes(StandardCharsets.US_ASCII)).body());
        // Three more posts follow the upload, none with a file part. The first and third are
        // preceded by a wait on the job named by the page's guid; the second has nothing running.
        for (int step = 1; step <= 3; step++) {
            if (step != 2) { // the preview, then the import
                RunningManager.awaitProgress(client, form.get("guid"));
            }
            form.put("command", "NEXTORFINISH");
            form = RunningManager.hiddenFields(RunningManager.postMultipart(client, "ImportWizard.screen", form, null, null, null).body());
        }
        String certificates = RunningManager.get(client, certificateList).body();
        // Dropping the first three characters removes the CN= prefix, so the list is searched for
        // the bare generated name.
        assertTrue(certificates.contains(name.toString().substring(3)), certificates);
    }

    @Test
    void anAlertShowsItsTimeComputerAndType() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.addComputer(client, "j17-alerts.example.invalid");
        String hosts = RunningManager.get(client, "Hosts.screen").body();
        int hostID = RunningManager.rowID(hosts, "j17-alerts.example.invalid");
        // An agent activated earlier, whose computer's name no longer resolves: its status check
        // finds it offline.
        RunningManager.updateDatabase("UPDATE hosts SET agentstatecode = 0 WHERE hostid = ?", hostID);
        Map<String, String> check = RunningManager.hiddenFields(hosts);
        check.put("command", "CHECKSTATUS");
        check.put("cmdArguments", String.valueOf(hostID));
        RunningManager.post(client, "Hosts.screen", check);

        // The captured first cell is when a critical agent-offline alert for this computer was
        // raised.
        Pattern row = Pattern.compile("<td>([^<]*)</td><td>all.alerts.critical</td><td>alertTypes.all.alertTypes.agentOffline.name</td><td>j17-alerts.example.invalid</td>");
        Matcher offline = row.matcher("");
        // The alert is raised in the background, so the list is fetched up to 120 times, 500 ms
        // apart (about a minute), until the row appears.
        for (int i = 0; i < 120 && !offline.find(); i++) {
            Thread.sleep(500);
            offline = row.matcher(RunningManager.get(client, "AlertsList.screen").body());
        }
        // find(0) resets the matcher and searches from the start, because the loop's successful
        // find() has already consumed the match.
        assertTrue(offline.find(0), "no offline alert listed for the computer");
        // The time must hold a four-digit year, a space, then an hour:minute clock time.
        assertTrue(offline.group(1).matches(".*\\d{4} \\d{1,2}:\\d{2}.*"), offline.group(1));

        String summary = RunningManager.get(client, "AlertsSummary.screen").body();
        Matcher legend = Pattern.compile("<legend>alertTypes.all.alertTypes.agentOffline.name\\s*\\(([^)]*)\\)</legend>").matcher(summary);
        assertTrue(legend.find(), summary);
        // The legend's bracketed time must not be in the year-month-day form.
        assertFalse(legend.group(1).matches("\\d{4}-\\d{2}-\\d{2} .*"), legend.group(1));
    }
}
