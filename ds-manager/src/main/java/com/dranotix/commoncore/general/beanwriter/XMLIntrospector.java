/*
 * writeBean opens an element for a bean and either writes the bean as text, when it is itself a
 * simple value, or lists its readable properties through java.beans. It writes the simple
 * properties first and the others after, recursing into nested beans and into each item of a
 * collection, map or array. getIntrospectorOptions returns the one options object, which is read
 * on every call, so changing it affects every later write. Values become text through toText,
 * which writes dates as milliseconds, booleans as 1 or 0 and byte arrays as Base64.
 */
package com.dranotix.commoncore.general.beanwriter;

import com.pelsavio.ds.utils.io.XMLWriter;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Writes a bean as XML from its readable properties: simple values (numbers, text, booleans,
 * enums, dates) and nested beans, and collections and arrays of them. The options decide whether
 * simple values become attributes or elements, whether a collection is wrapped in an element of
 * its own, and whether element names start with a capital letter. Null values are left out.
 */
public class XMLIntrospector {

    /**
     * By default simple values become child elements, collections get a wrapper element, and names
     * keep their case.
     */
    public static class IntrospectorOptions {
        private boolean attributesForPrimitives = false;
        private boolean wrapCollectionsInElement = true;
        private boolean capitalizeElementNames = false;

        public void useAttributesForPrimitives(boolean value) {
            this.attributesForPrimitives = value;
        }

        public void wrapCollectionsInElement(boolean value) {
            this.wrapCollectionsInElement = value;
        }

        public void capitalizeElementNames(boolean value) {
            this.capitalizeElementNames = value;
        }
    }

    private final IntrospectorOptions options = new IntrospectorOptions();

    public IntrospectorOptions getIntrospectorOptions() {
        return options;
    }

    /**
     * Writes the bean as an element of the given name.
     */
    public void writeBean(XMLWriter writer, String elementName, Object bean) throws IntrospectionException {
        writer.writeStartElement(elementName(elementName));
        // This branch also covers items and property values whose declared type was not simple but
        // whose runtime class is, such as a String inside a List or in a property typed Object.
        if (isSimple(bean.getClass())) {
            writer.writeString(toText(bean));
            writer.writeEndElement();
            return;
        }
        List<PropertyDescriptor> simple = new ArrayList<>();
        List<PropertyDescriptor> complex = new ArrayList<>();
        // Stopping at Object leaves out the class property that getClass would otherwise add.
        BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
        for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
            if (pd.getReadMethod() == null) {
                continue;
            }
            // Properties are sorted by declared type, not by the value held, so a property typed
            // Object goes the complex way even when it holds a number.
            if (isSimple(pd.getPropertyType())) {
                simple.add(pd);
            } else {
                complex.add(pd);
            }
        }
        // attributes must come before any child element
        if (options.attributesForPrimitives) {
            for (PropertyDescriptor pd : simple) {
                Object value = read(pd.getReadMethod(), bean);
                if (value != null) {
                    // Attribute names are the property names as they are; the capitalize option
                    // applies only to elements.
                    writer.writeAttributeString(pd.getName(), toText(value));
                }
            }
        } else {
            for (PropertyDescriptor pd : simple) {
                Object value = read(pd.getReadMethod(), bean);
                if (value != null) {
                    writer.writeElementString(elementName(pd.getName()), toText(value));
                }
            }
        }
        for (PropertyDescriptor pd : complex) {
            Object value = read(pd.getReadMethod(), bean);
            if (value == null) {
                continue;
            }
            // Collections, maps and arrays are expanded; any other value is a nested bean written
            // under the property's name.
            Collection<?> items = asCollection(value);
            if (items == null) {
                writeBean(writer, pd.getName(), value);
            } else {
                if (options.wrapCollectionsInElement) {
                    writer.writeStartElement(elementName(pd.getName()));
                }
                for (Object item : items) {
                    if (item != null) {
                        // Each item is named after its own class, so an int[] property holding {5}
                        // gives <Integer>5</Integer>, inside a wrapper named after the property
                        // when that option is on. Null items are skipped.
                        writeBean(writer, item.getClass().getSimpleName(), item);
                    }
                }
                if (options.wrapCollectionsInElement) {
                    writer.writeEndElement();
                }
            }
        }
        writer.writeEndElement();
    }

    private String elementName(String name) {
        if (options.capitalizeElementNames && name.length() > 0) {
            return Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
        return name;
    }

    private static Object read(Method getter, Object bean) throws IntrospectionException {
        try {
            return getter.invoke(bean);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // IntrospectionException takes only a message here, so the underlying error survives
            // just as text.
            throw new IntrospectionException("Unable to read " + getter.getName() + ": " + e);
        }
    }

    private static Collection<?> asCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Map) {
            // Only the values are written; the keys of a map are dropped.
            return ((Map<?, ?>) value).values();
        }
        // A byte[] is kept whole because toText writes it as one Base64 string. Other arrays,
        // primitive ones included, are boxed item by item through reflection.
        if (value.getClass().isArray() && !(value instanceof byte[])) {
            List<Object> list = new ArrayList<>();
            int n = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < n; i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return null;
    }

    private static boolean isSimple(Class<?> type) {
        return type.isPrimitive() || Number.class.isAssignableFrom(type) || type == String.class || type == Boolean.class
                || type == Character.class || type.isEnum() || Date.class.isAssignableFrom(type) || type == byte[].class;
    }

    private static String toText(Object value) {
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        if (value instanceof byte[]) {
            return java.util.Base64.getEncoder().encodeToString((byte[]) value);
        }
        return String.valueOf(value);
    }
}
