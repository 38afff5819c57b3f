/*
 * Describes one status bar job as its display text and a cancel path, marshalled as the XML root
 * element statusbarjob.
 */
package com.pelsavio.ds.platform.rest.internalobject;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "statusbarjob")
public class StatusBarJobElement {

    private String text;

    private String cancelPath;

    public StatusBarJobElement() {

    }

    /**
     * The text-only constructor sets cancelPath to an empty string instead of null. The
     * no-argument constructor leaves both fields null.
     */
    public StatusBarJobElement(String text) {
        this.text = text;
        this.cancelPath = "";
    }

    public StatusBarJobElement(String text, String cancelPath) {
        this.text = text;
        this.cancelPath = cancelPath;
    }

    @XmlElement
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setCancelPath(String cancelPath) {
        this.cancelPath = cancelPath;
    }

    @XmlElement
    public String getCancelPath() {
        return cancelPath;
    }

}
