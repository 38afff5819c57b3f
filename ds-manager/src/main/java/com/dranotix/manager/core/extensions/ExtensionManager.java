package com.dranotix.manager.core.extensions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The extension providers, one per extension type.
 */
public class ExtensionManager
{
    /** What another manager node did to an extension. */
    public enum Action
    {
        START, STOP, UNINSTALL
    }

    private static final Map<String, AbstractExtensionProvider> providers = new ConcurrentHashMap<String, AbstractExtensionProvider>();

    public static void registerExtensionProvider(AbstractExtensionProvider provider)
    {
        providers.put(provider.getType(), provider);
    }

    public static void deregisterExtensionProvider(String type)
    {
        providers.remove(type);
    }

    public static List<AbstractExtensionProvider> getExtensionProviders()
    {
        return new ArrayList<AbstractExtensionProvider>(providers.values());
    }

    /**
     * Repeats on this node what another node did to an extension of a type. An unknown type is
     * ignored.
     */
    public static void handleFromOtherNode(String type, Action action, String id) throws Exception
    {
        AbstractExtensionProvider provider = providers.get(type);
        if (provider == null)
        {
            return;
        }
        switch (action)
        {
        case START:
            provider.handleStartFromOtherNode(id);
            break;
        case STOP:
            provider.handleStopFromOtherNode(id);
            break;
        case UNINSTALL:
            provider.handleUninstallFromOtherNode(id);
            break;
        }
    }
}
