package com.pelsavio.ds.platform.objects.protocol;

import com.dranotix.commoncore.general.beanwriter.XMLIntrospector;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.beans.IntrospectionException;

/**
 * An object of the manager-agent protocol: read from an agent's message (the digester sets its
 * properties and calls validate) or written into the security configuration sent to the agent.
 */
public abstract class ProtocolObject {

    /**
     * Checks the object read from a message; by default every object is valid.
     */
    public void validate() throws ProtocolValidationException {
    }

    /**
     * @return the name of the object's element: the simple name of its class
     */
    protected String getElementName() {
        return getClass().getSimpleName();
    }

    /**
     * Writes the object as an element of its name, its bean properties as the introspector's
     * options say.
     */
    public void writeBean(XMLWriter xmlWriter) {
        try {
            new XMLIntrospector().writeBean(xmlWriter, getElementName(), this);
        } catch (IntrospectionException e) {
            throw new IllegalStateException("Unable to write " + getElementName(), e);
        }
    }
}
