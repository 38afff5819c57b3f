/*
 * A mutable JAXB bean with a no-argument constructor and a plain getter and setter for each
 * property. toString joins all of them into one readable line.
 */
package com.pelsavio.ds.platform.rest.object.host;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A security component on a computer (a module, engine or pattern) with its current version and
 * whether that version is the latest one the manager has.
 */
@XmlRootElement(name = "component")
public class ComponentElement {
    private String name;
    private String productName;
    private String platformName;
    private String version;
    /**
     * latest is a primitive, so it is false until set, and an absent element also reads as false.
     */
    private boolean latest;

    public ComponentElement() { }

    @XmlElement
    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    @XmlElement
    public String getProductName() { return productName; }

    public void setProductName(String productName) { this.productName = productName; }

    @XmlElement
    public String getPlatformName() { return platformName; }

    public void setPlatformName(String platformName) { this.platformName = platformName; }

    @XmlElement
    public String getVersion() { return version; }

    public void setVersion(String version) { this.version = version; }

    @XmlElement
    public boolean isLatest() { return latest; }

    public void setLatest(boolean latest) { this.latest = latest; }

    /**
     * For example, this prints "Anti-Malware (Agent, Windows) 10.0 latest". The " latest" suffix
     * appears only when latest is true, and any unset string field prints as "null".
     */
    @Override
    public String toString() {
        return name + " (" + productName + ", " + platformName + ") " + version + (latest ? " latest" : "");
    }
}
