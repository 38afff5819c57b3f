package com.pelsavio.ds.utils.featureflags;

/**
 * Flag client that ignores the key and the tenant or identifier and returns the caller's default
 * in every overload. Results match having no flag source at all, whatever flags exist elsewhere.
 */
class OfflineFeatureFlagClient implements IFeatureFlagClient {
	
	@Override
	public boolean boolVariation(String key, Integer tenantId, boolean defaultValue) {
		return defaultValue;
	}

	@Override
	public String stringVariation(String key, Integer tenantId, String defaultValue) {
		return defaultValue;
	}

	@Override
	public int intVariation(String key, Integer tenantId, int defaultValue) {
		return defaultValue;
	}

	@Override
	public boolean boolVariation(String key, String identifier, boolean defaultValue) {
		return defaultValue;
	}

	@Override
	public String stringVariation(String key, String identifier, String defaultValue) {
		return defaultValue;
	}

	@Override
	public int intVariation(String key, String identifier, int defaultValue) {
		return defaultValue;
	}
}
