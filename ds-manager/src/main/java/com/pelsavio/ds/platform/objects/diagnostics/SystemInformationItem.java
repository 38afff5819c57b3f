/*
 * One line of the system information tree: the namespace that added it, a fixed key and label, and
 * a value that can be replaced after the item is built; label and value are turned into text only
 * when read, in the reader's locale.
 */
package com.pelsavio.ds.platform.objects.diagnostics;

import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.Locale;

/**
 * A line of the system information: the namespace that added it, its key, its label and its
 * value.
 */
public class SystemInformationItem {
    private final Namespace namespace;
    private final String key;
    private final Resource name;
    private Resource value;

    public SystemInformationItem(Namespace namespace, String key, Resource name, Resource value) {
        this.namespace = namespace;
        this.key = key;
        this.name = name;
        this.value = value;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    /**
     * An item built without a label shows its key instead, so every line still has a name.
     */
    public String getName(Locale locale) {
        return name == null ? key : name.getString(locale);
    }

    /**
     * A null value reads as empty text, not as null.
     */
    public String getValue(Locale locale) {
        return value == null ? "" : value.getString(locale);
    }

    public void setValue(Resource value) {
        this.value = value;
    }
}
