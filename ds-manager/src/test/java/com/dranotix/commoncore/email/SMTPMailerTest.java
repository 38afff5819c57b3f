/*
 * Runs an SMTP server for one session on a free local port in its own thread, sends an email with
 * an attachment through SMTPMailer, then asserts on the envelope commands and the message text the
 * server recorded. Commands are kept in a list and the message lines in a separate buffer, so DATA
 * content never shows up as a command. A second test checks that an email without recipients fails
 * with REASON_SEND.
 */
package com.dranotix.commoncore.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Mail goes through an SMTP server: here a minimal one in the test that records what it gets.
 */
class SMTPMailerTest {

    /** Accepts one session and keeps the commands and the message text. */
    private static class FakeSmtpServer implements Runnable {
        /**
         * Port 0 lets the system choose a free port, read back when the mailer is built. Because
         * the socket is bound here, the client can connect before accept runs.
         */
        final ServerSocket socket = new ServerSocket(0);
        final List<String> commands = new ArrayList<>();
        final StringBuilder data = new StringBuilder();

        /**
         * Declares the exception that the ServerSocket field initializer can throw.
         */
        FakeSmtpServer() throws Exception {
        }

        @Override
        public void run() {
            try (Socket s = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                OutputStream out = s.getOutputStream();
                // The client waits for the 220 greeting before it sends EHLO, so the server sends
                // it before reading anything.
                reply(out, "220 fake ESMTP");
                String line;
                while ((line = in.readLine()) != null) {
                    commands.add(line);
                    String cmd = line.toUpperCase();
                    if (cmd.startsWith("EHLO") || cmd.startsWith("HELO")) {
                        reply(out, "250 fake");
                    } else if (cmd.startsWith("DATA")) {
                        reply(out, "354 go on");
                        String d;
                        while ((d = in.readLine()) != null && !d.equals(".")) {
                            data.append(d).append('\n');
                        }
                        reply(out, "250 queued");
                    } else if (cmd.startsWith("QUIT")) {
                        reply(out, "221 bye");
                        // Returning leaves the try-with-resources block, which closes the client
                        // socket.
                        return;
                    } else {
                        // Everything else, including MAIL FROM and RCPT TO, is accepted with 250
                        // so the session can go on.
                        reply(out, "250 ok");
                    }
                }
            } catch (Exception e) {
                // the test sees what arrived
            }
        }

        private static void reply(OutputStream out, String text) throws Exception {
            // SMTP replies end in CRLF.
            out.write((text + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }

    @Test
    void messageWithAttachmentIsSentAsMultipart() throws Exception {
        FakeSmtpServer server = new FakeSmtpServer();
        Thread t = new Thread(server);
        t.start();
        SMTPMailer mailer = new SMTPMailer("127.0.0.1:" + server.socket.getLocalPort());
        mailer.setFrom("manager@example.com");
        Email email = new Email();
        email.addTo("admin@example.com");
        email.setSubject("Weekly report");
        email.setMsg("The report is attached.");
        byte[] pdf = "%PDF-1.4 report".getBytes(StandardCharsets.US_ASCII);
        email.addAttachment("report.pdf", "application/pdf", pdf);
        mailer.send(email);
        // The join is bounded so the test cannot hang if the session never ends. After join
        // returns, the server thread's lists are visible to this thread.
        t.join(5000);
        server.socket.close();

        assertTrue(server.commands.stream().anyMatch(c -> c.startsWith("MAIL FROM:<manager@example.com>")), server.commands.toString());
        assertTrue(server.commands.stream().anyMatch(c -> c.startsWith("RCPT TO:<admin@example.com>")));
        String message = server.data.toString();
        assertTrue(message.contains("multipart/mixed"), message);
        assertTrue(message.contains("The report is attached."));
        assertTrue(message.contains("filename=report.pdf"));
        // The 15 attachment bytes encode to 20 Base64 characters, short enough to sit on one line
        // of the message, so a plain contains finds them.
        assertTrue(message.contains(Base64.getEncoder().encodeToString(pdf)));
    }

    @Test
    void aMessageWithoutRecipientsIsRefused() {
        SMTPMailer mailer = new SMTPMailer("127.0.0.1:1");
        SMTPMailerException e = assertThrows(SMTPMailerException.class, () -> mailer.send(new Email()));
        // Only the reason resource is checked, not the message.
        assertEquals(SMTPMailerException.REASON_SEND, e.getReasonResource());
    }
}
