package com.dranotix.manager.core.detectionengine;

import com.dranotix.commoncore.detectionengine.scriptinterface.Ports;
import com.dranotix.manager.core.db.Host;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What the detection expressions read of a computer: the computer itself, the facts its agent
 * (or appliance) reported in its last recommendation scan (by name: "os", "software",
 * "openPorts", "services" ...), and the manager's own configuration of it (the ports of an
 * application type, from the network module's provider).
 */
public class HostConfigurationConcrete
{
    /** A module's answers about a computer's configuration. */
    public abstract static class HostConfigurationConcreteProvider
    {
        /** The computer's ports of the application type (by its TBUID), or null when the module does not know it. */
        public Ports getPortsForApplicationType(Host host, String applicationTypeGUID, TNSession session) throws Exception
        {
            return null;
        }
    }

    private static final ThingsByNamespace<HostConfigurationConcreteProvider> providers = new ThingsByNamespace<>();

    public static void registerProvider(Namespace namespace, HostConfigurationConcreteProvider provider)
    {
        providers.addTo(namespace, provider);
    }

    public static void deregisterAllProviders(Namespace namespace)
    {
        providers.removeAllFrom(namespace);
    }

    private final Host host;
    private final TNSession session;
    private final Map<String, Object> facts = new HashMap<>();

    public HostConfigurationConcrete(Host host, Map<String, ?> reportedFacts, TNSession session)
    {
        this.host = host;
        this.session = session;
        if (reportedFacts != null)
        {
            facts.putAll(reportedFacts);
        }
    }

    public Host getHost()
    {
        return host;
    }

    /** A fact the computer reported, or null. */
    public Object getFact(String name)
    {
        return facts.get(name);
    }

    public Map<String, Object> getFacts()
    {
        return Collections.unmodifiableMap(facts);
    }

    /** The computer's platform as its agent reported it. */
    public String getPlatform()
    {
        Object platform = facts.get("platform");
        return platform != null ? platform.toString() : host.getPlatform();
    }

    /** The first answer of the modules about the application type's ports; null when none knows it. */
    public Ports getPortsForApplicationType(String applicationTypeGUID) throws Exception
    {
        for (HostConfigurationConcreteProvider provider : providers.getAll())
        {
            Ports ports = provider.getPortsForApplicationType(host, applicationTypeGUID, session);
            if (ports != null)
            {
                return ports;
            }
        }
        return null;
    }
}
