/*
 * Drives the computer screens through one signed-in HTTP client. Each test adds its own host by a
 * unique hostname and finds its ID on the Hosts list. The tests cover editing and moving a host,
 * giving it a policy, its interfaces, environment variables and overrides, and a second host with
 * a hostname already in use. Some agent-reported rows are written straight into the database
 * first, so that the screens have data to show. The last test deletes a host and then checks that
 * the primary schema update reports nothing to change.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.AllPersistentObjects;
import com.dranotix.manager.start.RunningManager;
import com.dranotix.persistence1.SchemaManager;

/**
 * A computer added through the new-computer wizard is listed, its details are edited, and it is
 * moved to a group and given a policy through the list's dialogs; its editor opens its interfaces,
 * environment variables and overrides.
 */
class ComputersJobTest {

    /** The ID of a choice (radio button) of a tree of groups or policies, by its label. */
    static int choiceID(String page, String name, String label) {
        // The pattern requires the input's id to be the name, an underscore and digits, followed
        // by a self-closing tag and a label whose text is exactly the given label. Pattern.quote
        // keeps characters in the label from acting as regex syntax. For example,
        // id="parentGroupID_12" ... /><label ...>S06 Web< yields 12.
        Matcher m = Pattern.compile("id=\"" + name + "_(\\d+)\"[^>]*/><label[^>]*>" + Pattern.quote(label) + "<").matcher(page);
        // Only the first match is used, so two choices with the same label would give the first
        // one's ID.
        assertTrue(m.find(), "no choice " + label);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void addedComputerIsListedEditedMovedAndGivenAPolicy() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.addComputer(client, "s06-web.example.invalid");
        // The host is found by its hostname, because the wizard run by addComputer hands back no
        // ID.
        int hostID = RunningManager.rowID(RunningManager.get(client, "Hosts.screen").body(), "s06-web.example.invalid");

        RunningManager.submit(client, "HostGeneral.screen?hostID=" + hostID,
                Map.of("command", "SAVE", "hostname", "s06-web.example.invalid", "description", "front web server"));
        assertTrue(RunningManager.get(client, "HostGeneral.screen?hostID=" + hostID).body().contains(">front web server</textarea>"));

        RunningManager.submit(client, "AddHostGroup.screen", Map.of("command", "SAVE", "name", "S06 Web"));
        // The new group's ID is read from a fresh AddHostGroup page, where the group now appears
        // among the parent-group choices.
        int groupID = choiceID(RunningManager.get(client, "AddHostGroup.screen").body(), "parentGroupID", "S06 Web");
        // The hosts to act on travel in the query string (type=ids&ids=). The form carries only
        // the target group.
        RunningManager.submit(client, "MoveToHostGroup.screen?type=ids&ids=" + hostID,
                Map.of("command", "SAVE", "moveToHostGroupID", String.valueOf(groupID)));

        int policyID = RunningManager.addPolicy(client, "S06 Policy", Collections.emptyMap());
        RunningManager.submit(client, "AssignSecurityProfile.screen?type=ids&ids=" + hostID,
                Map.of("command", "SAVE", "securityProfileID", String.valueOf(policyID)));

        String general = RunningManager.get(client, "HostGeneral.screen?hostID=" + hostID).body();
        // After the move, the General page shows the group as the selected option and the policy's
        // radio button as checked.
        assertTrue(general.contains("<option value=\"" + groupID + "\" selected=\"selected\">"), "not moved to the group");
        assertTrue(general.contains("id=\"securityProfileID_" + policyID + "\" value=\"" + policyID + "\" checked=\"checked\""), "policy not assigned");
    }

    @Test
    void theComputersInterfacesVariablesAndOverridesOpenFromItsEditor() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.addComputer(client, "s06-own.example.invalid");
        int hostID = RunningManager.rowID(RunningManager.get(client, "Hosts.screen").body(), "s06-own.example.invalid");
        String editor = RunningManager.get(client, "ComputerEditor.screen?hostID=" + hostID).body();

        // an interface its agent reported, given a display name
        RunningManager.updateDatabase("INSERT INTO hostinterfaces (hostid, name, displayname, mac, dhcp, notavailable) VALUES (?, 'eth0', '', '00:00:5E:00:53:01', false, false)", hostID);
        String interfaces = RunningManager.opener(editor, "Interfaces");
        // The row is found by the interface name eth0, and the name of its display-name input
        // (interface_N) is captured. That name is posted as the field key below.
        Matcher row = Pattern.compile("<tr><td>eth0</td>\\s*<td><input type=\"text\" name=\"(interface_\\d+)\"").matcher(RunningManager.get(client, interfaces).body());
        assertTrue(row.find(), "the interface is not listed");
        RunningManager.submit(client, interfaces, Map.of("command", "SAVE", row.group(1), "Front"));
        assertTrue(RunningManager.get(client, interfaces).body().contains("name=\"" + row.group(1) + "\" id=\"" + row.group(1) + "\" value=\"Front\""));
        // a blank name clears it
        RunningManager.submit(client, interfaces, Map.of("command", "SAVE", row.group(1), ""));
        // After the blank save, the field must be present with an empty value. A missing field
        // would not match this check.
        assertTrue(RunningManager.get(client, interfaces).body().contains("name=\"" + row.group(1) + "\" id=\"" + row.group(1) + "\" value=\"\""));

