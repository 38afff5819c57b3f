/*
 * Exercises the import wizard, editor-mode rule authoring and rule check-in against a running
 * manager. Editor mode and the source control URL are process-wide properties; each test that
 * changes them saves the prior values and restores or removes them in a finally block, so later
 * tests see them as before. The first test imports an expression and a log inspection rule,
 * authors a detection rule that uses both, then shows check-in and synchronization refused while
 * no source control service is set. The last test runs a loopback HTTP server as the rule lab and
 * checks the identifier and issued values it receives.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.webservice.sourcecontrol.SourceControl;
import com.dranotix.manager.start.RunningManager;
import com.pelsavio.ds.platform.objects.Globals;
import com.sun.net.httpserver.HttpServer;

/**
 * Import and rule authoring. A detection expression and a log inspection rule are imported
 * through the import wizard; in editor mode (turned on for this test only) a detection rule that
 * evaluates the expression and assigns the rule is authored, and the editor account is saved;
 * checking the rule in and synchronizing, which need the rule lab's source control (an outside
 * service), are refused with their own message. An intrusion prevention rule checked in to a lab on
 * this machine is sent with its identifier and issued date.
 */
class ImportAndRuleAuthoringJobTest {

    /**
     * Identifier of the imported log inspection rule; the detection rule's assignment action
     * selects it by this value, and the saved page must show it as the selected option.
     */
    private static final String TARGET_TBUID = "6C1D2E3F-0000-4000-8000-00000000B024";

