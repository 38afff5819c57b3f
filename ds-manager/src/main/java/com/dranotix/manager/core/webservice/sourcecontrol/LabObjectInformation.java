/*
 * Holds a class name, a TBUID and a version as three strings, each "" on a new object, with
 * setters that store any value, null included.
 */
package com.dranotix.manager.core.webservice.sourcecontrol;

import java.io.Serializable;

/**
 * Which version of an object (class name and TBUID) the rule lab holds.
 */
public class LabObjectInformation implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String className = "";
    private String tbuid = "";
    /**
     * Kept as text; this class neither compares versions nor checks their format.
     */
    private String version = "";

    public String getClassName() { return className; }

    public void setClassName(String className) { this.className = className; }

    public String getTBUID() { return tbuid; }

    public void setTBUID(String tbuid) { this.tbuid = tbuid; }

    public String getVersion() { return version; }

    public void setVersion(String version) { this.version = version; }
}
