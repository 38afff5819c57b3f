package com.pelsavio.ds.utils.featureflags;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide holder for one IFeatureFlagClient, set once by one of the init methods.
 */
public final class FeatureFlagClient {

	private static Logger log = LoggerFactory.getLogger(FeatureFlagClient.class);

	public final static String FEATURE_FLAG_ENABLED = "FeatureFlagEnabled";

	public final static String ENVIRONMENT_KEY = "EnvironmentKey";
	public final static String LD_PATH = "LDFilePath";
	public final static String NODE_TYPE = "NodeType";
	public final static String IS_GOV_CLOUD = "IsGovCloud";

	/**
	 * Volatile so instance() sees a client set by another thread without taking the lock.
	 */
	private volatile static IFeatureFlagClient client = null;

	private FeatureFlagClient() {

	}

	/**
	 * Initializes the feature flag client with a LaunchDarkly SDK client if FEATURE_FLAG_ENABLED is true,
	 * otherwise with a client that always returns the default value.
	 * @param params a map with values for FEATURE_FLAG_ENABLED, ENVIRONMENT_KEY, LD_PATH, NODE_TYPE and
	 *               IS_GOV_CLOUD (optional, defaults to false)
	 */
	public synchronized static void initWithLaunchDarklyClient(Map<String, Object> params) {
		if (client != null) {
			throw new IllegalStateException("Feature flag client is already initialized. Use instance() to retrieve it");
		}

		boolean enabled = false;
		// The enabled value must be a Boolean. A missing entry or null params selects the offline
		// client.
		if (params != null && params.get(FeatureFlagClient.FEATURE_FLAG_ENABLED) != null) {
			enabled = (Boolean) params.get(FeatureFlagClient.FEATURE_FLAG_ENABLED);
		}

		client = enabled ? IFeatureFlagClient.buildLdFeatureFlagsClient(params) : IFeatureFlagClient.buildOfflineFeatureFlagsClient();
	}

	/**
	 * Initializes with a client that always returns the default value.
	 */
	public synchronized static void initWithOfflineClient() {
		if (client != null) {
			throw new IllegalStateException("Feature flag client is already initialized. Use instance() to retrieve it");
		}

		client = IFeatureFlagClient.buildOfflineFeatureFlagsClient();
	}

	/**
	 * Initializes with a client that reads flag values from environment variables or system properties,
	 * optionally per identifier, without the need of a LaunchDarkly client.
	 */
	public synchronized static void initWithEnvVarClient() {
		if (client != null) {
			throw new IllegalStateException("Feature flag client is already initialized. Use instance() to retrieve it");
		}

		client = IFeatureFlagClient.buildEnvVarFeatureFlagsClient();
	}

	/**
	 * True only after an init method or setInstanceForUnitTests has set a non-null client.
	 */
	public static boolean isInitialized() {
		return client != null;
	}

	/**
	 * Unit tests only
	 */
	public static void setInstanceForUnitTests(IFeatureFlagClient clientInstance) {
		// Replaces any current client, bypassing the already-initialized check.
		client = clientInstance;
	}

	/**
	 * Unit tests only
	 */
	public static void resetInstanceForUnitTests() {
		client = null;
	}

	/**
	 * Gets the initialized instance
	 * @return the initialized client, or a default client that always returns the default value
	 */
	public static IFeatureFlagClient instance() {
		// The fallback is built per call and not stored, so a later init still succeeds.
		if (client == null) {
			log.warn("Feature Flag client has not yet been initialized. Try init() with correct parameters to initialize it. Returning the default feature flag client implementation for now.");
			return IFeatureFlagClient.buildOfflineFeatureFlagsClient();
		} else {
			return client;
		}
	}
}