    /** Runs the import wizard for the type through to its result page. */
    private static String importFile(HttpClient client, String type, String xml) throws Exception {
        // Starts from the hidden fields of the wizard's first page for the type, then uploads the
        // XML as import.xml in the importFile part; the hidden fields of each later page, guid
        // among them, carry the wizard state into the next post.
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, "ImportWizard.screen?type=" + type).body());
        form.put("command", "NEXTORFINISH");
        form = RunningManager.hiddenFields(RunningManager.postMultipart(client, "ImportWizard.screen", form, "importFile", "import.xml",
                xml.getBytes(StandardCharsets.UTF_8)).body());
        String page = null;
        // Three more posts: steps 1 and 3 first wait on the progress tracked under guid, step 2
        // posts at once; the loop always runs, so the returned page is the result page of step 3.
        for (int step = 1; step <= 3; step++) {
            if (step != 2) { // the preview, then the import
                RunningManager.awaitProgress(client, form.get("guid"));
            }
            form.put("command", "NEXTORFINISH");
            // Null name and content send the form with no file part.
            page = RunningManager.postMultipart(client, "ImportWizard.screen", form, null, null, null).body();
            form = RunningManager.hiddenFields(page);
        }
        return page;
    }

    @Test
    void aDetectionRuleIsAuthoredOnImportedObjectsInEditorMode() throws Exception {
        HttpClient client = RunningManager.signedIn();
        assertTrue(importFile(client, "DetectionExpression", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Export version=\"1\"><DetectionExpressions>"
                + "<DetectionExpression id=\"500\"><TBUID>6C1D2E3F-0000-4000-8000-00000000A024</TBUID><Version>1</Version><Name>s24 expression</Name>"
                + "<Description>imported</Description><DetectionExpressionXML>&lt;Expression/&gt;</DetectionExpressionXML></DetectionExpression>"
                + "</DetectionExpressions></Export>").contains("importWizard.summarySuccess"));
        assertTrue(importFile(client, "LogInspectionRule", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Export version=\"1\"><LogInspectionRules>"
                + "<LogInspectionRule id=\"600\"><TBUID>" + TARGET_TBUID + "</TBUID><Name>s24 target rule</Name><Description>target</Description>"
                + "</LogInspectionRule></LogInspectionRules></Export>").contains("importWizard.summarySuccess"));

        // The prior value, null if unset, is kept so the finally block can put it back or remove
        // the property.
        String editorMode = Globals.get().getProperties().getProperty(Globals.PROP_EDITOR_MODE);
        Globals.get().getProperties().setProperty(Globals.PROP_EDITOR_MODE, "true");
        try {
            String blank = RunningManager.get(client, "DetectionRuleProperties.screen?detectionRuleID=0").body();
            // The blank rule form must offer the imported expression as an option; its numeric
            // value is the ID posted as detectionExpressionID.
            Matcher expression = Pattern.compile("<option value=\"(\\d+)\"[^>]*>s24 expression<").matcher(blank);
            assertTrue(expression.find(), blank);
            Map<String, String> rule = RunningManager.hiddenFields(blank);
            rule.put("command", "SAVE");
            rule.put("changed", "true");
            rule.put("name", "s24 detection rule");
            rule.put("causalInfo", "seen in the lab");
            rule.put("minimumManagerVersion", Version.productVersionString()); // the rule needs one
            rule.put("detectionExpressionID", expression.group(1));
            rule.put("expectedResult", "detectionRuleProperties.expectedResult.true");
            // Values are comma separated and quotes group a value, so a, "b,c" is stored as two
            // values, a and b,c, which the saved page shows as "a","b,c" with the quotes escaped.
            rule.put("expressionParameters", "a, \"b,c\"");
            rule.put("actionType", "loginspectionruleassignment");
            // The assignment action names its target rule by identifier in this field.
            rule.put("LOGINSPECTIONRULETBUID", TARGET_TBUID);
            // The reply's script passes the created ID after DETECTION_EXPRESSION_CREATED, with
            // its quotes escaped as &#39;; that ID reopens the rule below.
            Matcher created = Pattern.compile("DETECTION_EXPRESSION_CREATED&#39;,&#39;(\\d+)").matcher(
                    RunningManager.post(client, "DetectionRuleProperties.screen", rule).body());
            assertTrue(created.find());
            assertTrue(RunningManager.get(client, "DetectionRules.screen").body().contains(">s24 detection rule<"));
            String saved = RunningManager.get(client, "DetectionRuleProperties.screen?detectionRuleID=" + created.group(1)).body();
            assertTrue(saved.contains("value=\"&quot;a&quot;,&quot;b,c&quot;\""), saved);
            assertTrue(saved.contains("<option value=\"" + TARGET_TBUID + "\" selected=\"selected\">s24 target rule<"), saved);
            // The saved page sets checkInObjectType and checkInObjectIDs in its script; the wizard
            // is opened with those values, as the page would open it.
            Matcher ruleCheckIn = Pattern.compile("checkInObjectType = '(\\w+)', checkInObjectIDs = '(\\d+)'").matcher(saved);
            assertTrue(ruleCheckIn.find(), saved);
            String ruleWizard = RunningManager.get(client, "CheckInWizard.screen?objectType=" + ruleCheckIn.group(1) + "&objectIDs=" + ruleCheckIn.group(2)).body();
            assertTrue(ruleWizard.contains("checkInWizard.theFollowingObjectIsReadyToCheckIn") && ruleWizard.contains("s24 detection rule"), ruleWizard);

            // The editor account form is posted with its hidden fields and then reread to show the
            // new editor name was stored.
            Map<String, String> account = RunningManager.hiddenFields(RunningManager.get(client, "ChangeEditorAccount.screen").body());
            account.put("command", "SAVE");
            account.put("editorname", "j5editor");
            account.put("editorpass", "Editor-Pass-1");
            RunningManager.post(client, "ChangeEditorAccount.screen", account);
            assertTrue(RunningManager.get(client, "ChangeEditorAccount.screen").body().contains("name=\"editorname\" id=\"editorname\" value=\"j5editor\""));

            // Checking the imported rule in from its editor page lists it (opened as the page's
            // openCheckInDialog opens it), then needs the lab.
            int target = RunningManager.rowID(RunningManager.get(client, "com.pelsavio.ds.loginspection--LogInspectionRules.screen").body(), "s24 target rule");
            String advanced = "com.pelsavio.ds.loginspection--AdvancedLogInspectionRuleProperties.screen?logInspectionRuleID=" + target;
            // The advanced properties form is posted back whole with command CHECKIN; the reply
            // calls openCheckInDialog and sets the object type and IDs read next.
            Map<String, String> edit = RunningManager.formFields(RunningManager.get(client, advanced).body());
            edit.put("command", "CHECKIN");
            String checkedIn = RunningManager.post(client, advanced, edit).body();
            Matcher opened = Pattern.compile("checkInObjectType = '(\\w+)', checkInObjectIDs = '(\\d+)'").matcher(checkedIn);
            assertTrue(checkedIn.contains("openCheckInDialog();") && opened.find(), checkedIn);
            String checkIn = RunningManager.get(client, "CheckInWizard.screen?objectType=" + opened.group(1) + "&objectIDs=" + opened.group(2)).body();
            assertTrue(checkIn.contains("checkInWizard.theFollowingObjectIsReadyToCheckIn") && checkIn.contains("s24 target rule"), checkIn);
            Map<String, String> wizard = RunningManager.hiddenFields(checkIn);
            // Two wizard posts: the first moves past the object list, the second sends the
            // comment, and that step reports the missing source control service.
            wizard.put("command", "NEXTORFINISH");
            wizard = RunningManager.hiddenFields(RunningManager.post(client, "CheckInWizard.screen", wizard).body());
            wizard.put("command", "NEXTORFINISH");
            wizard.put("comment", "first check-in");
            assertTrue(RunningManager.post(client, "CheckInWizard.screen", wizard).body().contains("No source control service is configured"));

            Map<String, String> sync = RunningManager.hiddenFields(RunningManager.get(client, "SynchronizeWizard.screen").body());
            sync.put("command", "NEXTORFINISH");
            String refused = RunningManager.post(client, "SynchronizeWizard.screen", sync).body();
            assertTrue(refused.contains("No source control service is configured"), refused);
        } finally {
            if (editorMode == null) {
                Globals.get().getProperties().remove(Globals.PROP_EDITOR_MODE);
            } else {
                Globals.get().getProperties().setProperty(Globals.PROP_EDITOR_MODE, editorMode);
            }
        }
        // Runs after the property is restored, so it reads the manager's own setting; when that is
        // off, the detection rules screen shows the error page.
        if (!Globals.get().isEditorMode()) {
            // Outside editor mode the editor screens are closed.
            assertTrue(RunningManager.get(client, "DetectionRules.screen").body().contains("<h1>error.title</h1>"));
        }
    }

    @Test
    void theImportLinksOfThePagesOpenTheWizardForTheirType() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> pages = Map.of("SecurityProfiles.screen", "importWizard.typeSecurityProfile.title",
                "ManagerNodeProperties.screen?managerNodeID=1", "importWizard.typePerformanceProfile.title");
        for (Map.Entry<String, String> page : pages.entrySet()) {
            // The link sits in a script string whose closing quote is escaped as &#39;, which ends
            // the match; the type keeps only word characters.
            Matcher link = Pattern.compile("(ImportWizard\\.screen\\?type=\\w+)&#39;").matcher(RunningManager.get(client, page.getKey()).body());
            assertTrue(link.find(), page.getKey());
            // Each page's link must open the wizard titled for its own type; Map.of gives no
            // order, and each entry is checked on its own.
            assertTrue(RunningManager.get(client, link.group(1)).body().contains("<h2>" + page.getValue() + "</h2>"), link.group(1));
        }
    }

    @Test
    void aCheckedInIntrusionPreventionRuleCarriesItsIdentifierAndIssuedDate() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String ns = "com.pelsavio.ds.network--";
        Map<String, String> type = new LinkedHashMap<>();
        type.put("command", "SAVE");
        type.put("cmdArguments", "CLOSE");
        type.put("name", "s24 telnet");
        type.put("direction", "1");
        type.put("protocol", "6");
        type.put("portType", "0");
        // The connection type's ID comes from the CONNECTION_TYPE_CREATED call in the reply script
        // and ties the rule below to it.
        Matcher typeID = Pattern.compile("CONNECTION_TYPE_CREATED&#39;,&#39;(\\d+)").matcher(
                RunningManager.submit(client, ns + "ConnectionTypeProperties.screen?connectionTypeID=0", type).body());
        assertTrue(typeID.find());
        Map<String, String> rule = new LinkedHashMap<>();
        rule.put("command", "SAVE");
        rule.put("cmdArguments", "CLOSE");
        rule.put("name", "s24 checked-in rule");
        rule.put("connectionTypeID", typeID.group(1));
        rule.put("priority", "2");
        rule.put("severity", "2");
        rule.put("passive", "false");
        rule.put("template", "1");
        rule.put("template1Signature", "evil");
        rule.put("template1Action", "drop");
        // A reply calling window.close() shows the rule was saved; its ID is then read from the
        // rule list by name.
        assertTrue(RunningManager.submit(client, ns + "PayloadFilter2Properties.screen?payloadFilter2ID=0", rule).body().contains("window.close()"));
        int ruleID = RunningManager.rowID(RunningManager.get(client, ns + "PayloadFilter2s.screen").body(), "s24 checked-in rule");
        // The identifier and issued time are written straight to the table; the epoch millisecond
        // value 1700000000000 is what the check-in body must carry at the end.
        RunningManager.updateDatabase("UPDATE payloadfilter2s SET identifier = '1000024', issued = ? WHERE payloadfilter2id = ?", new Timestamp(1700000000000L), ruleID);

        // the lab keeps what is checked in
        StringBuilder checkedIn = new StringBuilder();
        // Port 0 takes a free loopback port and backlog 0 leaves the system default; the handler
        // keeps each request body and answers 200, where -1 means no response body.
        HttpServer lab = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        lab.createContext("/", exchange -> {
            checkedIn.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        lab.start();
        String editorMode = Globals.get().getProperties().getProperty(Globals.PROP_EDITOR_MODE);
        String url = Globals.get().getProperties().getProperty(SourceControl.PROP_URL);
        Globals.get().getProperties().setProperty(Globals.PROP_EDITOR_MODE, "true");
        // Points source control at the loopback server, so the check-in goes there instead of to
        // an outside service.
        Globals.get().getProperties().setProperty(SourceControl.PROP_URL, "http://127.0.0.1:" + lab.getAddress().getPort() + "/");
        try {
            // Same two-post wizard flow as in the editor-mode test, but here the final step must
            // report success.
            Map<String, String> wizard = RunningManager.hiddenFields(RunningManager.get(client, "CheckInWizard.screen?objectType=PayloadFilter2&objectIDs=" + ruleID).body());
            wizard.put("command", "NEXTORFINISH");
            wizard = RunningManager.hiddenFields(RunningManager.post(client, "CheckInWizard.screen", wizard).body());
            wizard.put("command", "NEXTORFINISH");
            wizard.put("comment", "rule check-in");
            String done = RunningManager.post(client, "CheckInWizard.screen", wizard).body();
            assertTrue(done.contains("checkInWizard.success"), done);
            assertTrue(checkedIn.toString().contains("\"identifier\":\"1000024\"") && checkedIn.toString().contains("\"issued\":1700000000000"), checkedIn.toString());
        } finally {
            if (url == null) {
                Globals.get().getProperties().remove(SourceControl.PROP_URL);
            } else {
                Globals.get().getProperties().setProperty(SourceControl.PROP_URL, url);
            }
            if (editorMode == null) {
                Globals.get().getProperties().remove(Globals.PROP_EDITOR_MODE);
            } else {
                Globals.get().getProperties().setProperty(Globals.PROP_EDITOR_MODE, editorMode);
            }
            // stop(0) closes the server at once, after both properties are restored.
            lab.stop(0);
        }
    }
}
