/*
 * Keeps at most one connector provider per ConnectorProviderType in a static EnumMap shared by the
 * whole process. scanAndRegisterProviders finds IConnectorProvider subtypes under the provider
 * package, creates each one, gives it the lock provider and registers it. The public lookups read
 * that same map. Only code in this package can add or remove entries.
 */
package com.pelsavio.ds.connector.common;

import com.pelsavio.ds.connector.common.lock.DatabaseLockProvider;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.reflections.Reflections;

public class ConnectorProviderRegistry {
    protected static final Log log = LogFactory.getLog(ConnectorProviderRegistry.class);

    private static final String PROVIDER_PACKAGE_PREFIX = "com.pelsavio.ds.connector.provider";

    private static final EnumMap<ConnectorProviderType, IConnectorProvider<? extends IConnectorObject>> registeredProviders =
            new EnumMap<ConnectorProviderType, IConnectorProvider<? extends IConnectorObject>>(ConnectorProviderType.class);

    /**
     * A class that throws while being created, such as an abstract one or one without an
     * accessible no-argument constructor, is logged and skipped, and the loop moves on.
     */
    static void scanAndRegisterProviders(DatabaseLockProvider lockProvider) {
        Reflections reflections = new Reflections(PROVIDER_PACKAGE_PREFIX);
        Set<Class<? extends IConnectorProvider>> providerClasses = reflections.getSubTypesOf(IConnectorProvider.class);
        for (Class<? extends IConnectorProvider> providerClass : providerClasses) {
            try {
                IConnectorProvider<? extends IConnectorObject> provider = providerClass.newInstance();
                // The lock provider is set before registration, so a provider added by this scan
                // is never in the map without it.
                provider.setLockProvider(lockProvider);
                registerProvider(provider);
            } catch (Exception ex) {
                log.error(String.format("%s is failed to register", providerClass.getName()), ex);
            }
        }
    }

    static void registerProvider(IConnectorProvider<? extends IConnectorObject> provider) {
        if (provider != null) {
            // The first provider for a type wins and a later one only logs a warning; the scanned
            // set has no fixed order, so which same-type class wins is not fixed either.
            if (!registeredProviders.containsKey(provider.getType())) {
                registeredProviders.put(provider.getType(), provider);
                log.info(String.format("%s connector provider is registered",
                        provider.getType().getName()));
            } else {
                log.warn(String.format("%s connector provider was already registered, skip",
                        provider.getType().getName()));
            }
        }
    }

    static void unregisterProvider(ConnectorProviderType providerType) {
        if (providerType != null && registeredProviders.containsKey(providerType)) {
            registeredProviders.remove(providerType);
        }
    }

    public static Set<ConnectorProviderType> getAllProviderTypes() {
        // This is a read-only live view: it shows later registrations and iterates in enum
        // declaration order.
        return Collections.unmodifiableSet(registeredProviders.keySet());
    }

    @SuppressWarnings("unchecked")
    public static <T extends IConnectorObject> IConnectorProvider<T> getProvider(ConnectorProviderType type) {
        // Unchecked cast: the caller picks T, so a wrong T fails only where the result is used; an
        // unregistered type returns null.
        return (IConnectorProvider<T>) registeredProviders.get(type);
    }

    public static boolean isSupported(ConnectorProviderType type) {
        return registeredProviders.containsKey(type);
    }
}
