/*
 * Holds one port list as a plain bean, carried in a SourceControlGroup's portLists array and
 * converted to and from JSON by Jackson in SourceControl.call.
 */
package com.dranotix.manager.core.webservice.sourcecontrol;

import java.io.Serializable;

/**
 * A port list as the source control exchanges it.
 */
public class PortList implements Serializable
{
    /**
     * A fixed serialVersionUID keeps older serialized copies readable.
     */
    private static final long serialVersionUID = 1L;

    private String tbuid = "";
    private String version = "";
    private String name = "";
    private String description = "";
    /**
     * The list's entries travel as one string that this class never splits or checks.
     */
    private String items = "";

    public String getTBUID() { return tbuid; }

    public void setTBUID(String tbuid) { this.tbuid = tbuid; }

    public String getVersion() { return version; }

    public void setVersion(String version) { this.version = version; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public String getItems() { return items; }

    public void setItems(String items) { this.items = items; }
}
