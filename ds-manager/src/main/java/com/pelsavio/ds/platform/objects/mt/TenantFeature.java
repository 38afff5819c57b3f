/*
 * Describes a feature that can be switched per tenant and keeps a static registry of such
 * features, grouped by namespace. Plug-ins add their features with registerFeature and drop all of
 * a namespace's features with deregisterAll. Lookups by name scan the combined list that
 * getAllFeatures returns.
 */
package com.pelsavio.ds.platform.objects.mt;

import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;

import java.io.Serializable;
import java.util.List;

/**
 * A feature that can be switched per tenant on the tenant's properties: off unless enabled
 * ({@link FeatureOptions#CAN_BE_ENABLED}) or on unless disabled
 * ({@link FeatureOptions#CAN_BE_DISABLED}). Plug-ins register their features per namespace.
 */
public class TenantFeature implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum FeatureOptions {
        CAN_BE_ENABLED, CAN_BE_DISABLED
    }

    /**
     * Static, so one registry serves every caller of this class. Each namespace's features can be
     * removed together without touching those of other namespaces.
     */
    private static final ThingsByNamespace<TenantFeature> registered = new ThingsByNamespace<>();

    private final String featureName;
    private final Resource displayName;
    private final FeatureOptions featureOptions;

    /**
     * All fields are final and set only here, so a feature does not change after it is registered.
     */
    public TenantFeature(String featureName, Resource displayName, FeatureOptions featureOptions) {
        this.featureName = featureName;
        this.displayName = displayName;
        this.featureOptions = featureOptions;
    }

    public static void registerFeature(Namespace namespace, TenantFeature feature) {
        registered.addTo(namespace, feature);
    }

    public static void deregisterAll(Namespace namespace) {
        registered.removeAllFrom(namespace);
    }

    public static List<TenantFeature> getAllFeatures() {
        return registered.getAll();
    }

    /**
     * @return the registered feature of that name, or null
     */
    public static TenantFeature getFeatureByName(String featureName) {
        // Linear scan over all registered features that returns the first exact, case-sensitive
        // name match. If two namespaces register the same name, the order that getAll yields
        // decides which feature is returned.
        for (TenantFeature f : getAllFeatures()) {
            if (f.featureName.equals(featureName)) {
                return f;
            }
        }
        return null;
    }

    public String getFeatureName() {
        return featureName;
    }

    public Resource getDisplayName() {
        return displayName;
    }

    public FeatureOptions getFeatureOptions() {
        return featureOptions;
    }

    @Override
    public String toString() {
        // Returns the plain feature name, not the localized display resource.
        return featureName;
    }
}
