/*
 * End-to-end checks of policy creation and editing through the running manager's screens and APIs.
 * Policies come either from RunningManager.addPolicy or from stepping SecurityProfileWizard by
 * hand. Each step re-reads the returned page's hidden fields, adds that step's input and posts
 * NEXTORFINISH, and the last page's doOpenProperties(id) call gives the new policy's ID. Values
 * are read back with selected(), which PolicyAndSettingsJobTest also calls, or by matching exact
 * input markup. Some checks go past the screens, setting database rows directly or reading
 * policies over the API.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * A policy made with the new-policy wizard (firewall on) is listed, and its editor's overview
 * saves a new name, description and module state; a policy made from a computer takes its stateful
 * configuration; its editor opens its settings, interface types,
 * environment variables and overrides; a new child policy keeps its parent.
 */
class PolicyEditorJobTest {

    private static final String FIREWALL = "com_pelsavio_ds_network_settings_configuration_networkControlState";
    private static final String DPI = "com_pelsavio_ds_network_settings_configuration_vulnerabilityShieldState";

    /** The value chosen in a select of a page ("" for the inherited or default one). */
    static String selected(String page, String name) {
        // The tempered group ((?!</select>).)*? stops the search at the select's own closing tag,
        // so an option marked selected in a later select is never picked up; group 2 is the value.
        // For example, <select name="x"><option value="">…<option value="0" selected="selected">
        // gives "0".
        Matcher m = Pattern.compile("<select name=\"" + name + "\"((?!</select>).)*?<option value=\"([^\"]*)\" selected=\"selected\"", Pattern.DOTALL).matcher(page);
        // A select with no option marked selected fails the test here instead of returning a
        // value.
        assertTrue(m.find(), "no choice in " + name);
        return m.group(2);
    }

    @Test
    void policyIsCreatedByTheWizardAndEdited() throws Exception {
        HttpClient client = RunningManager.signedIn();
        // The firewall state chosen in the wizard must come back as the editor's selection.
        int policyID = RunningManager.addPolicy(client, "S11 Web", Map.of(FIREWALL, "0"));
        assertTrue(RunningManager.get(client, "SecurityProfiles.screen").body().contains("S11 Web"));
        String editor = "SecurityProfileGeneral.screen?securityProfileID=" + policyID;
        assertEquals("0", selected(RunningManager.get(client, editor).body(), FIREWALL));

        // One save changes the name, the description and two module states together. The firewall
        // is posted as 0 again so its value stays the same.
        RunningManager.submit(client, editor, Map.of("command", "SAVE", "name", "S11 Web servers", "description", "front end",
                FIREWALL, "0", DPI, "2"));
        String general = RunningManager.get(client, editor).body();
        assertTrue(general.contains("value=\"S11 Web servers\""), "name not saved");
        assertTrue(general.contains(">front end</textarea>"), "description not saved");
        assertEquals("2", selected(general, DPI));
        assertEquals("0", selected(general, FIREWALL));
        // The editor's own title shows the new name too, not only the general page's field.
        assertTrue(RunningManager.get(client, "PolicyEditor.screen?securityProfileID=" + policyID).body().contains("<h1>S11 Web servers</h1>"));
    }

