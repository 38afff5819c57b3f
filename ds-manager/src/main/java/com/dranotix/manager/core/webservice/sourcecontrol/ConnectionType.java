/*
 * Holds one application type as a flat set of string and int fields with a getter and setter for
 * each, so it can be filled field by field and passed through Java serialization. Values are only
 * stored and returned: nothing is checked, converted or derived, and no field depends on another
 * inside the class.
 */
package com.dranotix.manager.core.webservice.sourcecontrol;

import java.io.Serializable;

/**
 * An application type (connection type) as the rule lab's source control exchanges it.
 */
public class ConnectionType implements Serializable
{
    /**
     * Fixed at 1L so Java serialization matches on this value instead of one computed from the
     * class shape; a field added later reads back as its default when an older stream lacks it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each string field starts as "" so a new object returns empty text rather than null, but the
     * setters store whatever they get, null included, so that holds only until a setter is called.
     */
    private String tbuid = "";
    private String version = "";
    private String name = "";
    private String description = "";
    /**
     * The int fields default to 0 and their setters accept any int; this class gives these numbers
     * no range and no meaning.
     */
    private int direction;
    private int protocol;
    private int portType;
    private String ports = "";
    private String portListTBUID = "";
    private int icmpType1;
    private int icmpType2;
    private int type;
    /**
     * Carried as one opaque string; the class neither parses nor checks the XML.
     */
    private String engineXML = "";
    private String virtualPortName = "";
    private String category = "";
    private String minimumAgentVersion = "";
    private String gdl = "";
    private String tags = "";
    /**
     * A single string, not an array; this class does not split it into separate TBUIDs.
     */
    private String requiresTBUIDs = "";

    public String getTBUID() { return tbuid; }

    public void setTBUID(String tbuid) { this.tbuid = tbuid; }

    public String getVersion() { return version; }

    public void setVersion(String version) { this.version = version; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public int getDirection() { return direction; }

    public void setDirection(int direction) { this.direction = direction; }

    public int getProtocol() { return protocol; }

    public void setProtocol(int protocol) { this.protocol = protocol; }

    public int getPortType() { return portType; }

    public void setPortType(int portType) { this.portType = portType; }

    public String getPorts() { return ports; }

    public void setPorts(String ports) { this.ports = ports; }

    public String getPortListTBUID() { return portListTBUID; }

    public void setPortListTBUID(String portListTBUID) { this.portListTBUID = portListTBUID; }

    public int getIcmpType1() { return icmpType1; }

    public void setIcmpType1(int icmpType1) { this.icmpType1 = icmpType1; }

    public int getIcmpType2() { return icmpType2; }

    public void setIcmpType2(int icmpType2) { this.icmpType2 = icmpType2; }

    public int getType() { return type; }

    public void setType(int type) { this.type = type; }

    public String getEngineXML() { return engineXML; }

    public void setEngineXML(String engineXML) { this.engineXML = engineXML; }

    public String getVirtualPortName() { return virtualPortName; }

    public void setVirtualPortName(String virtualPortName) { this.virtualPortName = virtualPortName; }

    public String getCategory() { return category; }

    public void setCategory(String category) { this.category = category; }

    public String getMinimumAgentVersion() { return minimumAgentVersion; }

    public void setMinimumAgentVersion(String minimumAgentVersion) { this.minimumAgentVersion = minimumAgentVersion; }

    public String getGDL() { return gdl; }

    public void setGDL(String gdl) { this.gdl = gdl; }

    public String getTags() { return tags; }

    public void setTags(String tags) { this.tags = tags; }

    public String getRequiresTBUIDs() { return requiresTBUIDs; }

    public void setRequiresTBUIDs(String requiresTBUIDs) { this.requiresTBUIDs = requiresTBUIDs; }
}
