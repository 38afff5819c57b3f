/*
 * Carries the Recipients for a task whose parameters ScheduledTask exposes through
 * getSendAlertSummaryTaskParameters.
 */
package com.pelsavio.ds.platform.rest.object.scheduledtask;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Feature Name: Scheduled Tasks
 */

@XmlRootElement(name = "SendAlertSummaryTaskParameters")
public class SendAlertSummaryTaskParameters implements ITaskParameters
{
    /**
     * Null means no recipients are set; the element is then left out of the XML.
     */
    private Recipients recipients;

    @XmlElement(required = false)
    public Recipients getRecipients() { return recipients; }

    public void setRecipients(Recipients recipients) { this.recipients = recipients; }

    public SendAlertSummaryTaskParameters withRecipients(Recipients recipients) {
        this.recipients = recipients;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SendAlertSummaryTaskParameters\n");
        // Prints the literal null when no recipients are set, otherwise the Recipients' own
        // toString.
        builder.append("recipients = "); builder.append(recipients == null ? "null" : recipients.toString());

        return builder.toString();
    }

}
