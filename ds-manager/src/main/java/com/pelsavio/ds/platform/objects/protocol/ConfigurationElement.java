package com.pelsavio.ds.platform.objects.protocol;

import com.dranotix.commoncore.general.beanwriter.XMLIntrospector;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.beans.IntrospectionException;
import java.io.IOException;

/**
 * One protocol object of the security configuration, written as an element of its name.
 */
public class ConfigurationElement {
    private final String elementName;
    private final ProtocolObject protocolObject;

    /**
     * @param type the class whose simple name names the element
     */
    public ConfigurationElement(Class<?> type, ProtocolObject protocolObject) {
        this(type.getSimpleName(), protocolObject);
    }

    public ConfigurationElement(String elementName, ProtocolObject protocolObject) {
        this.elementName = elementName;
        this.protocolObject = protocolObject;
    }

    public String getElementName() {
        return elementName;
    }

    public ProtocolObject getProtocolObject() {
        return protocolObject;
    }

    public void write(XMLWriter xmlWriter, XMLIntrospector introspector) throws IOException {
        try {
            introspector.writeBean(xmlWriter, elementName, protocolObject);
        } catch (IntrospectionException e) {
            throw new IOException("Unable to write " + elementName, e);
        }
    }
}
