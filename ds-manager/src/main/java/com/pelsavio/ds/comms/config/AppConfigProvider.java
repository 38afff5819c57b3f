/*
 * Serves string and integer configuration values from a flat JSON object of strings fetched from
 * AWS AppConfig, behind a cache that holds one entry under CONFIG_KEY. The constructor builds a
 * loader lambda that asks AppConfig for the configuration and passes the last version seen. Only
 * when the returned version differs is the content parsed with Gson into configItemsMap, and only
 * then does currentVersion advance. The loader shares configItemsMap and currentVersion across
 * calls, so an AppConfig internal error or connect timeout returns the map from the last
 * successful parse. The getters read through getCurrentConfig and fall back to the caller's
 * default when a key is absent or the cache load fails.
 */
package com.pelsavio.ds.comms.config;

import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.netflix.spectator.api.Id;
import com.pelsavio.ds.comms.metrics.CacheMetrics;
import com.pelsavio.ds.comms.metrics.AgentCommsFacadeMetricsRegistry;
import com.pelsavio.ds.comms.CacheLoaderException;
import com.pelsavio.ds.comms.CacheLoaderFunction;
import com.pelsavio.ds.comms.GenericCommsCache;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.appconfig.AppConfigClient;
import software.amazon.awssdk.services.appconfig.model.GetConfigurationRequest;
import software.amazon.awssdk.services.appconfig.model.GetConfigurationResponse;
import software.amazon.awssdk.services.appconfig.model.InternalServerException;

/**
 * Provides configuration items. It attempts to fetch configuration items from
 * AWS AppConfig, falling back to built-in defaults (see DefaultConfigProvider)
 * if needed.
 * <p>
 * This implementation caches configuration items to protect against intermittent
 * disruptions in retrieving configuration data from AWS AppConfig.
 * </p>
 */
public class AppConfigProvider implements IConfigProvider {
    private static final Gson GSON = new GsonBuilder().create();
    private static final Logger logger = LoggerFactory.getLogger(AppConfigProvider.class);
    private final AppConfigClient configClient;
    /**
     * Last parsed key/value map; it starts null and is replaced only when AppConfig reports a new
     * version with a non-empty body, so failed or empty loads keep the previous values.
     */
    protected Map<String, String> configItemsMap = null;
    /**
     * Sent as clientConfigurationVersion and compared with each response's version; starting at
     * "0" means the first response carrying any other version triggers a parse.
     */
    private String currentVersion = "0";
    private final AgentCommsFacadeMetricsRegistry metricsRegistry;
    private final Id configRetrievalFailure;
    private final Id appConfigConnectivityFailure;
    private final Id appConfigTimeout;
    /**
     * All reads go through this cache, and its loader below is the only place AppConfig is called.
     */
    private final GenericCommsCache<String, Map<String, String>> appConfigCache;

    /* Cache refresh interval - set to 5 minutes */
    private static final long EVICTION_TIME = 300;
    private static final TimeUnit EVICTION_UNIT = TimeUnit.SECONDS;

    /**
     * The loader ignores its key argument, so this single fixed key makes the cache hold exactly
     * one configuration map.
     */
    private static final String CONFIG_KEY = "CONFIG_KEY";

