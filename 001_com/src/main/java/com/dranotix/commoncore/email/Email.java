package com.dranotix.commoncore.email;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain text message to one or more recipients.
 */
public class Email {
    private final List<String> to = new ArrayList<>();
    private String subject = "";
    private String msg = "";

    public void addTo(String address) {
        if (address != null && !address.trim().isEmpty()) {
            to.add(address.trim());
        }
    }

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
}
