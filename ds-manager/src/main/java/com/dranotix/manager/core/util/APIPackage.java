/*
 * Holds one API package name and keeps a static registry of packages grouped by namespace. Plug-in
 * code adds and removes packages per namespace, and getAll reads them back. Equality and hash
 * depend on the name alone, so two instances with the same name are interchangeable wherever
 * equals is used.
 */
package com.dranotix.manager.core.util;

import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;

import java.util.List;
import java.util.Objects;

/**
 * A package of the versioned REST API that a plug-in adds (its ApiRegistrator is loaded from
 * &lt;versioned package&gt;.&lt;name&gt;.ApiRegistrator).
 */
public class APIPackage {

    /**
     * Shared by every caller for the life of the class, with one group of packages per namespace.
     */
    private static final ThingsByNamespace<APIPackage> packages = new ThingsByNamespace<>();

    private final String apiPackageName;

    public APIPackage(String apiPackageName) {
        this.apiPackageName = apiPackageName;
    }

    public String getAPIPackageName() {
        return apiPackageName;
    }

    public static void addApiPackage(APIPackage apiPackage, Namespace namespace) {
        packages.addTo(namespace, apiPackage);
    }

    public static void removeApiPackage(Namespace namespace, APIPackage apiPackage) {
        packages.removeFrom(namespace, apiPackage);
    }

    public static void removeAllApiPackages(Namespace namespace) {
        packages.removeAllFrom(namespace);
    }

    public static List<APIPackage> getAll() {
        return packages.getAll();
    }

    @Override
    public boolean equals(Object o) {
        // Two packages whose names are both null are equal.
        return o instanceof APIPackage && Objects.equals(apiPackageName, ((APIPackage) o).apiPackageName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(apiPackageName);
    }

    @Override
    public String toString() {
        return apiPackageName;
    }
}
