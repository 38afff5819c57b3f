package com.pelsavio.ds.platform.objects.ui;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.pelsavio.ds.platform.objects.Namespace;

/**
 * Writes an object as an HTML link, as the link lists of the properties screens show the objects
 * that use another. Generators are registered per class.
 */
public abstract class AbstractHtmlGenerator {

    private static final class Registration {
        final Namespace namespace;
        final AbstractHtmlGenerator generator;

        Registration(Namespace namespace, AbstractHtmlGenerator generator) {
            this.namespace = namespace;
            this.generator = generator;
        }
    }

    private static final Map<Class<?>, Registration> generators = new ConcurrentHashMap<Class<?>, Registration>();

    /**
     * @throws IllegalArgumentException when another namespace has registered a generator for the
     *                                  class
     */
    public static void registerGenerator(Namespace namespace, Class<?> forClass, AbstractHtmlGenerator generator)
            throws IllegalArgumentException {
        if (forClass == null || generator == null) {
            throw new IllegalArgumentException("class and generator are required");
        }
        synchronized (generators) {
            Registration existing = generators.get(forClass);
            if (existing != null && existing.namespace != null && !existing.namespace.equals(namespace)) {
                throw new IllegalArgumentException("An HTML generator for " + forClass.getName()
                        + " is already registered by " + existing.namespace);
            }
            generators.put(forClass, new Registration(namespace, generator));
        }
    }

    public static void deregisterAllGenerators(Namespace namespace) {
        synchronized (generators) {
            generators.values().removeIf(r -> r.namespace == null ? namespace == null : r.namespace.equals(namespace));
        }
    }

    /**
     * @return the generator for the class or, failing that, for its nearest superclass or
     *         interface that has one; null when none
     */
    public static AbstractHtmlGenerator getGenerator(Class<?> forClass) {
        for (Class<?> c = forClass; c != null; c = c.getSuperclass()) {
            Registration r = generators.get(c);
            if (r != null) {
                return r.generator;
            }
            for (Class<?> i : c.getInterfaces()) {
                r = generators.get(i);
                if (r != null) {
                    return r.generator;
                }
            }
        }
        return null;
    }

    /**
     * @return the HTML for the object in the locale
     */
    public abstract String getLinkListOutput(Object object, Locale locale);
}
