/*
 * Turns an object into a case-insensitive map of its JSON-annotated getter values. The values are
 * found by reflection over the object's class and every superclass up to Object.
 */
package com.pelsavio.ds.events.db;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventUtilities {
    protected static final Logger log = LoggerFactory.getLogger(EventUtilities.class);

    protected static String lineSeparator = AccessController.doPrivileged(
        (PrivilegedAction<String>) () -> System.getProperty("line.separator")
    );
    protected static String tabIndent = "    ";

    public static Map<String, Object> mapObjectFields(Object object) throws IllegalAccessException {
        // Keys compare case-insensitively, so "Name" and "name" from different getters land in one
        // entry, and the later put keeps its value.
        Map<String, Object> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        Class<?> raw = object.getClass();
        // Walks upward from the runtime class; a null object fails here with a
        // NullPointerException.
        while (raw != Object.class) {
            Method[] classMethods = raw.getDeclaredMethods();
            for (Method classMethod : classMethods) {
                int modifiers = classMethod.getModifiers();
                // Methods carrying the STATIC or TRANSIENT modifier bit are skipped.
                if ((modifiers & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                    // Needed so that private or package-private getters can be invoked.
                    classMethod.setAccessible(true);
                    if (classMethod.isAnnotationPresent(JsonProperty.class) && classMethod.getName().startsWith("get")) {
                        try {
                            Object value = classMethod.invoke(object);
                            // Null results are left out, so a getter that returns null produces no
                            // key at all.
                            if (value != null) {
                                result.put(classMethod.getAnnotation(JsonProperty.class).value(), value);
                            }
                        } catch (InvocationTargetException e) {
                            log.error("Not able to serialize property with getter: " + classMethod.getName(), e);
                        }
                    }
                }
            }
            raw = raw.getSuperclass();
        }
        return result;
    }

}
