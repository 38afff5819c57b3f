/*
 * JAXB root object that wraps a list of ComponentElement objects; the constructor and setter keep
 * the caller's list itself, and that list may be null.
 */
package com.pelsavio.ds.platform.rest.object.host;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Listing components returned from REST interface.
 */
@XmlRootElement(name = "componentListing")
public class ComponentListing {
    private List<ComponentElement> components;

    public ComponentListing() { }

    public ComponentListing(List<ComponentElement> components) {
        this.components = components;
    }

    /**
     * Each entry marshals as its own component element directly under the root, with no wrapper
     * element.
     */
    @XmlElement(name = "component")
    public List<ComponentElement> getComponents() { return components; }

    public void setComponents(List<ComponentElement> components) { this.components = components; }
}
