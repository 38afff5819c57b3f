/*
 * Pairs a persistent class with the objects of that class that an export should carry. A null
 * collection becomes an empty list, so getObjects never returns null.
 */
package com.pelsavio.ds.platform.objects.protocol;

import com.dranotix.persistence1.PersistentObject;

import java.util.Collections;
import java.util.Collection;

/**
 * Objects of one class that an export of policies includes.
 */
public class PersistentObjectExportList {
    @SuppressWarnings("rawtypes")
    private final Class<? extends PersistentObject> objectClass;
    private final Collection<? extends PersistentObject<?>> objects;

    @SuppressWarnings("rawtypes")
    public PersistentObjectExportList(Class<? extends PersistentObject> objectClass, Collection<? extends PersistentObject<?>> objects) {
        this.objectClass = objectClass;
        // A given collection is kept by reference, not copied. The null case gets
        // Collections.emptyList, which is immutable, so callers must not add to what getObjects
        // returns.
        this.objects = objects == null ? Collections.<PersistentObject<?>>emptyList() : objects;
    }

    @SuppressWarnings("rawtypes")
    public Class<? extends PersistentObject> getObjectClass() {
        return objectClass;
    }

    public Collection<? extends PersistentObject<?>> getObjects() {
        return objects;
    }
}
