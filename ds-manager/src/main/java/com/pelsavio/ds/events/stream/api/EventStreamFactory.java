package com.pelsavio.ds.events.stream.api;

import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.events.api.IContextProvider;
import com.pelsavio.ds.events.api.ISettingsProvider;
import com.pelsavio.ds.events.stream.EventStream;
import com.pelsavio.ds.events.stream.IStreamPublisher;
import com.pelsavio.ds.events.stream.IStreamSettingsCache;
import com.pelsavio.ds.events.stream.KinesisProducerFactory;
import com.pelsavio.ds.events.stream.KinesisSettingsCache;
import com.pelsavio.ds.events.stream.KinesisStreamProducer;
import com.pelsavio.ds.events.stream.StreamBatchCallbackTask;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates {@link IEventStream} objects.
 */
public class EventStreamFactory {

    public static final String SETTINGS_PROVIDER = "settingsProvider";
    public static final String CONTEXT_PROVIDER = "contextProvider";
    public static final String BATCH_COMPLETE_CALLBACK = "batchCompleteCallback";

    /**
     * Creates an {@link IEventStream} instance used to publish events to a stream.
     *
     * @param contextProvider - To provide stream and regional endpoint information
     * @param settingsProvider - To provide the tenant ids having events streamed.
     * @param scanCompleteCallback - Called when batches have completed the stream process.
     * @return The {@link IEventStream} instance used to stream events.
     */
    public static IEventStream getEventStream(final IContextProvider contextProvider,
                                                              final ISettingsProvider settingsProvider,
                                                              final StreamPublishCallback scanCompleteCallback) {

        // One cache instance is shared by the producer and the event stream. The cast below relies
        // on it being a KinesisSettingsCache.
        final IStreamSettingsCache settingsCache = new KinesisSettingsCache();

        final KinesisStreamProducer ksp = createKinesisStreamProducer(contextProvider, settingsProvider,
                (KinesisSettingsCache) settingsCache
        );

        return getEventStream(ksp, scanCompleteCallback, settingsCache);
    }

    static KinesisStreamProducer createKinesisStreamProducer(final IContextProvider contextProvider,
                                                                             final ISettingsProvider settingsProvider,
                                                                             final KinesisSettingsCache settingsCache) {
        try {
            // The SQLException is rethrown unchecked, so getEventStream declares no checked
            // exceptions.
            return KinesisProducerFactory.startAndBuildKinesisStreamProducer(contextProvider,
                    settingsProvider, settingsCache);
        } catch (SQLException e) {
            throw new IllegalStateException("Error while creating kinesis stream producer", e);
        }
    }

    private static IEventStream getEventStream(final IStreamPublisher streamPublisher,
                                                         final StreamPublishCallback scanCompleteCallback,
                                                         final IStreamSettingsCache settingsCache) {

        // Concurrent map, because the EventStream and the callback thread both use it.
        final Map<Integer, BatchPublishResults> batchMap = new ConcurrentHashMap<>();

        // Every call starts a new callback thread, and it starts before the EventStream exists.
        // The thread runs as a daemon so it cannot block JVM exit, and nothing here stops it.
        startBatchCompleteThread(batchMap, scanCompleteCallback, DSTelemetry.getInstance());
        return new EventStream(streamPublisher, batchMap, DSTelemetry.getInstance(), settingsCache);
    }

   private static void startBatchCompleteThread(final Map<Integer, BatchPublishResults> batchMap,
                                                final StreamPublishCallback scanCompleteCallback,
                                                final IDSTelemetry dsTelemetry) {
    	final Thread batchCompleteThread = new Thread(
            new StreamBatchCallbackTask(batchMap, scanCompleteCallback, dsTelemetry));
        batchCompleteThread.setDaemon(true);
        batchCompleteThread.start();
    }
}
