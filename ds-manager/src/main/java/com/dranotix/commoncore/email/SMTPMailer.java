/*
 * Sends Email objects over SMTP with JavaMail. The constructor splits the configured address into
 * host and port once. The setters only store values that session() and sender() read each time a
 * session or message is built, so changes apply on the next connect or send. connect keeps one
 * Transport open across sends until close; send opens and closes its own connection when none is
 * open.
 */
package com.dranotix.commoncore.email;

import com.dranotix.commoncore.util.StringUtilities;

import java.net.InetAddress;
import java.util.Date;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

/**
 * Sends mail through the SMTP server configured for the manager, given as "host" or "host:port"
 * (port 25 when none). The sender is the address set with setFrom, or else the user name when it
 * is an address, or else "manager@" and this machine's name. Undeliverable mail goes back to the
 * bounce address when one is set (the envelope sender), else to the sender.
 */
public class SMTPMailer {

    private static final int DEFAULT_PORT = 25;
    /**
     * Sixty seconds, used alike for the connection, read and write timeouts.
     */
    private static final String TIMEOUT_MILLIS = "60000";

    private final String host;
    private final int port;
    private final String url;
    private String username;
    private String password;
    private boolean startTLS;
    private String from;
    private String bounceAddress;
    /**
     * Connection shared by send calls between connect and close; null once closed.
     */
    private Transport transport;

    public SMTPMailer(String url) {
        this.url = url;
        String[] parts;
        try {
            parts = StringUtilities.getAddressAndPort(url);
        } catch (com.dranotix.commoncore.exceptions.ValidationException e) {
            // connecting then fails with the address as it was configured
            parts = new String[] { url, null };
        }
        this.host = parts[0];
        // A missing or unparsable port leaves 25, so "host:abc" gives 25 and "host:587" gives 587.
        int p = DEFAULT_PORT;
        if (parts[1] != null && !parts[1].isEmpty()) {
            try {
                p = Integer.parseInt(parts[1].trim());
            } catch (NumberFormatException e) {
                p = DEFAULT_PORT;
            }
        }
        this.port = p;
    }

