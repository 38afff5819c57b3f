/*
 * Static registry of the five service providers the connector code calls into, filled once from a
 * map keyed by each provider's interface class. Every getter returns null until initialize runs,
 * and again afterwards for any interface whose key is absent from the map. A later initialize call
 * replaces all five fields at once.
 */
package com.pelsavio.ds.connector.common.integration;

import com.pelsavio.ds.crypto.ICryptoProvider;
import com.pelsavio.ds.utils.integration.ISettingsProvider;

import java.util.Map;

public class ServiceIntegrator {

	private static ICryptoProvider cryptoProvider;
	private static ISettingsProvider settingsProvider;
	private static IConnectorHostUpdaterProvider hostUpdaterProvider;
	private static IContextProvider contextProvider;
	private static IConnectorSystemEventProvider eventProvider;
	/**
	 * The private constructor blocks instantiation, since all state and access is static.
	 */
	private ServiceIntegrator() {		
	}

	public static void initialize(Map<Class<?>,Object> params) {
		// Map.get returns null for a missing key, so an absent provider leaves its field null. A
		// value of the wrong type fails the cast with ClassCastException.
		cryptoProvider = (ICryptoProvider) params.get(ICryptoProvider.class);
		settingsProvider = (ISettingsProvider) params.get(ISettingsProvider.class);
		hostUpdaterProvider = (IConnectorHostUpdaterProvider) params.get(IConnectorHostUpdaterProvider.class);
		contextProvider = (IContextProvider) params.get(IContextProvider.class);
		eventProvider = (IConnectorSystemEventProvider) params.get(IConnectorSystemEventProvider.class);
	}

	public static ICryptoProvider getCryptoProvider() {
		return cryptoProvider;
	}
	public static ISettingsProvider getSettingsProvider() {
		return settingsProvider;
	}
	public static IConnectorHostUpdaterProvider getHostUpdaterProvider() {
		return hostUpdaterProvider;
	}
	public static IContextProvider getContextProvider() {
		return contextProvider;
	}
	public static IConnectorSystemEventProvider getEventProvider() {
        return eventProvider;
    }
}