    @Test
    void thePolicysSettingsInterfaceTypesVariablesAndOverridesOpenFromItsEditor() throws Exception {
        HttpClient client = RunningManager.signedIn();
        int policyID = RunningManager.addPolicy(client, "S11 Own pages", Map.of());
        String editor = RunningManager.get(client, "PolicyEditor.screen?securityProfileID=" + policyID).body();

        String settings = RunningManager.opener(editor, "AdvancedSettings");
        // All the page's fields are posted back, so only the heartbeat setting changes.
        Map<String, String> form = RunningManager.formFields(RunningManager.get(client, settings).body());
        form.put("settings_configuration_maxMissedHeartbeats", "5");
        form.put("command", "SAVE");
        RunningManager.post(client, settings, form);
        // The exact input markup with value 5 shows the setting saved on the policy; the same
        // string is checked for absence after the overrides are removed.
        String heartbeats = "name=\"settings_configuration_maxMissedHeartbeats\" id=\"settings_configuration_maxMissedHeartbeats\" value=\"5\"";
        assertTrue(RunningManager.get(client, settings).body().contains(heartbeats), "setting not saved");

        String types = RunningManager.opener(editor, "InterfaceTypes");
        RunningManager.submit(client, types, Map.of("command", "SAVE", "multipleInterfaceTypes", "true", "name_0", "LAN", "matches_0", "eth*"));
        assertTrue(RunningManager.get(client, types).body().contains("name=\"name_0\" id=\"name_0\" value=\"LAN\""), "interface type not saved");

        String variables = RunningManager.opener(editor, "EnvironmentVariables");
        // The variable's properties dialog opens from the environment variables page, not from the
        // editor.
        String properties = RunningManager.opener(RunningManager.get(client, variables).body(), "EnvironmentVariableProperties");
        RunningManager.submit(client, properties, Map.of("command", "SAVE", "name", "S11_HOME", "value", "/opt/s11"));
        assertTrue(RunningManager.get(client, variables).body().contains("<td>S11_HOME</td><td>/opt/s11</td>"), "variable not saved");

        // its overrides count the setting and the variable, and remove both
        String overrides = RunningManager.opener(editor, "Overrides");
        // Both the heartbeat setting and the variable are overridden, so the computer-settings
        // count reads as the multiple label.
        assertTrue(RunningManager.get(client, overrides).body().contains("overrides.computerSettingsOverridden</th><td>overrides.multiple</td>"));
        RunningManager.submit(client, overrides, Map.of("command", "REMOVE_ALL"));
        assertFalse(RunningManager.get(client, variables).body().contains("S11_HOME"));
        assertFalse(RunningManager.get(client, settings).body().contains(heartbeats));
    }

    @Test
    void thePolicysSettingsResetThenSavedInheritAgain() throws Exception {
        HttpClient client = RunningManager.signedIn();
        int policyID = RunningManager.addPolicy(client, "S11 Reset", Map.of());
        String settings = RunningManager.opener(RunningManager.get(client, "PolicyEditor.screen?securityProfileID=" + policyID).body(), "AdvancedSettings");
        Map<String, String> form = RunningManager.formFields(RunningManager.get(client, settings).body());
        // 0 is an explicit choice; the reset below must bring the select back to -1, the inherited
        // value.
        form.put("autoRequiresUpdate", "0");
        form.put("command", "SAVE");
        RunningManager.post(client, settings, form);
        assertEquals("0", selected(RunningManager.get(client, settings).body(), "autoRequiresUpdate"));

        // Reset, then Save of the page as reset shows it: the setting inherits (-1) again
        form = RunningManager.formFields(RunningManager.get(client, settings).body());
        form.put("command", "RESET");
        // RESET answers with the page as reset, and those fields, not the earlier ones, are what
        // the save posts.
        form = RunningManager.formFields(RunningManager.post(client, settings, form).body());
        form.put("command", "SAVE");
        RunningManager.post(client, settings, form);
        assertEquals("-1", selected(RunningManager.get(client, settings).body(), "autoRequiresUpdate"));
    }

