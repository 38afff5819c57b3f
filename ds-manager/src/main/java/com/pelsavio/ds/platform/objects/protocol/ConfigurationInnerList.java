package com.pelsavio.ds.platform.objects.protocol;

import com.dranotix.commoncore.general.beanwriter.XMLIntrospector;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.util.Collection;

/**
 * A list of protocol objects of one class in the security configuration (rules, assignments
 * ...). It is written as an element named after the list ({@link #getName()}: the class's simple
 * name with an "s", "PacketFilterAssignments" for PacketFilterAssignment) that holds an element
 * named after the class per object. The collection is kept, not copied, so objects added to it
 * later are written too.
 */
public class ConfigurationInnerList {
    private final Class<?> type;
    private final String name;
    private final Collection<?> objects;

    public ConfigurationInnerList(Class<?> type, Collection<?> objects) {
        this.type = type;
        this.name = type.getSimpleName() + "s";
        this.objects = objects;
    }

    /**
     * A list with its own element name (for example "Interfaces"); each object is written as an
     * element named after its class.
     */
    public ConfigurationInnerList(String name, Collection<?> objects) {
        this.type = null;
        this.name = name;
        this.objects = objects;
    }

    /**
     * @return the objects' class, or null for a list made with a name
     */
    public Class<?> getType() {
        return type;
    }

    public Collection<?> getObjects() {
        return objects;
    }

    /**
     * @return the list's element name: the given name, else the simple name of the objects' class
     *         followed by "s"
     */
    public String getName() {
        return name;
    }

    /**
     * @return the objects of the list (the same as {@link #getObjects()})
     */
    public Collection<?> getElements() {
        return objects;
    }

    public void write(XMLWriter xmlWriter, XMLIntrospector introspector) throws IOException {
        xmlWriter.writeStartElement(getName());
        writeElements(xmlWriter, introspector);
        xmlWriter.writeEndElement();
    }

    private void writeElements(XMLWriter xmlWriter, XMLIntrospector introspector) throws IOException {
        for (Object o : objects) {
            if (o == null) {
                continue;
            }
            String elementName = type != null ? type.getSimpleName() : o.getClass().getSimpleName();
            try {
                introspector.writeBean(xmlWriter, elementName, o);
            } catch (IntrospectionException e) {
                throw new IOException("Unable to write " + elementName, e);
            }
        }
    }
}
