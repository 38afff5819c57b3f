package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.util.DependencyUtilities;
import com.pelsavio.ds.platform.objects.Namespace;

public class DependenciesManager extends AbstractManager {

    public DependenciesManager(Platform platform) {
        super(platform);
    }

    /**
     * Registers a delegate/provider for a given dependency.
     *
     * @param providerName The name of the dependency delegate to provide
     * @param provider     The dependency delegate to use
     */
    public void registerDependencyProvider(String providerName, DependencyUtilities.DependencyProvider provider) throws IllegalArgumentException {

        // Providers are stored per namespace and per provider name. IllegalArgumentException comes
        // from DependencyUtilities.
        DependencyUtilities.registerDependencyProvider(platform.getNamespace(), providerName, provider);
    }

    @Override
    public void deregisterAll() {
        Namespace namespace = platform.getNamespace();
        // This drops every provider under this platform's namespace, whatever its name.
        DependencyUtilities.deregisterAllProviders(namespace);
    }
}
