/*
 * Evaluates flags through the LaunchDarkly server SDK client, configured once in the constructor
 * from the parameter map. Without an environment key, it reads flag data from a local file that is
 * watched for updates and sends no events. With a key, it uses either the launchdarkly.us stream
 * and event endpoints or the SDK defaults. Each evaluation builds a user: keyed by tenant ID for
 * the Integer overloads, or anonymous and keyed by the identifier for the String overloads, both
 * tagged with NodeType when one is set.
 */
package com.pelsavio.ds.utils.featureflags;

import com.launchdarkly.sdk.LDUser;
import com.launchdarkly.sdk.server.Components;
import com.launchdarkly.sdk.server.LDClient;
import com.launchdarkly.sdk.server.LDConfig;
import com.launchdarkly.sdk.server.integrations.FileData;

import java.net.URI;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class LDFeatureFlagClient implements IFeatureFlagClient {

	private final LDClient ldClient;
	/**
	 * Stays null when params is null or has no NODE_TYPE entry, and then no NodeType attribute is
	 * added to users.
	 */
	private String nodeType = null;

	LDFeatureFlagClient(Map<String, Object> params) {
		String environmentKey = null;
		String filePath = null;

		Boolean isGovCloud = false;

		if (params != null) {
			environmentKey = (String) params.get(FeatureFlagClient.ENVIRONMENT_KEY);
			filePath = (String) params.get(FeatureFlagClient.LD_PATH);
			// A missing entry means false; an entry of any type other than Boolean throws
			// ClassCastException, as the casts above do.
			isGovCloud = params.get(FeatureFlagClient.IS_GOV_CLOUD) == null ? Boolean.FALSE
					: (Boolean) params.get(FeatureFlagClient.IS_GOV_CLOUD);
			nodeType = (String) params.get(FeatureFlagClient.NODE_TYPE);
		}

		// The environment key takes priority; the file path is used only when the key is null or
		// empty, and having neither throws.
		if (StringUtils.isEmpty(environmentKey)) {
			if (StringUtils.isEmpty(filePath)) {
				throw new IllegalStateException(
						"Attempting to initialize a LaunchDarkly client without an environment key or local file path");
			}

			LDConfig config = new LDConfig.Builder()
					.dataSource(FileData.dataSource().filePaths(filePath).autoUpdate(true))
					.events(Components.noEvents())
					.build();
			// The SDK key is passed as an empty string on this path, where flag data comes only
			// from the file.
			ldClient = new LDClient("", config);
		} else {
			// Unboxing is safe here because isGovCloud is set to Boolean.FALSE whenever the map
			// has no entry.
			if (isGovCloud) {
				LDConfig config = new LDConfig.Builder()
						.dataSource(Components.streamingDataSource().baseURI(URI.create("https://stream.launchdarkly.us")))
						.events(Components.sendEvents().baseURI(URI.create("https://events.launchdarkly.us")))
						.build();
				ldClient = new LDClient(environmentKey, config);
			} else {
				ldClient = new LDClient(environmentKey);
			}
		}
	}

	@Override
	public boolean boolVariation(String key, Integer tenantID, boolean defaultValue) {
		return ldClient.boolVariation(key, buildDefaultUser(tenantID), defaultValue);
	}

	@Override
	public String stringVariation(String key, Integer tenantID, String defaultValue) {
		return ldClient.stringVariation(key, buildDefaultUser(tenantID), defaultValue);
	}

	@Override
	public int intVariation(String key, Integer tenantID, int defaultValue) {
		return ldClient.intVariation(key, buildDefaultUser(tenantID), defaultValue);
	}

	@Override
	public boolean boolVariation(String key, String identifier, boolean defaultValue) {
		return ldClient.boolVariation(key, buildAnonymousUser(identifier), defaultValue);
	}

	@Override
	public String stringVariation(String key, String identifier, String defaultValue) {
		return ldClient.stringVariation(key, buildAnonymousUser(identifier), defaultValue);
	}

	@Override
	public int intVariation(String key, String identifier, int defaultValue) {
		return ldClient.intVariation(key, buildAnonymousUser(identifier), defaultValue);
	}

	private LDUser buildDefaultUser(Integer tenantID) {
		// A null tenant ID throws NullPointerException from toString, unlike the explicit check in
		// buildAnonymousUser.
		LDUser.Builder builder = new LDUser.Builder(tenantID.toString());
		if (!StringUtils.isEmpty(nodeType)) {
			builder.custom("NodeType", nodeType);
		}

		return builder.build();
	}

	private LDUser buildAnonymousUser(String identifier) {
		if (identifier == null) {
			throw new IllegalArgumentException("LaunchDarkly identifier cannot be null");
		}

		LDUser.Builder builder = new LDUser.Builder(identifier).anonymous(true);
		if (!StringUtils.isEmpty(nodeType)) {
			builder.custom("NodeType", nodeType);
		}

		return builder.build();
	}

}
