/*
 * Collects the recipients, subject, text and attachments of an outgoing message for SMTPMailer to
 * build and send; a null subject or text is stored as an empty string.
 */
package com.dranotix.commoncore.email;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain text message to one or more recipients, with optional attachments (a report, for
 * example).
 */
public class Email {

    /**
     * A file sent with the message.
     */
    public static class Attachment {
        private final String fileName;
        private final String contentType;
        private final byte[] data;

        public Attachment(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            // A missing content type falls back to the generic binary type and missing data to an
            // empty array; a non-null array is stored and returned as given.
            this.contentType = contentType == null || contentType.isEmpty() ? "application/octet-stream" : contentType;
            this.data = data == null ? new byte[0] : data;
        }

        public String getFileName() {
            return fileName;
        }

        public String getContentType() {
            return contentType;
        }

        public byte[] getData() {
            return data;
        }
    }

    private final List<Attachment> attachments = new ArrayList<>();
    private final List<String> to = new ArrayList<>();
    private String subject = "";
    private String msg = "";

    public void addTo(String address) {
        // Null or blank addresses are dropped and the others are trimmed, so the list holds only
        // non-empty entries.
        if (address != null && !address.trim().isEmpty()) {
            to.add(address.trim());
        }
    }

    /**
     * The live list is returned, so a caller's changes to it change the message.
     */
    public List<String> getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject == null ? "" : subject;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg == null ? "" : msg;
    }

    public void addAttachment(String fileName, String contentType, byte[] data) {
        attachments.add(new Attachment(fileName, contentType, data));
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }
}
