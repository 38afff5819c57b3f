package com.pelsavio.ds.ui1.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Reads a named property of an object for the tags that list objects: a map's entry, a bean
 * getter (getX or isX), or a public field. A dotted name ("host.name") reads nested properties.
 */
public final class PropertyUtilities {

    private PropertyUtilities() {
    }

    /**
     * @return the property's value; null when the object (or an intermediate value) is null
     * @throws IllegalArgumentException when the object has no such property
     */
    public static Object getProperty(Object object, String property) {
        if (object == null || property == null) {
            return null;
        }
        Object current = object;
        for (String part : property.split("\\.")) {
            if (current == null) {
                return null;
            }
            current = getSimpleProperty(current, part);
        }
        return current;
    }

    private static Object getSimpleProperty(Object object, String name) {
        if (object instanceof Map) {
            return ((Map<?, ?>) object).get(name);
        }
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Empty property name");
        }
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Class<?> c = object.getClass();
        for (String methodName : new String[] { "get" + cap, "is" + cap, name }) {
            Method m = findMethod(c, methodName);
            if (m != null) {
                try {
                    m.setAccessible(true);
                    return m.invoke(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException("Cannot read " + name + " of " + c.getName(), e);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    }
                    throw new IllegalStateException("Reading " + name + " of " + c.getName() + " failed", t);
                } catch (RuntimeException e) {
                    // inaccessible (module), try the next way
                }
            }
        }
        try {
            Field f = c.getField(name);
            return f.get(object);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("No property " + name + " in " + c.getName());
        }
    }

    private static Method findMethod(Class<?> c, String name) {
        try {
            Method m = c.getMethod(name);
            return m.getReturnType() == void.class ? null : m;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
