/*
 * Carries the HostFilter for a task whose parameters ScheduledTask exposes through
 * getSendPolicyTaskParameters.
 */
package com.pelsavio.ds.platform.rest.object.scheduledtask;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Feature Name: Scheduled Tasks
 */

@XmlRootElement(name = "SendPolicyTaskParameters")
public class SendPolicyTaskParameters implements ITaskParameters
{
    /**
     * Null means no filter is set, and JAXB then writes no hostFilter element.
     */
    private HostFilter hostFilter;

    @XmlElement(required = false)
    public HostFilter getHostFilter() { return hostFilter; }

    public void setHostFilter(HostFilter hostFilter) {
        this.hostFilter = hostFilter;
    }

    public SendPolicyTaskParameters withHostFilter(HostFilter hostFilter) {
        this.hostFilter = hostFilter;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SendPolicyTaskParameters\n");
        // Prints the literal null when no filter is set, otherwise the HostFilter's own toString.
        builder.append("hostFilter = "); builder.append(hostFilter == null ? "null" : hostFilter.toString());

        return builder.toString();
    }

}
