/*
 * Holds one optional host filter as the parameters of a suspicious-objects-list update task, bound
 * to XML under a fixed root element name. The setter and the chaining with-method write the same
 * field.
 */
package com.pelsavio.ds.platform.rest.object.scheduledtask;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "UpdateSuspiciousObjectsListTaskParameters")
public class UpdateSuspiciousObjectsListTaskParameters implements ITaskParameters {
    private HostFilter hostFilter;

    @XmlElement(required = false)
    public HostFilter getHostFilter() {
        return hostFilter;
    }

    public void setHostFilter(HostFilter hostFilter) {
        this.hostFilter = hostFilter;
    }

    public UpdateSuspiciousObjectsListTaskParameters withHostFilter(HostFilter hostFilter) {
        this.hostFilter = hostFilter;
        return this;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("UpdateSuspiciousObjectsListTaskParameters\n");
        builder.append("hostFilter = ");
        // When no filter is set this prints the text null. Otherwise the filter's own toString
        // output follows the label.
        builder.append(this.hostFilter == null ? "null" : this.hostFilter.toString());
        return builder.toString();
    }
}
