/*
 * Carries the single parameter of a backup scheduled task as a JAXB bean that implements
 * ITaskParameters. The directory is optional and is kept as given, with no path checks.
 */
package com.pelsavio.ds.platform.rest.object.scheduledtask;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Backs up the database into the given directory of the database server.
 */
@XmlRootElement(name = "BackupTaskParameters")
public class BackupTaskParameters implements ITaskParameters
{
    private String directory;

    @XmlElement(required = false)
    public String getDirectory() {
        return this.directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public BackupTaskParameters withDirectory(String directory) {
        this.directory = directory;
        return this;
    }

    @Override
    public String toString() {
        // A null directory prints as the text null after the label.
        return "BackupTaskParameters\ndirectory = " + this.directory;
    }
}
