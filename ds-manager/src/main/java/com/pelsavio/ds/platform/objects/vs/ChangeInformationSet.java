package com.pelsavio.ds.platform.objects.vs;

import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What a security update adds, updates and removes of one kind of object (rules, lists ...), for
 * the summary of the update. Appliers add the objects; a set that is not visible is left out of
 * the summary.
 *
 * @param <T> the kind of object
 */
public class ChangeInformationSet<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Whether the summary tells what the update will do (before it is applied) or what it did.
     */
    public enum Tense {
        PAST, FUTURE;

        String key() {
            return this == PAST ? "past" : "future";
        }
    }

    private final Resource name;
    private boolean visible = true;
    public final List<T> added = new ArrayList<>();
    public final List<T> updated = new ArrayList<>();
    public final List<T> removed = new ArrayList<>();
    /** Other counts an applier keeps (by key), such as rules added and assigned. */
    private final Map<String, Integer> otherCounts = new LinkedHashMap<>();

    /**
     * @param name the name of the kind of object, as the summary shows it
     */
    public ChangeInformationSet(Resource name) {
        this.name = name;
    }

    public Resource getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void incrementOtherCount(String key) {
        otherCounts.merge(key, 1, Integer::sum);
    }

    /**
     * @return the count under the key, 0 when it was never incremented
     */
    public int getOtherCount(String key) {
        Integer c = otherCounts.get(key);
        return c == null ? 0 : c;
    }

    /**
     * @return whether the update changes anything of this kind
     */
    public boolean hasChanges() {
        return !added.isEmpty() || !updated.isEmpty() || !removed.isEmpty();
    }

    /**
     * @return the changes as one line, such as "Intrusion Prevention Rules: 3 added, 2 updated"
     *         ("" when there are none)
     */
    public String getDescription(Tense tense, Locale locale) {
        List<String> parts = new ArrayList<>();
        String prefix = "all.applierInformation." + tense.key() + ".";
        if (!added.isEmpty()) {
            parts.add(new Resource(CoreNamespace.CNS, prefix + "added").format(locale, added.size()));
        }
        if (!updated.isEmpty()) {
            parts.add(new Resource(CoreNamespace.CNS, prefix + "updated").format(locale, updated.size()));
        }
        if (!removed.isEmpty()) {
            parts.add(new Resource(CoreNamespace.CNS, prefix + "removed").format(locale, removed.size()));
        }
        for (Map.Entry<String, Integer> e : otherCounts.entrySet()) {
            parts.add(new Resource(CoreNamespace.CNS, prefix + e.getKey()).format(locale, e.getValue()));
        }
        if (parts.isEmpty()) {
            return "";
        }
        return name.getString(locale) + ": " + String.join(", ", parts);
    }
}
