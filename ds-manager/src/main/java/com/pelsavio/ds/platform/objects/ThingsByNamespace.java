package com.pelsavio.ds.platform.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Things registered per namespace (extensions, callbacks, providers), so that everything a
 * plug-in registered can be removed together when it stops. Lists keep the order of registration;
 * {@link #getAll()} goes through the namespaces in the order of {@link Namespace#values()}.
 */
public class ThingsByNamespace<T> {

    private final Map<Namespace, List<T>> things = new ConcurrentHashMap<>();

    public void addTo(Namespace namespace, T thing) {
        things.computeIfAbsent(namespace, n -> new CopyOnWriteArrayList<>()).add(thing);
    }

    /**
     * Removes one registration of the thing from the namespace.
     */
    public void removeFrom(Namespace namespace, T thing) {
        List<T> l = things.get(namespace);
        if (l != null) {
            l.remove(thing);
        }
    }

    public void removeAllFrom(Namespace namespace) {
        things.remove(namespace);
    }

    /**
     * @return what the namespace registered, in order of registration
     */
    public List<T> getAllFrom(Namespace namespace) {
        List<T> l = things.get(namespace);
        return l == null ? Collections.<T>emptyList() : new ArrayList<>(l);
    }

    /**
     * @return the namespaces that registered something, in the order of {@link Namespace#values()}
     */
    public List<Namespace> getNamespaces() {
        List<Namespace> l = new ArrayList<>();
        for (Map.Entry<Namespace, List<T>> e : things.entrySet()) {
            if (!e.getValue().isEmpty()) {
                l.add(e.getKey());
            }
        }
        Collections.sort(l);
        return l;
    }

    /**
     * @return everything registered, the core namespace's first
     */
    public List<T> getAll() {
        List<T> all = new ArrayList<>();
        for (Namespace ns : getNamespaces()) {
            all.addAll(getAllFrom(ns));
        }
        return all;
    }

    /**
     * @return everything registered, the plug-ins' first and the core namespace's last
     */
    public List<T> getAllCoreLast() {
        List<T> all = new ArrayList<>();
        List<T> core = Collections.emptyList();
        for (Namespace ns : getNamespaces()) {
            if (ns.isCore()) {
                core = getAllFrom(ns);
            } else {
                all.addAll(getAllFrom(ns));
            }
        }
        all.addAll(core);
        return all;
    }
}
