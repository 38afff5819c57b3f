/*
 * Checks module license status, Get Events Now on a computer without agent, and alert-summary mail
 * against a running manager. The mail test starts an in-process SMTP sink on a background thread,
 * points the SMTP settings at its port, gives administrator 1 an email address and runs an
 * alert-summary task at once, then polls the sink's message list for the summary. Closing the
 * sink's socket in a finally block ends the sink thread's accept loop.
 */
package com.dranotix.manager.webclient.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * The console on an unlicensed module, a computer without agent and mail: each module has its
 * license status (not activated); Get Events Now leaves a computer without agent as it is; an alert
 * summary goes out from the addresses the SMTP settings give, to an SMTP server of the test.
 */
class LicencesEventsNowAndMailJobTest {

    @Test
    void eachModuleShowsItsLicenseStatus() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String licenses = RunningManager.get(client, "Licenses.screen").body();
        // The first module link gives a module ID; the license list and that module's properties
        // must both show the status key licenses.status.0.
        Matcher module = Pattern.compile("ModuleProperties\\.screen\\?moduleID=(\\d+)").matcher(licenses);
        assertTrue(module.find(), licenses);
        assertTrue(licenses.contains("<td>licenses.status.0</td>"), licenses);
        String properties = RunningManager.get(client, "ModuleProperties.screen?moduleID=" + module.group(1)).body();
        assertTrue(properties.contains("<td>licenses.status.0</td>"), properties);
    }

    @Test
    void getEventsNowLeavesAComputerWithoutAgentAlone() throws Exception {
        HttpClient client = RunningManager.signedIn();
        RunningManager.addComputer(client, "s23-noagent.example.invalid");
        int hostID = RunningManager.rowID(RunningManager.get(client, "Hosts.screen").body(), "s23-noagent.example.invalid");

        // The RPC answers with an empty GetEventsNow request element.
        assertEquals("<RPC request=\"GetEventsNow\"></RPC>", RunningManager.get(client, "GetEventsNow.rpc?hostID=" + hostID).body().trim());

        String hosts = RunningManager.get(client, "Hosts.screen").body();
        // Cuts the host's row out of the list, from its data-id attribute up to the next </tr>, so
        // the agent-state checks read only that computer.
        String row = hosts.substring(hosts.indexOf("data-id=\"" + hostID + "\""));
        row = row.substring(0, row.indexOf("</tr>"));
        assertTrue(row.contains("all.agentStates.titles.noAgent"), row);
        assertFalse(row.contains("all.agentStates.titles.offline"), row);
    }

    /** A local SMTP server: the envelope sender and the text of each message, one session after another. */
    private static final class SmtpSink implements Runnable {
        /**
         * Port 0 picks a free port; the socket listens on loopback only, with a backlog of 50.
         */
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * Filled by the sink thread and read by the test thread, hence the synchronized list.
         */
        final List<String> messages = Collections.synchronizedList(new ArrayList<>());

        /**
         * A field initializer that throws the checked IOException requires each constructor to
         * declare it, so this empty one does.
         */
        SmtpSink() throws IOException {
        }

        @Override
        public void run() {
            // Serves one session at a time; once the test closes the socket, accept throws, the
            // catch swallows it and the loop condition ends the thread.
            while (!socket.isClosed()) {
                try (Socket s = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                    OutputStream out = s.getOutputStream();
                    StringBuilder message = new StringBuilder();
                    boolean data = false;
                    reply(out, "220 sink");
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        // In data mode a lone dot ends the message: it is stored, the buffer is
                        // cleared for another message in the same session, and 250 confirms it.
                        if (data && line.equals(".")) {
                            data = false;
                            messages.add(message.toString());
                            message.setLength(0);
                            reply(out, "250 queued");
                        } else if (data || line.toUpperCase().startsWith("MAIL FROM")) {
                            message.append(line).append('\n');
                            if (!data) {
                                reply(out, "250 ok");
                            }
                        } else if (line.toUpperCase().startsWith("DATA")) {
                            data = true;
                            reply(out, "354 go on");
                        } else if (line.toUpperCase().startsWith("QUIT")) {
                            reply(out, "221 bye");
                            break;
                        } else {
                            reply(out, "250 ok");
                        }
                    }
                } catch (IOException e) {
                    // closed at the end of the test
                }
            }
        }

        private static void reply(OutputStream out, String text) throws IOException {
            // Each reply ends in CRLF and is flushed at once, since the client waits for it before
            // its next command.
            out.write((text + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }

    @Test
    void anAlertSummaryComesFromTheConfiguredAddresses() throws Exception {
        SmtpSink sink = new SmtpSink();
        new Thread(sink).start();
        try {
            HttpClient client = RunningManager.signedIn();
            Map<String, String> settings = RunningManager.formFields(RunningManager.get(client, "Settings.screen").body());
            // The SMTP URL is host and port, here the sink's port.
            settings.put("settings_configuration_smtpUrl", "127.0.0.1:" + sink.socket.getLocalPort());
            settings.put("settings_configuration_smtpFromEmail", "manager23@example.com");
            settings.put("settings_configuration_smtpBounceEmail", "bounces23@example.com");
            settings.put("command", "SAVE");
            RunningManager.post(client, "Settings.screen", settings);
            assertEquals("manager23@example.com",
                    RunningManager.formFields(RunningManager.get(client, "Settings.screen").body()).get("settings_configuration_smtpFromEmail"));
            // Gives administrator 1 an address so the allAdministrators recipients include one the
            // summary can go to.
            assertEquals(200, RunningManager.api("POST", "administrators/1", RunningManager.apiSignIn(), "{\"emailAddress\":\"admin23@example.com\"}").statusCode());

            // runNow=true runs the task at once, apart from its daily schedule.
            assertEquals(200, RunningManager.rest("POST", "tasks/scheduled?runNow=true", RunningManager.restSignIn(),
                    "{\"CreateScheduledTaskRequest\":{\"scheduledTask\":{\"name\":\"S23 summary\",\"type\":\"send-alert-summary\",\"enabled\":true,"
                            + "\"schedule\":{\"startTime\":1893456000000,\"recurrenceCount\":0,\"recurrenceType\":\"daily\",\"dailyScheduleParameters\":{\"frequencyType\":\"everyday\"}},"
                            + "\"sendAlertSummaryTaskParameters\":{\"recipients\":{\"allAdministrators\":true}}}}}").statusCode());
            String summary = null;
            // Polls up to 120 times, 500 ms apart, about 60 seconds; streaming a synchronized list
            // must hold its lock, so the search runs inside synchronized.
            for (int i = 0; i < 120 && summary == null; i++) {
                Thread.sleep(500);
                synchronized (sink.messages) {
                    summary = sink.messages.stream().filter(m -> m.contains("Subject: all.alerts.email.summary.subject")).findFirst().orElse(null);
                }
            }
            assertTrue(summary != null, "no alert summary reached the SMTP server: " + sink.messages);
            // The envelope sender comes from the bounce setting, while the From header comes from
            // the from-address setting.
            assertTrue(summary.startsWith("MAIL FROM:<bounces23@example.com>"), summary);
            assertTrue(summary.contains("\nFrom: manager23@example.com\n"), summary);
        } finally {
            sink.socket.close();
        }
    }
}