    public void setAuthentication(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public void setStartTLS(boolean startTLS) {
        this.startTLS = startTLS;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setBounceAddress(String bounceAddress) {
        this.bounceAddress = bounceAddress;
    }

    private Session session() {
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.smtp.host", host);
        props.setProperty("mail.smtp.port", String.valueOf(port));
        props.setProperty("mail.smtp.connectiontimeout", TIMEOUT_MILLIS);
        props.setProperty("mail.smtp.timeout", TIMEOUT_MILLIS);
        props.setProperty("mail.smtp.writetimeout", TIMEOUT_MILLIS);
        // Authentication is requested only when a user name is set, matching the branch in
        // connect.
        props.setProperty("mail.smtp.auth", String.valueOf(username != null && !username.isEmpty()));
        if (bounceAddress != null && !bounceAddress.trim().isEmpty()) {
            // Sets the envelope sender that bounces return to, apart from the From header that
            // createMessage sets.
            props.setProperty("mail.smtp.from", bounceAddress.trim());
        }
        if (startTLS) {
            props.setProperty("mail.smtp.starttls.enable", "true");
            // With required set, JavaMail fails the connection rather than continuing unencrypted
            // when the server offers no STARTTLS.
            props.setProperty("mail.smtp.starttls.required", "true");
        }
        return Session.getInstance(props);
    }

    /**
     * Opens the connection to the server and signs in.
     */
    public void connect() throws SMTPMailerException {
        // Returns early when already connected; otherwise it builds a fresh session, so settings
        // changed since the last connect take effect.
        if (transport != null && transport.isConnected()) {
            return;
        }
        try {
            transport = session().getTransport("smtp");
            if (username != null && !username.isEmpty()) {
                // With a user name, the host, port and credentials are passed explicitly;
                // otherwise connect() takes the host and port from the session properties.
                transport.connect(host, port, username, password);
            } else {
                transport.connect();
            }
        } catch (AuthenticationFailedException e) {
            // AuthenticationFailedException is a MessagingException, so its catch must come first
            // to report the authentication reason.
            throw new SMTPMailerException("Authentication with " + url + " failed", SMTPMailerException.REASON_AUTHENTICATION, e);
        } catch (MessagingException e) {
            throw new SMTPMailerException("Unable to connect to " + url, SMTPMailerException.REASON_CONNECT, e);
        }
    }

    public void close() {
        if (transport != null) {
            try {
                transport.close();
            } catch (MessagingException e) {
                // nothing more to release
            }
            // Cleared even when closing fails, so the next connect builds a new transport.
            transport = null;
        }
    }

    /**
     * Sends the message, connecting first when not connected.
     */
    public void send(Email email) throws SMTPMailerException {
        // An empty recipient list fails before any connection is made.
        if (email.getTo().isEmpty()) {
            throw new SMTPMailerException("The message has no recipient", SMTPMailerException.REASON_SEND, null);
        }
        // Recorded before connect so that only a connection this call opened is closed afterwards;
        // a caller who called connect first keeps the connection for further sends.
        boolean opened = transport == null || !transport.isConnected();
        // connect is outside the try, so its failure propagates with its own reason and the
        // finally block does not run.
        connect();
        try {
            MimeMessage message = createMessage(email);
            transport.sendMessage(message, message.getAllRecipients());
        } catch (MessagingException | java.io.UnsupportedEncodingException e) {
            throw new SMTPMailerException("Unable to send a message through " + url, SMTPMailerException.REASON_SEND, e);
        } finally {
            if (opened) {
                close();
            }
        }
    }

    /**
     * The message as it is sent: plain text, or multipart/mixed with the attachments.
     */
    MimeMessage createMessage(Email email) throws MessagingException, java.io.UnsupportedEncodingException {
        MimeMessage message = new MimeMessage(session());
        message.setFrom(new InternetAddress(sender()));
        for (String to : email.getTo()) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
        }
        // Subject and text are encoded as UTF-8, so non-ASCII text is kept.
        message.setSubject(email.getSubject(), "UTF-8");
        if (email.getAttachments().isEmpty()) {
            message.setText(email.getMsg(), "UTF-8");
        } else {
            // multipart/mixed: the text, then one base64 part per attachment
            MimeMultipart multipart = new MimeMultipart("mixed");
            MimeBodyPart text = new MimeBodyPart();
            text.setText(email.getMsg(), "UTF-8");
            multipart.addBodyPart(text);
            for (Email.Attachment a : email.getAttachments()) {
                MimeBodyPart part = new MimeBodyPart();
                part.setDataHandler(new DataHandler(new ByteArrayDataSource(a.getData(), a.getContentType())));
                // encodeText encodes a non-ASCII file name for the header and leaves ASCII names
                // unchanged.
                part.setFileName(MimeUtility.encodeText(a.getFileName(), "UTF-8", null));
                part.setDisposition(Part.ATTACHMENT);
                part.setHeader("Content-Transfer-Encoding", "base64");
                multipart.addBodyPart(part);
            }
            message.setContent(multipart);
        }
        message.setSentDate(new Date());
        // saveChanges fills in the headers derived from the content, such as Content-Type and
        // Message-ID, before the message is sent.
        message.saveChanges();
        return message;
    }

    private String sender() {
        if (from != null && !from.trim().isEmpty()) {
            return from.trim();
        }
        if (username != null && username.contains("@")) {
            return username;
        }
        String hostName;
        try {
            hostName = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (Exception e) {
            // Any failure of the host name lookup falls back to "localhost", so a sender address
            // is always produced.
            hostName = "localhost";
        }
        return "manager@" + hostName;
    }
}