    @Test
    void policyIsMadeFromAComputer() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.addComputer(client, "s11-base.example.invalid");
        int hostID = RunningManager.rowID(RunningManager.get(client, "Hosts.screen").body(), "s11-base.example.invalid");
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, "SecurityProfileWizard.screen").body());
        form.put("profileName", "S11 From computer");
        // name, based on a computer, the computer, the module states, what to copy, the summary
        String[][] steps = { {}, { "basedOnHost", "true" }, { "hostselected", String.valueOf(hostID) }, {}, {}, {} };
        String page = "";
        for (String[] step : steps) {
            if (step.length > 0) {
                form.put(step[0], step[1]);
            }
            form.put("command", "NEXTORFINISH");
            page = RunningManager.post(client, "SecurityProfileWizard.screen", form).body();
            form = RunningManager.hiddenFields(page);
        }
        // The last page's doOpenProperties call carries the new policy's ID, which is how the test
        // learns it.
        Matcher created = Pattern.compile("doOpenProperties\\((\\d+)\\)").matcher(page);
        assertTrue(created.find(), "no policy made from the computer");
        assertTrue(RunningManager.get(client, "PolicyEditor.screen?securityProfileID=" + created.group(1)).body().contains("<h1>S11 From computer</h1>"));
    }

    @Test
    void policyMadeFromAComputerTakesItsStatefulConfiguration() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.addComputer(client, "s11-stateful.example.invalid");
        int hostID = RunningManager.rowID(RunningManager.get(client, "Hosts.screen").body(), "s11-stateful.example.invalid");
        String stateful = RunningManager.api("POST", "statefulconfigurations", RunningManager.apiSignIn(), "{\"name\":\"S11 stateful\"}").body();
        // The API's JSON answer holds the new stateful configuration's ID.
        Matcher statefulID = Pattern.compile("\"ID\"\\s*:\\s*(\\d+)").matcher(stateful);
        assertTrue(statefulID.find(), stateful);
        // Exactly one row must change, so the computer's network row now points at that
        // configuration.
        assertEquals(1, RunningManager.updateDatabase("UPDATE networkhosts SET statefulfilterid = ? WHERE hostid = ?", Integer.parseInt(statefulID.group(1)), hostID));
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, "SecurityProfileWizard.screen").body());
        form.put("profileName", "S11 Stateful from computer");
        String page = "";
        for (String[] step : new String[][] { {}, { "basedOnHost", "true" }, { "hostselected", String.valueOf(hostID) }, {}, {}, {} }) {
            if (step.length > 0) {
                form.put(step[0], step[1]);
            }
            form.put("command", "NEXTORFINISH");
            page = RunningManager.post(client, "SecurityProfileWizard.screen", form).body();
            form = RunningManager.hiddenFields(page);
        }
        Matcher created = Pattern.compile("doOpenProperties\\((\\d+)\\)").matcher(page);
        assertTrue(created.find(), "no policy made from the computer");
        // Setting the column to itself changes nothing, but the count is the number of rows
        // matching both IDs. 1 proves the policy made from the computer holds the computer's
        // stateful configuration.
        assertEquals(1, RunningManager.updateDatabase("UPDATE networksecurityprofiles SET statefulfilterid = statefulfilterid WHERE securityprofileid = ?"
                + " AND statefulfilterid = ?", Integer.parseInt(created.group(1)), Integer.parseInt(statefulID.group(1))));
    }

    @Test
    void newChildPolicyKeepsItsParentThroughTheWizard() throws Exception {
        HttpClient client = RunningManager.signedIn();
        int parentID = RunningManager.addPolicy(client, "S11 Parent", Map.of());
        // as the browser posts the first step: its parent radio comes checked from the query
        Map<String, String> form = RunningManager.formFields(RunningManager.get(client, "SecurityProfileWizard.screen?parentProfileID=" + parentID).body());
        form.put("profileName", "S11 Child");
        String page = "";
        // name and parent, not based on a computer, the module states
        for (int step = 0; step < 3; step++) {
            form.put("basedOnHost", "false");
            form.put("command", "NEXTORFINISH");
            page = RunningManager.post(client, "SecurityProfileWizard.screen", form).body();
            form = RunningManager.hiddenFields(page);
        }
        Matcher created = Pattern.compile("doOpenProperties\\((\\d+)\\)").matcher(page);
        assertTrue(created.find(), "no child policy made");
        String child = RunningManager.api("GET", "policies/" + created.group(1), RunningManager.apiSignIn(), null).body();
        // The \b after the ID keeps a parentID of 123 from matching a parent whose ID is 12.
        assertTrue(child.matches("(?s).*\"parentID\"\\s*:\\s*" + parentID + "\\b.*"), child);
    }
}
