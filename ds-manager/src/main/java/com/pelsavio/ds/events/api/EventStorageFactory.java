/*
 * Assembles event storage from a Properties bag. The type key chooses a console stream store or a
 * database store, and either one is wrapped in a stats layer with the shared metric registry and
 * an optional redis name. The database path first initializes the server peer with the encrypt and
 * decrypt callbacks and the context provider. It then builds the store with a caching tenant API,
 * a pre-purge predicate, feature flags and telemetry. The retrieval and update factories read the
 * same keys, and reportMetricsToJMX exposes the same registry.
 */
package com.pelsavio.ds.events.api;

import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SharedMetricRegistries;
import com.dranotix.persistence1.IContext;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.events.db.EventStorageDB;
import com.pelsavio.ds.events.peer.EventDatabaseServerPeer;
import com.pelsavio.ds.events.stats.EventStatsMetricsRegistry;
import com.pelsavio.ds.events.stats.EventStatsObjectNameFactory;
import com.pelsavio.ds.events.stats.EventStorageStats;
import com.pelsavio.ds.events.store.console.EventStorageConsole;
import com.pelsavio.ds.events.utilities.CachingTenantAPI;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;

import java.io.PrintStream;
import java.util.Properties;
import java.util.function.BiPredicate;

/**
 * Creates IEventStorage instances
 */
public class EventStorageFactory {

    /// property name for storage type: {@value STORE_TYPE_DSM_MANAGED_DB}, {@value STORE_TYPE_CONSOLE}
    public static final String STORE_TYPE = "type";

    /// property value to configure storage in memory as a console output stream wrapper
    public static final String STORE_TYPE_CONSOLE = "console";

    /// property value to configure events to be stored using DSM's db api
    public static final String STORE_TYPE_DSM_MANAGED_DB = "dsmdb";

    /// an object property for getting the output stream for console stream mode.  Defaults to System.out if not supplied
    public static final String STORE_CONSOLE_PRINT_STREAM = "outstream";

    /// Optional property naming the redis used to save event statistics; blank means none
    public static final String STORE_REDIS_FOR_EVENT_STATS = "redisEventStats";

    /**
     * Object-valued key for an ISettingsProvider. When it is absent, the built-in default
     * partition settings are used.
     */
    public static final String SETTINGS_PROVIDER = "settingsProvider";

    /**
     * Object-valued key for the IContextProvider. It may be absent, which leaves the context
     * provider null.
     */
    public static final String CONTEXT_PROVIDER = "contextProvider";

    /**
     * These keys hold objects, not strings. They are read with get and a cast, so a value of the
     * wrong type fails with ClassCastException.
     */
    public static final String DSM_PERSISTENCE1_INTERFACE = "dsmPersistence1Interface";
    public static final String PRE_PURGE_CALLBACK = "prePurgeCallback";
    public static final String DSM_ENCRYPT_CALLBACK = "dsmEncryptCallback";
    public static final String DSM_DECRYPT_CALLBACK = "dsmDecryptCallback";
    public static final String TENANT_EVENT_PROPERTIES_PROVIDER = "tenantEventPropertiesProvider";

    /**
     * Every call returns the same registry, taken from SharedMetricRegistries under the name built
     * by mname. That lets the storage, retrieval and update stats and the JMX reporter all share
     * it.
     */
    public static MetricRegistry getMetricRegistry() {
        return SharedMetricRegistries.getOrCreate(EventStatsMetricsRegistry.mname("ds-events"));
    }
    /**
     * No print stream property is set, so output goes to System.out.
     */
    public static IEventStorage getEventStorage() { // for console only memory store
        Properties props = new Properties();
        props.put(STORE_TYPE, STORE_TYPE_CONSOLE);
        return getEventStorage(props);
    }

    /**
     * @param props properties for this class, which can include setting values
     */
    public static IEventStorage getEventStorage(Properties props) {
        if (props == null) {
            throw new IllegalArgumentException("null properties");
        }
        // getOrDefault covers only a missing key. A present value that is not an ISettingsProvider
        // fails the cast.
        ISettingsProvider sp = (ISettingsProvider) props.getOrDefault(SETTINGS_PROVIDER, ISettingsProvider.DEFAULT_PARTITION_SETTINGS);
        IContextProvider cp = (IContextProvider) props.get(CONTEXT_PROVIDER);
        return getEventStorage(props, sp, cp);
    }

    public static IEventStorage getEventStorage(Properties props, ISettingsProvider sp, IContextProvider cp) {
        if (props == null) {
            throw new IllegalArgumentException("null properties");
        }
        EventStorageStats storage;

        // A blank or whitespace-only redis name becomes null, so the stats wrapper sees one value
        // meaning none. A padded name is kept untrimmed, e.g. " r1 " stays " r1 ".
        String redisForStats = props.getProperty(STORE_REDIS_FOR_EVENT_STATS, null);
        if (redisForStats != null) {
            redisForStats = redisForStats.trim().isEmpty() ? null : redisForStats;
        }

        // A missing type becomes the empty string and lands in default, which throws. The message
        // then shows null, because getProperty is called again without a default.
        switch (props.getProperty(STORE_TYPE, "")) {
            default:
                throw new IllegalArgumentException("Invalid event store type " + props.getProperty(STORE_TYPE));
            case STORE_TYPE_CONSOLE:
                // The stream must be a PrintStream object; when it is absent, output goes to
                // System.out.
                storage = new EventStorageStats(new EventStorageConsole((PrintStream) props.getOrDefault(STORE_CONSOLE_PRINT_STREAM, System.out)), redisForStats, getMetricRegistry());
                break;
            case STORE_TYPE_DSM_MANAGED_DB:
                BiPredicate<IContext, String> prePurgeValve = (BiPredicate<IContext, String>) props.get(PRE_PURGE_CALLBACK);
                IDsmPersistenceProvider persistenceProvider = (IDsmPersistenceProvider) props.get(DSM_PERSISTENCE1_INTERFACE);
                ICryptCallback dsmEncryptCallback = (ICryptCallback) props.get(DSM_ENCRYPT_CALLBACK);
                ICryptCallback dsmDecryptCallback = (ICryptCallback) props.get(DSM_DECRYPT_CALLBACK);
                ITenantAPI tenantApi = (ITenantAPI) props.get(TENANT_EVENT_PROPERTIES_PROVIDER);
                // The peer is initialized with the crypt callbacks and context provider on each
                // dsmdb creation, before the store itself is built.
                EventDatabaseServerPeer.initializePeer(dsmEncryptCallback, dsmDecryptCallback, cp);

                // Tenant API lookups go through a caching layer that shares the registry. The
                // store also receives the settings provider, the pre-purge predicate, the feature
                // flag client and the telemetry singleton.
                storage = new EventStorageStats(new EventStorageDB(persistenceProvider, sp, cp, new CachingTenantAPI(
                                tenantApi, getMetricRegistry()), prePurgeValve, getMetricRegistry(),
                        FeatureFlagClient.instance(), DSTelemetry.getInstance()), redisForStats, getMetricRegistry());
                break;
        }
        return storage;
    }

    /**
     * Sets up the jmx reporting functionality
     */
    public static void reportMetricsToJMX() {
        // Builds and starts a reporter on the shared registry under the com.pelsavio.ds.events
        // domain, naming objects through EventStatsObjectNameFactory.
        JmxReporter.forRegistry(getMetricRegistry())
                .inDomain("com.pelsavio.ds.events")
                .createsObjectNamesWith(new EventStatsObjectNameFactory())
                .build()
                .start();
    }
}
