package com.pelsavio.ds.events.stream;

import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.services.kinesis.producer.IKinesisProducer;
import com.amazonaws.services.kinesis.producer.KinesisProducer;
import com.amazonaws.services.kinesis.producer.KinesisProducerConfiguration;
import com.dranotix.persistence1.IContext;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.events.api.IContextProvider;
import com.pelsavio.ds.events.api.ISettingsProvider;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * Spawns a KinesisProducer object based on the current context and settings.
 *
 */
public class KinesisProducerFactory {

  /**
   * Volatile because the four-argument getKinesisProducer runs on the KPL creator thread. The
   * values persist for later single-argument calls.
   */
  private volatile long rateLimit = 150;
  private volatile long recordMaxBufferedTime = 100;
  private volatile long recordTtl = 30000;
  
  /**
   * Static, so these apply to every factory in the process once the localstack builder has run.
   */
  private static String streamHost;
  private static Long streamPort;

  private static boolean useLocalstack = false;

  /**
   * Use this method to spin up and start and return the KinesisStreamProducer,
   * and all of its accompanying components. This must be done at object creation time!
   * @param cp the persistent context provider
   * @param sp the persistent settings provider
   * @param cache the settings cache shared with the settings monitor
   * @return KinesisStreamProducer, fully setup, and initial KPL, and settings monitor
   * @throws SQLException 
   */
  public static KinesisStreamProducer startAndBuildKinesisStreamProducer(IContextProvider cp, ISettingsProvider sp, KinesisSettingsCache cache) throws SQLException {
    KinesisProducerStore kpStore = new KinesisProducerStore();
    KinesisSettingsCache settingsCache = cache;

    KinesisProducerFactory kpf = new KinesisProducerFactory();
    KinesisStreamProducer ksp = new KinesisStreamProducer(kpf, kpStore, settingsCache);

    // Retrieve the initial values for the record buffering time and record TTL once, for telemetry.
    IContext t0Context = cp.getContext(0);
    // These are read once at startup, and only the telemetry publisher receives them.
    long currentKplRecordMaxBufferedTimeSettingValue = sp.getLongSetting("settings.configuration.eventStreamKplRecordMaxBufferedTime", 100L, t0Context);
    long currentKplRecordTtlSettingValue = sp.getLongSetting("settings.configuration.eventStreamKplRecordTtl", 30000L, t0Context);
    
    // set up some basic listeners...
    KinesisKplCreator kplCreator = new KinesisKplCreator(kpf, ksp, kpStore);
    KinesisProducerTelemetryPublisher telemetryPublisher = new KinesisProducerTelemetryPublisher(DSTelemetry.getInstance(),
        currentKplRecordMaxBufferedTimeSettingValue,
        currentKplRecordTtlSettingValue
      );
    telemetryPublisher.startTelemetryPublisher();
    // Listeners are registered before the store thread starts; the list is not synchronized. They
    // receive each action in this order: KPL creator, then telemetry.
    kpStore.setListeners(Arrays.asList(kplCreator, telemetryPublisher));
    
    // start store thread and settings monitor thread + build our very first initial KPL instance...
    startDaemon(kpStore);
    // No KPL is built here; per the comment above, the settings monitor dispatches the setting
    // change that the KPL creator turns into the first KPL.
    startDaemon(new KinesisSettingsMonitor(kpStore,sp,cp.getContext(0),settingsCache));
    startDaemon(kplCreator);
    startDaemon(telemetryPublisher);
    return ksp;
  }

  private static void startDaemon(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
  }
  
  /**
   * Use this method to spin up and start and return the KinesisStreamProducer,
   * and all of its accompanying components. This is meant for using localstack for writing Kinesis records.
   * @param cp the persistent context provider
   * @param sp the persistent settings provider
   * @return KinesisStreamProducer, fully setup, and initial KPL, and settings monitor
   * @throws SQLException 
   */
  public static KinesisStreamProducer startAndBuildKinesisStreamProducerForLocalstack(IContextProvider cp, ISettingsProvider sp) throws SQLException {
    KinesisProducerStore kpStore = new KinesisProducerStore();
    // Unlike the normal builder, this uses a new settings cache rather than a shared one, and it
    // starts no telemetry publisher.
    KinesisSettingsCache settingsCache = new KinesisSettingsCache();

    KinesisProducerFactory kpf = new KinesisProducerFactory();
    KinesisStreamProducer ksp = new KinesisStreamProducer(kpf, kpStore, settingsCache);

    IContext t0Context = cp.getContext(0);
    streamHost = sp.getSetting("settings.configuration.eventsStreamHost", t0Context);
    // The port defaults to 1 when the setting is absent.
    streamPort = sp.getLongSetting("settings.configuration.eventsStreamPort", 1L, t0Context);
    // These statics are set before any thread starts, so the KPL creator thread sees them.
    useLocalstack = true;
    
    // set up some basic listeners...
    KinesisKplCreator kplCreator = new KinesisKplCreator(kpf, ksp, kpStore);
    
    // start store thread and settings monitor thread + build our very first initial KPL instance...
    new Thread(kpStore).start();
    new Thread(new KinesisSettingsMonitor(kpStore,sp,cp.getContext(0),settingsCache)).start();
    new Thread(kplCreator).start();
    return ksp;
  }
  
  /**
   * Creates and returns a new KinesisProducer for the given region, configured with the
   * currently stored rate limit, record max buffered time and record TTL.
   * @param streamRegion the region of the stream
   * @return IKinesisProducer
   */
  public IKinesisProducer getKinesisProducer(String streamRegion) {
    KinesisProducerConfiguration config = new KinesisProducerConfiguration();
    // Credentials come from the standard AWS default provider chain.
    config.setCredentialsProvider(DefaultAWSCredentialsProviderChain.getInstance());
    config.setRegion(streamRegion);  
    config.setRateLimit(rateLimit);
    config.setRecordMaxBufferedTime(recordMaxBufferedTime);
    config.setRecordTtl(recordTtl);
    
    // In localstack mode the endpoint and port come from settings, and certificate verification is
    // turned off.
    if (useLocalstack) {
      config.setKinesisEndpoint(streamHost);
      config.setKinesisPort(streamPort);
      config.setVerifyCertificate(false);
    }

    return new KinesisProducer(config);
  }  
  
   /**
   * Creates and returns a KinesisProducer configured with the settings given (as parameters)
   * to this method.
   * @param streamRegion the region of the stream
   * @param rateLimit the max rate limit for a single shard (1-150%). defaults to 100% if value
   *        exceeds range.
   * @param recordMaxBufferedTime the max amount of time (in ms) a record may spend being buffered
   *        before it gets sent (1-2^63-1). This value must not be set to a value lower than
   *        200 ms to avoid flooding Kinesis if getRateLimit is set to 150.
   * @param recordTtl the max amount of time a record has to delivered. A record that cannot be delivered
   *        within this time frame will expire and be lost forever (100 - 2^63-1).
   * @return IKinesisProducer
   */
  public IKinesisProducer getKinesisProducer(String streamRegion, long rateLimit, long recordMaxBufferedTime, long recordTtl) {
    // The arguments are stored first, so the single-argument overload and later calls reuse the
    // latest settings.
    this.rateLimit = rateLimit;
    this.recordMaxBufferedTime = recordMaxBufferedTime;
    this.recordTtl = recordTtl;
    return getKinesisProducer(streamRegion);
  }

}
