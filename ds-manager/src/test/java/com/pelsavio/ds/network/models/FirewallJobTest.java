/*
 * Exercises the network module's firewall screens through a signed-in client against a running
 * manager, with some setup and checks done directly in the database. One test creates a MAC list
 * and a rule that uses it, reads both back and opens the rule's policy override. Another saves
 * IPv6 addresses in a policy override and reopens them. A third links a rule to an interface IP in
 * the database, edits the rule and checks the computer's update flag. The last inserts counters
 * and reads the previous period's firewall count from the feature summary REST call. Each test
 * creates its own distinctly named objects and finds them by name.
 */
package com.pelsavio.ds.network.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * A MAC list and a firewall rule from the computers of that list are created through their
 * properties dialogs (OK closes the dialog) and appear in their lists; the rule's properties read
 * back what was saved, and the MAC list's properties show the rule that uses it. Inside a policy's
 * editor the list opens the rule's override for the policy, which takes an IPv6 address and mask. A change
 * of a rule assigned to an IP of a computer's interface marks that computer for an update. The feature
 * summary compares the firewall's counts with those of the period before.
 */
class FirewallJobTest {

    /**
     * Prefix joined directly to screen names, as in prefix + "PacketFilters.screen".
     */
    private static final String NS = "com.pelsavio.ds.network--";

    @Test
    void macListAndFirewallRuleAreCreatedAndListed() throws Exception {
        HttpClient client = RunningManager.signedIn();

        Map<String, String> list = new LinkedHashMap<>();
        list.put("command", "SAVE");
        list.put("cmdArguments", "CLOSE");
        list.put("name", "M01 gateways");
        list.put("description", "routers");
        list.put("items", "00:11:22:33:44:55");
        // Saving through the properties screen with ID 0 creates the list, as the list check below
        // confirms.
        String closed = RunningManager.submit(client, NS + "MACListProperties.screen?mACListID=0", list).body();
        // The new ID is read from an HTML-escaped script call in the reply. The marker is 27
        // characters long (16 for the name, then two 5-character &#39; and a comma), so the ID
        // starts right after it and ends at the next &#39;.
        int at = closed.indexOf("MAC_LIST_CREATED&#39;,&#39;");
        assertTrue(at > 0, closed);
        String listID = closed.substring(at + 27, closed.indexOf("&#39;", at + 27));
        String lists = RunningManager.get(client, NS + "MACLists.screen").body();
        assertTrue(lists.contains(">M01 gateways<"), lists);

        Map<String, String> rule = new LinkedHashMap<>();
        rule.put("command", "SAVE");
        rule.put("cmdArguments", "CLOSE");
        rule.put("name", "M01 block telnet");
        rule.put("filterAction", "2");
        rule.put("priority", "0");
        rule.put("packetDirection", "1");
        rule.put("frameType", "1");
        rule.put("frame", "0800");
        rule.put("protocolType", "4");
        // Both sides start with type 0 for IP, MAC and port. The lines below then set the source
        // MAC to the new list and the destination port to 23.
        for (String side : new String[] { "source", "destination" }) {
            rule.put(side + "IPType", "0");
            rule.put(side + "MACType", "0");
            rule.put(side + "PortType", "0");
        }
        rule.put("sourceMACType", "3");
        rule.put("sourceMACListID", listID);
        rule.put("destinationPortType", "1");
        rule.put("destinationPorts", "23");
        rule.put("anyFlags", "true");
        rule.put("tcpFlags", "0");
        rule.put("icmpType", "-1");
        rule.put("icmpCode", "-1");
        String saved = RunningManager.submit(client, NS + "PacketFilterProperties.screen?packetFilterID=0", rule).body();
        assertTrue(saved.contains("window.close()"), saved);

        String rules = RunningManager.get(client, NS + "PacketFilters.screen").body();
        // The row is found by its name cell. Searching backwards finds that row's data-id
        // attribute, and the added 9 skips its 9-character opening, data-id=".
        int row = rules.indexOf("<td>M01 block telnet</td>");
        assertTrue(row > 0, rules);
        int idAt = rules.lastIndexOf("data-id=\"", row) + 9;
        String id = rules.substring(idAt, rules.indexOf('"', idAt));
        // the global list's row opens the rule's properties
        String properties = RunningManager.get(client, RunningManager.opener(rules.substring(rules.lastIndexOf("<tr", row)), NS + "PacketFilterProperties") + id).body();
        assertTrue(properties.contains("value=\"M01 block telnet\""), properties);
        // Checks the saved port through the exact input markup, so the value has to be rendered in
        // that field.
        assertTrue(properties.contains("name=\"destinationPorts\" id=\"destinationPorts\" value=\"23\""), properties);
        // Reopening the MAC list must name the rule among its users, which shows the rule stored
        // the list's ID.
        String usedBy = RunningManager.get(client, NS + "MACListProperties.screen?mACListID=" + listID).body();
        assertTrue(usedBy.contains("<li>M01 block telnet</li>"), usedBy);

        // inside a policy's editor (the Firewall page's list) Properties opens the rule's override for the policy
        String firewall = RunningManager.get(client, NS + "Firewall.screen?securityProfileID=" + RunningManager.addPolicy(client, "M01 policy", Map.of())).body();
        // The policy's firewall page embeds the list in an iframe. Since the leading .* is greedy,
        // the regex takes the last iframe's src, and unescaping &amp; keeps the URL's parameters
        // apart.
        String editorList = RunningManager.get(client, firewall.replaceAll("(?s).*<iframe src=\"([^\"]*)\".*", "$1").replace("&amp;", "&")).body();
        // The override link from the list needs the rule's ID appended as its own parameter.
        String override = RunningManager.get(client, RunningManager.opener(editorList, NS + "PacketFilterOverride") + "&packetFilterID=" + id).body();
        assertTrue(override.contains("<h2>M01 block telnet</h2>"), override);
    }

