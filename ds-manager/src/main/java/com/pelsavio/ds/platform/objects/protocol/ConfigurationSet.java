package com.pelsavio.ds.platform.objects.protocol;

import com.dranotix.commoncore.general.beanwriter.XMLIntrospector;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A part of the security configuration: attributes, single elements and lists of elements, which
 * the modules fill in.
 */
public class ConfigurationSet {
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    public final List<ConfigurationElement> elements = new ArrayList<>();
    public final List<ConfigurationInnerList> innerLists = new ArrayList<>();

    /**
     * Sets an attribute; one of the same name is replaced.
     */
    public void addAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public List<ConfigurationElement> getElements() {
        return elements;
    }

    public List<ConfigurationInnerList> getInnerLists() {
        return innerLists;
    }

    public boolean isEmpty() {
        return attributes.isEmpty() && elements.isEmpty() && innerLists.isEmpty();
    }

    /**
     * Writes the set as an element of the name: the attributes (null values left out), then the
     * elements, then the lists.
     */
    public void write(XMLWriter xmlWriter, XMLIntrospector introspector, String elementName) throws IOException {
        xmlWriter.writeStartElement(elementName);
        writeContent(xmlWriter, introspector);
        xmlWriter.writeEndElement();
    }

    void writeContent(XMLWriter xmlWriter, XMLIntrospector introspector) throws IOException {
        for (Map.Entry<String, Object> a : attributes.entrySet()) {
            if (a.getValue() != null) {
                xmlWriter.writeAttributeString(a.getKey(), String.valueOf(a.getValue()));
            }
        }
        for (ConfigurationElement e : elements) {
            e.write(xmlWriter, introspector);
        }
        for (ConfigurationInnerList l : innerLists) {
            l.write(xmlWriter, introspector);
        }
    }
}
