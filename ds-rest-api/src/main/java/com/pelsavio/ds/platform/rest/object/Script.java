/*
 * A JAXB bean that names a script by numeric ID and by name. Each with method sets one field and
 * returns the same instance.
 */
package com.pelsavio.ds.platform.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A script file that scheduled tasks can run, numbered from 1 in file name order.
 */
@XmlRootElement(name = "Script")
public class Script {

    private int ID;
    private String name;

    @XmlElement(required = true)
    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public Script withID(int ID) {
        this.ID = ID;
        return this;
    }

    @XmlElement(required = true)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Script withName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Joins the ID and the name with a colon; for example, ID 3 and name "backup.sh" give "3:
     * backup.sh".
     */
    @Override
    public String toString() {
        return ID + ": " + name;
    }
}