    @Test
    void aPolicyOverrideTakesAnIPv6AddressAndMask() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> rule = new LinkedHashMap<>();
        rule.put("command", "SAVE");
        rule.put("cmdArguments", "CLOSE");
        rule.put("name", "M01 IPv6 override rule");
        rule.put("filterAction", "2");
        rule.put("priority", "0");
        rule.put("packetDirection", "1");
        rule.put("frameType", "1");
        rule.put("frame", "0800");
        rule.put("protocolType", "4");
        for (String side : new String[] { "source", "destination" }) {
            rule.put(side + "IPType", "0");
            rule.put(side + "MACType", "0");
            rule.put(side + "PortType", "0");
        }
        rule.put("anyFlags", "true");
        rule.put("tcpFlags", "0");
        rule.put("icmpType", "-1");
        rule.put("icmpCode", "-1");
        // Same rule fields as the first test but with no MAC list or ports; the name alone is used
        // to find its ID.
        assertTrue(RunningManager.submit(client, NS + "PacketFilterProperties.screen?packetFilterID=0", rule).body().contains("window.close()"));
        int ruleID = RunningManager.rowID(RunningManager.get(client, NS + "PacketFilters.screen").body(), "M01 IPv6 override rule");
        // The override screen is addressed by both policy and rule, and this one URL is used both
        // to save and to reopen.
        String screen = NS + "PacketFilterOverride.screen?securityProfileID=" + RunningManager.addPolicy(client, "M01 IPv6 policy", Map.of()) + "&packetFilterID=" + ruleID;

