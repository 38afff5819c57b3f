/*
 * A JAXB-bound holder for a single optional value, the script filename, which the plain setter,
 * the chaining with-method and toString all share through one field.
 */
package com.pelsavio.ds.platform.rest.object.scheduledtask;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Runs the named script from the manager's scripts folder.
 */
@XmlRootElement(name = "RunScriptTaskParameters")
public class RunScriptTaskParameters implements ITaskParameters
{
    private String filename;

    /**
     * Optional, so a filename left unset reads back as null and is omitted from the XML.
     */
    @XmlElement(required = false)
    public String getFilename() {
        return this.filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public RunScriptTaskParameters withFilename(String filename) {
        this.filename = filename;
        return this;
    }

    @Override
    public String toString() {
        // String concatenation turns a null filename into the word null here instead of throwing.
        return "RunScriptTaskParameters\nfilename = " + this.filename;
    }
}
