package com.dranotix.manager.core.protocol.objects;

import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.protocol.AbstractSecurityConfigurationComponentProvider;
import com.pelsavio.ds.platform.objects.protocol.ISCCPFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The security configuration component provider factories: the core's and one for each plug-in. Together
 * their providers make up the security configuration sent to an agent.
 */
public class AllSCCPFactories {

    public static final ThingsByNamespace<ISCCPFactory> factories = new ThingsByNamespace<ISCCPFactory>();

    /**
     * A new provider from every factory, for one host update.
     */
    public static List<AbstractSecurityConfigurationComponentProvider> getProviders() {
        List<AbstractSecurityConfigurationComponentProvider> providers = new ArrayList<AbstractSecurityConfigurationComponentProvider>();
        for (ISCCPFactory factory : factories.getAll()) {
            AbstractSecurityConfigurationComponentProvider provider = factory.getProvider();
            if (provider != null) {
                providers.add(provider);
            }
        }
        return providers;
    }
}