        // the policy's override of the rule's source and destination IPs as IPv6 addresses and masks
        Map<String, String> override = new LinkedHashMap<>();
        override.put("command", "SAVE");
        override.put("cmdArguments", "CLOSE");
        // For each side the inherit flag is false, the type is set to 1 and an address is given
        // with its mask length: 64 for the source and 48 for the destination.
        override.put("inheritSourceIP", "false");
        override.put("sourceIPType", "1");
        override.put("sourceIP", "2001:db8::");
        override.put("sourceIPMask", "64");
        override.put("inheritDestinationIP", "false");
        override.put("destinationIPType", "1");
        override.put("destinationIP", "2001:db8:1::");
        override.put("destinationIPMask", "48");
        String saved = RunningManager.submit(client, screen, override).body();
        assertTrue(saved.contains("window.close()"), saved);
        // Reopening reads the stored override. The addresses are compared exactly as typed, so any
        // rewritten form of them would fail.
        String reopened = RunningManager.get(client, screen).body();
        assertTrue(reopened.contains("name=\"sourceIP\" id=\"sourceIP\" value=\"2001:db8::\""), reopened);
        assertTrue(reopened.contains("name=\"destinationIP\" id=\"destinationIP\" value=\"2001:db8:1::\""), reopened);
    }

    @Test
    void aRuleOnAnInterfaceIPMarksItsComputerForUpdate() throws Exception {
        HttpClient client = RunningManager.signedIn();
        Map<String, String> rule = new LinkedHashMap<>();
        rule.put("command", "SAVE");
        rule.put("cmdArguments", "CLOSE");
        rule.put("name", "M01 interface IP rule");
        rule.put("filterAction", "2");
        rule.put("priority", "0");
        rule.put("packetDirection", "1");
        rule.put("frameType", "1");
        rule.put("frame", "0800");
        rule.put("protocolType", "4");
        for (String side : new String[] { "source", "destination" }) {
            rule.put(side + "IPType", "0");
            rule.put(side + "MACType", "0");
            rule.put(side + "PortType", "0");
        }
        rule.put("anyFlags", "true");
        rule.put("tcpFlags", "0");
        rule.put("icmpType", "-1");
        rule.put("icmpCode", "-1");
        assertTrue(RunningManager.submit(client, NS + "PacketFilterProperties.screen?packetFilterID=0", rule).body().contains("window.close()"));
        int ruleID = RunningManager.rowID(RunningManager.get(client, NS + "PacketFilters.screen").body(), "M01 interface IP rule");

        // an activated computer whose interface has two IPs; the rule is assigned to one whose ID is not its interface's
        RunningManager.addComputer(client, "m01-ip.example.invalid");
        int hostID = RunningManager.rowID(RunningManager.get(client, "Hosts.screen").body(), "m01-ip.example.invalid");
        // The interface and its two IPs are inserted directly into the database for the newly
        // added computer.
        RunningManager.updateDatabase("INSERT INTO hostinterfaces (hostid, name, displayname, mac, dhcp, notavailable) VALUES (?, 'eth0', 'eth0', '', false, false)", hostID);
        for (String ip : new String[] { "192.0.2.1", "192.0.2.2" }) {
            RunningManager.updateDatabase("INSERT INTO hostinterfaceips (hostinterfaceid, ip) SELECT hostinterfaceid, ? FROM hostinterfaces WHERE hostid = ?", ip, hostID);
        }
        // An aggregate without GROUP BY yields a single row, so exactly one link is inserted: the
        // highest IP ID of this computer whose ID differs from its interface's ID. The assert on 1
        // confirms the insert.
        assertEquals(1, RunningManager.updateDatabase("INSERT INTO hostinterfaceippacketfilters (hostinterfaceipid, packetfilterid) SELECT MAX(i.hostinterfaceipid), ?"
                + " FROM hostinterfaceips i JOIN hostinterfaces h ON h.hostinterfaceid = i.hostinterfaceid WHERE h.hostid = ? AND i.hostinterfaceipid <> i.hostinterfaceid", ruleID, hostID));
        // Clears the update flag and sets the state code, so the final check can only see a flag
        // set by the rule edit.
        assertEquals(1, RunningManager.updateDatabase("UPDATE hosts SET agentstatecode = 501, requiresupdate = false WHERE hostid = ?", hostID));

        // a change of the rule marks the computer for an update
        rule.put("priority", "1");
        // Resubmitting the same form with the rule's ID edits that rule; only the priority differs
        // from the saved one.
        assertTrue(RunningManager.submit(client, NS + "PacketFilterProperties.screen?packetFilterID=" + ruleID, rule).body().contains("window.close()"));
        // The UPDATE matches only if requiresupdate is already true, so a count of 1 proves the
        // edit set it; the value written back is the same.
        assertEquals(1, RunningManager.updateDatabase("UPDATE hosts SET requiresupdate = true WHERE hostid = ? AND requiresupdate", hostID));
    }

    @Test
    void theFeatureSummaryShowsThePreviousPeriodsFirewallCounts() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.addComputer(client, "m01-summary.example.invalid");
        int hostID = RunningManager.rowID(RunningManager.get(client, "Hosts.screen").body(), "m01-summary.example.invalid");
        // prevented firewall packets counted 2 hours ago (the last 24 hours) and 30 hours ago (the 24 hours before)
        for (int[] count : new int[][] { { 2, 1000 }, { 30, 300 } }) {
            // Each row is dated that many hours before the database's current local time, so the
            // 2-hour row and the 30-hour row fall in different 24-hour periods. Type, action and
            // ransomware state are fixed codes.
            assertEquals(1, RunningManager.updateDatabase("INSERT INTO counter3s (countdate, type, action, value, hostid, ransomwarestate)"
                    + " VALUES (LOCALTIMESTAMP - ? * INTERVAL '1 hour', 1, 1, ?, ?, 0)", count[0], count[1], hostID));
        }
        String sID = RunningManager.restSignIn();
        // The session ID from the REST sign-in goes both in the query string and as the call's own
        // argument.
        String summary = RunningManager.rest("GET", "managerInfo/featureSummary?sID=" + sID, sID, null).body();
        // The character class stops at the first closing brace, so the field must sit inside the
        // FIREWALL object. The expected 300 comes only from the 30-hour row, which is the only one
        // in the 24 hours before the last 24.
        Matcher firewall = Pattern.compile("\"featureName\":\"FIREWALL\"[^}]*\"previousPreventedEventNum\":(\\d+)").matcher(summary);
        assertTrue(firewall.find(), summary);
        assertEquals("300", firewall.group(1), summary);
    }
}
