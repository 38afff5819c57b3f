package com.pelsavio.ds.platform.objects;

import com.dranotix.commoncore.resources.ResourceManager;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Where a plug-in's (or the core's, {@link CoreNamespace}) screens, RPCs, resources, settings and
 * registrations belong. A namespace is named by the plug-in's package (for example
 * "com.pelsavio.ds.network"); two namespaces with the same name are equal.
 * <ul>
 * <li>screens: {@code <name>.models.<Screen>Bean}, rendered by
 * {@code /<name as directories>/views/<screen>.jsp};</li>
 * <li>RPCs: {@code <name>.rpcs.<Name>Bean};</li>
 * <li>strings: the bundle {@code <name>.resources.Strings};</li>
 * <li>keys stored in the database (settings, administrator settings): {@code <name>:<key>}.</li>
 * </ul>
 * The namespaces that plug-ins register are kept with their altitude; lower altitudes come first
 * in {@link #values()}, and the core namespace (altitude 0) comes before all of them.
 */
public class Namespace implements Serializable, Comparable<Namespace> {
    private static final long serialVersionUID = 1L;

    /** Separates the namespace from the key in keys stored in the database. */
    public static final char DATABASE_SEPARATOR = ':';
    private static final int DEFAULT_ALTITUDE = 1000;

    private static final Map<String, Namespace> registered = new ConcurrentHashMap<>();
    private static final Map<String, Integer> altitudes = new ConcurrentHashMap<>();
    private static final List<String> registrationOrder = Collections.synchronizedList(new ArrayList<>());

    private final String namespace;

    /**
     * Creates and registers a namespace (a plug-in's or the core's).
     */
    protected Namespace(String namespace) {
        this(namespace, true);
    }

    private Namespace(String namespace, boolean register) {
        this.namespace = namespace == null ? "" : namespace;
        if (register) {
            register(this);
        }
    }

    private static void register(Namespace ns) {
        if (registered.putIfAbsent(ns.namespace, ns) == null) {
            registrationOrder.add(ns.namespace);
        }
    }

    /**
     * @return the registered namespace of that name, the core namespace for "" or its name, else
     *         an unregistered namespace of that name
     */
    public static Namespace getNamespace(String namespace) {
        if (namespace == null || namespace.isEmpty()) {
            return CoreNamespace.CNS;
        }
        Namespace ns = registered.get(namespace);
        return ns != null ? ns : new Namespace(namespace, false);
    }

    /**
     * Registers the namespace with its altitude, which orders it among the others.
     */
    public static void registerAltitude(Namespace ns, int altitude) {
        Namespace canonical = registered.get(ns.namespace);
        if (canonical == null) {
            register(ns);
        }
        altitudes.put(ns.namespace, altitude);
    }

    /**
     * @return every registered namespace, the core's first, then by altitude and order of
     *         registration
     */
    public static List<Namespace> values() {
        List<Namespace> list;
        synchronized (registrationOrder) {
            list = new ArrayList<>(registrationOrder.size());
            for (String name : registrationOrder) {
                list.add(registered.get(name));
            }
        }
        Collections.sort(list);
        return list;
    }

    int getAltitude() {
        if (isCore()) {
            return 0;
        }
        Integer a = altitudes.get(namespace);
        return a == null ? DEFAULT_ALTITUDE : a;
    }

    private int getRegistrationIndex() {
        int i = registrationOrder.indexOf(namespace);
        return i < 0 ? Integer.MAX_VALUE : i;
    }

    @Override
    public int compareTo(Namespace o) {
        return Comparator.comparingInt(Namespace::getAltitude).thenComparingInt(Namespace::getRegistrationIndex)
                        .thenComparing(n -> n.namespace).compare(this, o);
    }

    /**
     * @return the name of the namespace
     */
    public String getNamespace() {
        return namespace;
    }

    public boolean isCore() {
        return false;
    }

    /**
     * @return the base name of the namespace's string bundle
     */
    public String getResourceBundleKey() {
        return namespace + ".resources.Strings";
    }

    /**
     * @return the namespace's localized name (the "friendlyName" string of its bundle), or "" when
     *         it has none
     */
    public String getFriendlyName(Locale locale) {
        try {
            String s = ResourceManager.getInstance(locale, getResourceBundleKey()).get("friendlyName", false);
            return s == null ? "" : s;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * @return the package of the namespace's screen models
     */
    public String getModelsPackage() {
        return namespace + ".models";
    }

    /**
     * @return the package of the namespace's RPC models
     */
    public String getRPCsPackage() {
        return namespace + ".rpcs";
    }

    /**
     * @return the name as a path ("com.pelsavio.ds.network" gives "com/pelsavio/ds/network")
     */
    public String toDirectoryNotation() {
        return namespace.replace('.', '/');
    }

    /**
     * @return what precedes a key of this namespace in the database ("" for the core)
     */
    public String asDatabasePrefix() {
        // the core's keys are stored without prefix
        if (namespace == null || namespace.isEmpty()) {
            return "";
        }
        return namespace + DATABASE_SEPARATOR;
    }

    /**
     * Keeps a deserialized namespace the registered one.
     */
    protected Object readResolve() throws ObjectStreamException {
        return getNamespace(namespace);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Namespace) && namespace.equals(((Namespace) o).namespace);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode();
    }

    @Override
    public String toString() {
        return namespace;
    }
}
