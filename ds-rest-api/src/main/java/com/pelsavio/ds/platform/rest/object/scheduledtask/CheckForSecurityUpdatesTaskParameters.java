package com.pelsavio.ds.platform.rest.object.scheduledtask;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Task parameters that hold only a host filter. A null filter means no filter element was read or
 * will be written.
 */
@XmlRootElement(name = "CheckForSecurityUpdatesTaskParameters")
public class CheckForSecurityUpdatesTaskParameters implements ITaskParameters
{
    // hostFilter
    private HostFilter hostFilter;

    /**
     * Gets the hostFilter of the CheckForSecurityUpdatesTaskParameters.
     * <p>
     * It may be null if :
     * <ul>
     *   <li>The element is not present.</li>
     *   <li>The element is explicitly set as "null".</li>
     * </ul>
     */
    @XmlElement(required = false)
    public HostFilter getHostFilter() {
        return this.hostFilter;
    }
    /**
     * Sets the hostFilter of the CheckForSecurityUpdatesTaskParameters.
     */
    public void setHostFilter(HostFilter hostFilter) {
        this.hostFilter = hostFilter;
    }
    /**
     * Sets the hostFilter of the CheckForSecurityUpdatesTaskParameters.
     */
    public CheckForSecurityUpdatesTaskParameters withHostFilter(HostFilter hostFilter) {
        this.hostFilter = hostFilter;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder strBldr = new StringBuilder();
        strBldr.append("CheckForSecurityUpdatesTaskParameters").append("\n");
        // When the filter is null this writes the literal "null" instead of calling toString on
        // it.
        strBldr.append("hostFilter = ").append(this.hostFilter == null ? "null" : this.hostFilter.toString());
        return strBldr.toString();
    }
}