        // a variable of its own, which its overrides count and remove
        String variables = RunningManager.opener(editor, "EnvironmentVariables");
        // The variable's properties screen is opened from the address found on the variables list.
        String properties = RunningManager.opener(RunningManager.get(client, variables).body(), "EnvironmentVariableProperties");
        RunningManager.submit(client, properties, Map.of("command", "SAVE", "name", "S06_HOME", "value", "/opt/s06"));
        assertTrue(RunningManager.get(client, variables).body().contains("<td>S06_HOME</td><td>/opt/s06</td>"));
        String overrides = RunningManager.opener(editor, "Overrides");
        // The pattern captures the argument that the Remove button passes to removeOverride in the
        // row counting one overridden computer setting. The quotes appear escaped as &#39; in the
        // page.
        Matcher remove = Pattern.compile("overrides.computerSettingsOverridden</th><td>overrides.one</td>\\s*<td><input type=\"button\" value=\"overrides.remove\" onclick=\"removeOverride\\(&#39;REMOVE&#39;,&#39;([^&]*)&#39;")
                .matcher(RunningManager.get(client, overrides).body());
        assertTrue(remove.find(), "the variable is not counted");
        // The captured argument is posted back with REMOVE. The variable must then be gone from
        // its list.
        RunningManager.submit(client, overrides, Map.of("command", "REMOVE", "cmdArguments", remove.group(1)));
        assertFalse(RunningManager.get(client, variables).body().contains("S06_HOME"));
    }

    @Test
    void wizardOffersNoFinishForAHostnameInUse() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.addComputer(client, "s06-twice.example.invalid");
        Map<String, String> form = RunningManager.hiddenFields(RunningManager.get(client, "NewHostWizard.screen").body());
        // The upper-case hostname differs only in case from the one added above, so the wizard
        // must count it as in use.
        form.put("hostname", "S06-TWICE.example.invalid");
        form.put("command", "NEXTORFINISH");
        // The next-step page brings a guid. The wizard waits on awaitProgress for the work behind
        // that guid before the second NEXTORFINISH moves on to the summary.
        form = RunningManager.hiddenFields(RunningManager.post(client, "NewHostWizard.screen", form).body());
        RunningManager.awaitProgress(client, form.get("guid"));
        form.put("command", "NEXTORFINISH");
        String summary = RunningManager.post(client, "NewHostWizard.screen", form).body();
        assertTrue(summary.contains("newHostWizard.hostHostnameInUseShort"), "the name in use is not reported");
        // Disabling the Finish button, rather than hiding it, is what this check expects.
        assertTrue(summary.contains("id=\"wizardNextButton\" value=\"button.finish\" onclick=\"wizardNext();\" disabled=\"disabled\""),
                "Finish is offered for a name in use");
    }

    @Test
    void aComputerWithAgentEventsIsDeletedAndTheNextStartsSchemaUpdateHasNothingToDo() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.addComputer(client, "s06-events.example.invalid");
        int hostID = RunningManager.rowID(RunningManager.get(client, "Hosts.screen").body(), "s06-events.example.invalid");
        // An event its agent reported (as Get Events Now stores it).
        RunningManager.updateDatabase("INSERT INTO agentevents (hostid, time, number, data) VALUES (?, now(), 7001, '192.0.2.7|22')", hostID);
        // The host is deleted from the Hosts list by its ID, while its agentevents row still
        // refers to it.
        RunningManager.submit(client, "Hosts.screen", Map.of("command", "DELETE", "cmdArguments", String.valueOf(hostID)));
        assertFalse(RunningManager.get(client, "Hosts.screen").body().contains("s06-events.example.invalid"));

        // The primary schema update as Core.start runs it: every key the tables declare is there since
        // the first start, so it changes nothing and fails on no row.
        List<Class<?>> tables = new ArrayList<>(Arrays.asList(AllPersistentObjects.getAllCoreT0PersistentObjects()));
        // The list is built with the T0 tables first, then the core tables.
        tables.addAll(Arrays.asList(AllPersistentObjects.getAllCorePersistentObjects()));
        assertFalse(SchemaManager.run(tables.toArray(new Class[0]), null, false, false, true, null, null, null, Tenants.t0SystemContext()));
    }
}