    /**
     * Requires all strings to be non-null to be able to make non-ambiguous GetConfiguration
     * API requests to AWS AppConfig.
     */
    public AppConfigProvider(final AppConfigClient appConfigClient,
                             final String applicationName,
                             final String envName,
                             final String configName,
                             final String clientId,
                             final AgentCommsFacadeMetricsRegistry metricsRegistry) {
        // Each name goes into every GetConfigurationRequest, so nulls are rejected here with
        // IllegalArgumentException instead of failing later inside the loader.
        Preconditions.checkArgument(appConfigClient != null, "appConfigClient cannot be null");
        Preconditions.checkArgument(applicationName != null, "applicationName cannot be null");
        Preconditions.checkArgument(envName != null, "envName cannot be null");
        Preconditions.checkArgument(configName != null, "configName cannot be null");
        Preconditions.checkArgument(clientId != null, "clientId cannot be null");

        configClient = appConfigClient;
        this.metricsRegistry = metricsRegistry;

        // Cache statistics are reported under the same prefix as the three failure counters
        // created next.
        CacheMetrics appConfigCacheMetrics = new CacheMetrics(this.metricsRegistry,
                "dscomms.configItemsCache.");
        configRetrievalFailure = metricsRegistry.createId("dscomms.configItemsCache.configItemsRetrievalFailure");
        appConfigConnectivityFailure = metricsRegistry.createId("dscomms.configItemsCache.appConfigConnectivityFailure");
        appConfigTimeout = metricsRegistry.createId("dscomms.configItemsCache.appConfigTimeout");
        // initialize metrics to 0
        this.metricsRegistry.counter(configRetrievalFailure).increment(0L);
        this.metricsRegistry.counter(appConfigConnectivityFailure).increment(0L);
        this.metricsRegistry.counter(appConfigTimeout).increment(0L);
        CacheLoaderFunction<String, Map<String, String>> appConfigLoaderFunc =
                key -> {
                    try {
                        // Carries the version from the previous successful load; a response with
                        // that same version is treated below as unchanged and its content is not
                        // parsed.
                        final GetConfigurationRequest req = GetConfigurationRequest.builder()
                                            .application(applicationName)
                                            .environment(envName)
                                            .clientConfigurationVersion(currentVersion)
                                            .configuration(configName)
                                            .clientId(clientId)
                                            .build();
                        logger.trace("Calling getConfiguration with request={}", req);
                        GetConfigurationResponse configurationResult = configClient.getConfiguration(req);

                        logger.trace("getConfiguration result was {}",
                                configurationResult);
                        // only update if this call was made with an outdated version
                        // ie there was a change
                        if (!configurationResult.configurationVersion().equals(currentVersion)) {
                            final String appConfigResponse =
                                    configurationResult.content().asUtf8String();
                            if (appConfigResponse != null && !appConfigResponse.isEmpty()) {
                                // only attempt to parse if there is a non-null/non-empty payload
                                Type mapType = new TypeToken<Map<String, String>>(){}.getType();
                                // Parses a flat JSON object of strings, e.g.
                                // {"disconnectTimeoutMs":"5000"} becomes a one-entry map;
                                // malformed JSON throws and is wrapped by the final catch clause.
                                configItemsMap = GSON.fromJson(appConfigResponse, mapType);
                            } else {
                                // The old map is kept, yet the version below still advances, so
                                // the next response with this version counts as unchanged.
                                logger.error("null response even though the version changed");
                            }
                            // Reached only after parsing succeeded or was skipped; if Gson throws,
                            // currentVersion stays put and the next load fetches and parses the
                            // same content again.
                            currentVersion = configurationResult.configurationVersion();
                            logger.trace("Updated currentVersion to {}",
                                    currentVersion);
                        } else {
                            logger.trace("The upstream for appConfig has not " +
                                    "been updated, both are under version={}",
                                    currentVersion);
                        }

                        // An unchanged version returns the existing map, which is still null if no
                        // load has parsed content yet.
                        return configItemsMap;
                    } catch (InternalServerException isex) {
                        // InternalServerException is an SdkException subtype, so it must be caught
                        // before the SdkException clause; it counts as a connectivity failure and
                        // the last map is served.
                        this.metricsRegistry.counter(appConfigConnectivityFailure)
                                .increment();
                        logger.warn("Reusing current configItems due to internal failure in AWS AppConfig",
                                isex);
                        return configItemsMap;
                    } catch (SdkException se) {
                        // check to see if the SdkException is a timeout on connect
                        if (se.getMessage().contains("connect timed out")) {
                            // Example: a message containing "connect timed out" increments
                            // appConfigTimeout and returns the last map, while any other SDK
                            // message goes to the rethrow below.
                            this.metricsRegistry.counter(appConfigTimeout)
                                    .increment();
                            logger.warn("Reusing current configItems due to timeout connecting to AWS AppConfig",
                                    se);
                            return configItemsMap;
                        } else {
                            // Rethrown unwrapped, because the sibling catch (Exception) clause
                            // does not see exceptions thrown from this handler; other SDK errors
                            // leave the loader as SdkException, not CacheLoaderException.
                            throw se;
                        }
                    } catch (Exception ex) {
                        // Any other failure, such as a JSON parse error, becomes a
                        // CacheLoaderException that keeps the cause.
                        throw new CacheLoaderException("Failed to update cached ConfigItems",
                                ex);
                    }
                };
        Ticker ticker = Ticker.systemTicker();
        // EVICTION_TIME and EVICTION_UNIT give the interval passed to the cache, with time read
        // from the system ticker.
        appConfigCache = new GenericCommsCache<>(
                appConfigLoaderFunc,
                ticker,
                appConfigCacheMetrics,
                EVICTION_TIME,
                EVICTION_UNIT,
                1L);
    }

    /**
     * Loads the current config items through the cache.
     */
    private Map<String, String> getCurrentConfig()
        throws ConfigItemsRetrievalException {
        try {
            return appConfigCache.get(CONFIG_KEY);
        } catch (Exception ex) {
            // Any exception from the cache, including a rethrown SdkException or a
            // CacheLoaderException from the loader, is counted once here and converted to the
            // checked ConfigItemsRetrievalException.
            metricsRegistry.counter(configRetrievalFailure).increment();
            throw new ConfigItemsRetrievalException("Couldn't load current config from appConfigCache",
                ex);
        }
    }

    @Override
    public int getConfigItemAsInt(String configKey, int defaultValue) {
        try {
            // The default is passed through as a string so a missing key parses back to it, e.g.
            // default 500 becomes "500" and then 500.
            return Integer.parseInt(getConfigItemAsString(configKey, Integer.toString(defaultValue)));
        } catch (NumberFormatException e) {
            logger.error("Couldn't parse config item to int", e);
            // A stored value such as "5s" or "" fails Integer.parseInt, and the caller's default
            // is used instead.
            return defaultValue;
        }

    }

    @Override
    public String getConfigItemAsString(String configKey, String defaultValue) {
        String configValue = null;
        try {
            // The map is fetched from the cache on every call, so a map replaced by a reload is
            // seen here without extra work.
            configValue = getCurrentConfig().get(configKey);
            if (configValue != null) {
                // if the config value was not found, defaultValue will be returned below
                return configValue;
            } else {
                logger.warn("No mapping exists for key={} in appConfigProvider, using default value",
                        configKey);
                return defaultValue;
            }
        } catch (ConfigItemsRetrievalException e) {
            // Retrieval failures were already counted in getCurrentConfig; here they are only
            // logged before falling back to the caller's default.
            logger.warn("Problem retrieving configItem from AppConfigProvider, using default value, configKey={}, defaultValue={}",
                configKey, defaultValue, e);
            return defaultValue;
        }
    }
}
