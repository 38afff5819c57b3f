package com.dranotix.manager.core.protocol.objects;

import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.protocol.IResponseFactory;

/**
 * The response factories plug-ins register, one for each command they add to the protocol.
 */
public class AllResponseFactories {

    public static final ThingsByNamespace<IResponseFactory> factories = new ThingsByNamespace<IResponseFactory>();

    /**
     * The factory for the answers to a command, or null.
     */
    public static IResponseFactory getFactory(String command) {
        for (IResponseFactory factory : factories.getAll()) {
            if (command.equals(factory.getCommandName())) {
                return factory;
            }
        }
        return null;
    }
}
