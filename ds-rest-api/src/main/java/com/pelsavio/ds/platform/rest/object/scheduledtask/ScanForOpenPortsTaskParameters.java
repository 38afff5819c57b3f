/*
 * Wraps one HostFilter as a scheduled task's parameters, bound to XML by JAXB through the
 * annotated getter. The filter can be set with the plain setter or with the with-method, which
 * returns this so calls can chain. toString prints the class name on one line and the filter below
 * it.
 */
package com.pelsavio.ds.platform.rest.object.scheduledtask;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Task parameters that hold only the host filter: the computers the task runs on.
 */
@XmlRootElement(name = "ScanForOpenPortsTaskParameters")
public class ScanForOpenPortsTaskParameters implements ITaskParameters
{
    private HostFilter hostFilter;

    @XmlElement(required = false)
    public HostFilter getHostFilter() {
        return this.hostFilter;
    }

    public void setHostFilter(HostFilter hostFilter) {
        this.hostFilter = hostFilter;
    }

    /**
     * Keeps the caller's HostFilter reference rather than a copy, so later changes to that filter
     * show here.
     */
    public ScanForOpenPortsTaskParameters withHostFilter(HostFilter hostFilter) {
        this.hostFilter = hostFilter;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder strBldr = new StringBuilder();
        strBldr.append("ScanForOpenPortsTaskParameters").append("\n");
        // The explicit null check prints the word null rather than calling toString on a missing
        // filter.
        strBldr.append("hostFilter = ").append(this.hostFilter == null ? "null" : this.hostFilter.toString());
        return strBldr.toString();
    }
}
