/*
 * Contract for flag evaluation, with one overload set keyed by an Integer tenant ID and one keyed
 * by a String identifier, each returning a boolean, String or int value, or the caller's default.
 * The static builders create the LaunchDarkly, environment-variable and offline implementations,
 * so callers outside the package never touch those package-private classes.
 */
package com.pelsavio.ds.utils.featureflags;

import java.util.Map;

public interface IFeatureFlagClient {

	static IFeatureFlagClient buildLdFeatureFlagsClient(Map<String, Object> params) {
		return new LDFeatureFlagClient(params);
	}

	static IFeatureFlagClient buildEnvVarFeatureFlagsClient() {
		return new EnvVarFeatureFlagClient();
	}

	static IFeatureFlagClient buildOfflineFeatureFlagsClient() {
		return new OfflineFeatureFlagClient();
	}

	boolean boolVariation(String key, Integer tenantID, boolean defaultValue);

	String stringVariation(String key, Integer tenantID, String defaultValue);

	int intVariation(String key, Integer tenantID, int defaultValue);

	boolean boolVariation(String key, String identifier, boolean defaultValue);

	String stringVariation(String key, String identifier, String defaultValue);

	int intVariation(String key, String identifier, int defaultValue);
}
