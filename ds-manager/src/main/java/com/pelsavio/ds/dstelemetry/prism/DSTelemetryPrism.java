/*
 * Accepts telemetry event builders, turns them into events on one background thread and publishes
 * them on a schedule from another. publishTelemetryEvent offers builders to the builder queue,
 * TelemetryEventBuilderProcessor builds them into the publish queue, and TelemetryEventPublisher,
 * sharing that same queue, is run on a fixed-delay schedule or on demand through publishNow.
 * initialize must succeed before events are accepted, because it creates the queues, executors and
 * runnables and only then sets enabled; calling it again reuses what already exists. disable stops
 * accepting events and switches both runnables off, and an optional extra thread periodically
 * queues a service-status event built from their counters.
 */
package com.pelsavio.ds.dstelemetry.prism;

import com.pelsavio.ds.dstelemetry.DSTelemetryConfiguration;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.dstelemetry.exception.DSTelemetryException;
import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.DSTelemetryServiceStatusTelemetryEvent;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;
import com.pelsavio.ds.prism.model.Product;
import com.pelsavio.ds.prism.model.Source;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DSTelemetryPrism implements IDSTelemetry {

    protected static final Log log = LogFactory.getLog(DSTelemetryPrism.class);

    /**
     * Read without locking by publishTelemetryEvent and publishNow; set true only at the end of a
     * successful initialize and false by disable.
     */
    protected volatile boolean enabled = false;

    // Time before publish first DSTelemetryServiceStatusTelemetryEvent
    protected long initDelayToPublishServiceStatusMinutes = 60;

    // Time between publishing DSTelemetryServiceStatusTelemetryEvents
    protected long delayToPublishServiceStatusMinutes = 60;

    // Queue for holding TelemetryEventBuilder instances to be processed
    protected BlockingQueue<TelemetryEvent.Builder<?>> telemetryEventBuilderQueue;

    // Thread for processing TelemetryEvent.Builder instances.
    // Final task of e.g. Processing Builders into TelemetryEvents.
    protected ExecutorService telemetryEventBuilderQueueExecuterService;

    // Queue for holding TelemetryEvent Instances to be published
    protected BlockingQueue<TelemetryEvent> telemetryEventPublishQueue;

    // Thread for publishing telemetry
    // Final task of e.g. publishing TelemetryEvent Instances
    protected ScheduledExecutorService telemetryEventPublishQueueExecuterService;

    // Runnable for processing TelemetryEvent.Builder into TelemetryEvent
    protected TelemetryEventBuilderProcessor telemetryEventBuilderProcessor;

    // Runnable for publishing payload of TelemetryEvents
    protected TelemetryEventPublisher telemetryEventPublisher;
    
    /**
     * Stored before the Prism configuration is checked, so an initialize call that then fails on
     * that check still replaces it.
     */
    private DSTelemetryConfiguration dsTelemetryConfiguration;

    /**
     * Handle of the current publisher schedule; it is cancelled and replaced on every initialize
     * so only one periodic schedule runs on the publish executor.
     */
    protected ScheduledFuture<?> telemetryEventPublishFuture;

    // Thread for publishing DSTelemetryServiceStatusTelemetryEvents
    private ScheduledExecutorService serviceStatusExecuterService;

    /**
     * These overloads fill in a default DSTelemetryConfiguration and/or a null source, then
     * delegate to the four-argument initialize.
     */
    public void initialize(Product product, DSPrismConfiguration dsPrismConfiguration)
            throws DSTelemetryException {
        initialize(product, null, new DSTelemetryConfiguration(), dsPrismConfiguration);
    }
    
    public void initialize(Product product, Source source, DSPrismConfiguration dsPrismConfiguration)
            throws DSTelemetryException {
        initialize(product, source, new DSTelemetryConfiguration(), dsPrismConfiguration);
    }

    public void initialize(Product product, DSTelemetryConfiguration dsTelemetryConfiguration,
            DSPrismConfiguration dsPrismConfiguration) throws DSTelemetryException {
        initialize(product, null, dsTelemetryConfiguration, dsPrismConfiguration);
    }

    /**
     * 
     * @param product
     * @param source
     * @param dsTelemetryConfiguration
     * @param dsPrismConfiguration
     *            - Configuration to publish telemetry.
     * @throws DSTelemetryException - One or more parameters are invalid.
     */
    public void initialize(Product product, Source source, DSTelemetryConfiguration dsTelemetryConfiguration,
            DSPrismConfiguration dsPrismConfiguration) throws DSTelemetryException {

        // StringUtils.isEmpty treats both null and "" as empty, so each of the four product fields
        // must hold at least one character.
        if (product == null || StringUtils.isEmpty(product.getOs())
                || StringUtils.isEmpty(product.getType())
                || StringUtils.isEmpty(product.getUuid())
                || StringUtils.isEmpty(product.getVersion())) {
            throw new DSTelemetryException("Invalid Product.");
        }

        if (dsTelemetryConfiguration == null) {
            throw new DSTelemetryException("Invalid DS Telemetry Configuration.");
        }
        // Set Telemetry Configuration
        this.dsTelemetryConfiguration = dsTelemetryConfiguration;

        // All three Prism settings must be non-empty; this check fails before any queue or thread
        // is created.
        if (dsPrismConfiguration == null || StringUtils.isEmpty(dsPrismConfiguration.getApikey())
            || StringUtils.isEmpty(dsPrismConfiguration.getPublicKey())
            || StringUtils.isEmpty(dsPrismConfiguration.getUrlEndpoint())) {
        throw new DSTelemetryException("Invalid DS Prism Configuration.");
        }

        try {
            // Locked on this, like the status-executor shutdown in disable, so concurrent calls
            // cannot leave two status executors in place.
            synchronized (this) {

                // Order matters: the processor step creates the publish queue if absent, and the
                // publisher step then reuses that same instance rather than creating its own.
                initializeTelemetryEventProcessor();
                initializeTelemetryEventPublisher(product, source , dsTelemetryConfiguration, dsPrismConfiguration);

                // Shutting down any earlier status executor means a repeated initialize never
                // leaves two periodic status publishers.
                if (serviceStatusExecuterService != null) {
                    serviceStatusExecuterService.shutdown();
                    serviceStatusExecuterService = null;
                }

                // If we should publish service status telemetry event
                if (dsTelemetryConfiguration.getPublishServiceStatusTelemetryEvent()) {
                    // With the defaults of 60 and 60, the first status event is queued after 60
                    // minutes, then 60 minutes after each run finishes, since
                    // scheduleWithFixedDelay measures from the end of the previous run.
                    ScheduledExecutorService telemetryEventExecuterService = Executors
                            .newSingleThreadScheduledExecutor();
                    serviceStatusExecuterService = telemetryEventExecuterService;
                    telemetryEventExecuterService.scheduleWithFixedDelay(new Runnable() {
                        @Override
                        public void run() {
                            // A DSTelemetryException is only logged here because an exception
                            // escaping run would cancel every later run of this periodic task.
                            try {
                                publishDSTelemetryServiceStatusTelemetryEvent();
                            } catch (DSTelemetryException e) {
                                log.debug("Cannot publish DSTelemetryServiceStatusTelemetryEvent.", e);
                            }
                        }
                    }, initDelayToPublishServiceStatusMinutes, delayToPublishServiceStatusMinutes,
                            TimeUnit.MINUTES);
                }

                // Set ready to run
                enabled = true;
            }
        } catch (Exception e) {
            // Any failure is wrapped, including the DSTelemetryException from
            // initializeTelemetryEventPublisher; enabled keeps whatever value it had before the
            // call.
            throw new DSTelemetryException("Error initializing DS Telemetry.", e);
        }
    }

    /**
     * Publish the current telemetry queue immediately
     */
    @Override
    public void publishNow() {
        // Runs the publisher once more on the same single-thread executor as the scheduled runs,
        // so it waits behind any run in progress rather than overlapping it.
        if (isEnabled() && telemetryEventPublishQueue != null && !telemetryEventPublishQueue.isEmpty()) {
            telemetryEventPublishQueueExecuterService.execute(telemetryEventPublisher);
        }
    }

    protected void initializeTelemetryEventProcessor() {

        // The reuse path is taken only when all four objects exist, that is after an earlier
        // initialize has created them.
        if (telemetryEventBuilderQueueExecuterService != null && telemetryEventBuilderProcessor != null
                && telemetryEventBuilderQueue != null && telemetryEventPublishQueue != null) {
            // if not null == already initialized
            log.debug("TelemetryEventBuilderProcessor already initialized");

            // Needed after disable, which switched the processor off without discarding it.
            if (!telemetryEventBuilderProcessor.isEnabled()) {
                log.debug("TelemetryEventBuilderProcessor disabled. Enabling");
                telemetryEventBuilderProcessor.setEnabled(true);
            }

            // After disable the processor loop only exits once take returns an item, so it may
            // still be running here and simply continues with enabled restored; only a finished
            // loop or a shut-down executor gets a fresh thread.
            if (telemetryEventBuilderQueueExecuterService.isShutdown() || !telemetryEventBuilderProcessor.isRunning()) {
                log.debug("TelemetryEventBuilderProcessor is not running. Restarting thread");
                // Initialize the Queue Processor Thread
                telemetryEventBuilderQueueExecuterService.shutdown();
                // A shut-down executor rejects new tasks, so a new one is created to run the same
                // processor and its existing counters.
                telemetryEventBuilderQueueExecuterService = Executors.newSingleThreadExecutor();
                telemetryEventBuilderQueueExecuterService.execute(telemetryEventBuilderProcessor);
            }

        } else {
            log.debug("Initializing telemetryEventBuilderProcessor");

            // Initialize the Queues
            if (telemetryEventBuilderQueue == null) {
                // Created without a capacity, so its bound is Integer.MAX_VALUE and offer in
                // publishTelemetryEvent fails in practice only when a bounded queue was installed
                // through setTelemetryEventBuilderQueue.
                telemetryEventBuilderQueue = new LinkedBlockingQueue<TelemetryEvent.Builder<?>>();
            }

            if (telemetryEventPublishQueue == null) {
                telemetryEventPublishQueue = new LinkedBlockingQueue<TelemetryEvent>();
            }

            // Initialize the Queue Processor Thread
            telemetryEventBuilderQueueExecuterService = Executors.newSingleThreadExecutor();

            // Initialize Queue Processor
            telemetryEventBuilderProcessor = new TelemetryEventBuilderProcessor(telemetryEventBuilderQueue,
                    telemetryEventPublishQueue);
            // The processor loop occupies this executor's only thread until it is disabled or
            // interrupted.
            telemetryEventBuilderQueueExecuterService.execute(telemetryEventBuilderProcessor);
        }
    }

    protected void initializeTelemetryEventPublisher(Product product, Source source,
            DSTelemetryConfiguration dsTelemetryConfiguration, DSPrismConfiguration dsPrismConfiguration) throws DSTelemetryException {

        try {

            // Reuse also requires the scheduled future, so an instance whose publisher was never
            // scheduled goes through full creation.
            if (telemetryEventPublishQueueExecuterService != null && telemetryEventPublisher != null
                    && telemetryEventPublishFuture != null && telemetryEventPublishQueue != null) {
                // if not null == already initialized
                log.debug("TelemetryEventPublisher already initialized, reinitializing");

                // The existing publisher takes the new product, source and configurations while
                // keeping the shared publish queue.
                telemetryEventPublisher.reinitialize(product, source , dsTelemetryConfiguration, dsPrismConfiguration);

                if (!telemetryEventPublisher.isEnabled()) {
                    log.debug("TelemetryEventPublisher diasbled, re-enabling");
                    telemetryEventPublisher.setEnabled(true);
                }

            } else {
                log.debug("Initializing TelemetryEventPublisher");
                
                // Initialize the Queue
                if (telemetryEventPublishQueue == null) {
                    telemetryEventPublishQueue = new LinkedBlockingQueue<TelemetryEvent>();
                }

                // A single thread means scheduled runs and publishNow runs of the publisher never
                // execute at the same time.
                telemetryEventPublishQueueExecuterService = Executors.newSingleThreadScheduledExecutor();

                telemetryEventPublisher = new TelemetryEventPublisher(product, source, dsTelemetryConfiguration,
                        dsPrismConfiguration, telemetryEventPublishQueue);
            }

            // Cancel any previous schedule before scheduling the publisher again
            if (telemetryEventPublishFuture != null) {
                // cancel(false) lets a run in progress finish instead of interrupting it.
                telemetryEventPublishFuture.cancel(false);
            }

            // Timing comes from the configuration passed in now, so a re-initialize changes it;
            // with a delay of 5 and an interval of 15, the first run is after 5 minutes and each
            // later run 15 minutes after the previous one ends.
            telemetryEventPublishFuture = telemetryEventPublishQueueExecuterService.scheduleWithFixedDelay(
                    telemetryEventPublisher, dsTelemetryConfiguration.getPublishDelayMinutes(),
                    dsTelemetryConfiguration.getPublishIntervalMinutes(), TimeUnit.MINUTES);
        } catch (Exception e) {
            throw new DSTelemetryException("Error initializing DS Telemetry telemetryEventPublisher.", e);
        }
    }

    @Override
    public void disable() {
        // Cleared first so publishTelemetryEvent rejects new builders at once; the processor and
        // publisher executors are left in place for initialize to reuse.
        enabled = false;

        if (telemetryEventBuilderProcessor != null) {
            telemetryEventBuilderProcessor.setEnabled(false);
        }

        if (telemetryEventPublisher != null) {
            telemetryEventPublisher.setEnabled(false);
        }

        // Same lock as initialize, so this shutdown cannot interleave with the creation of a new
        // status executor.
        synchronized (this) {
            if (serviceStatusExecuterService != null) {
                serviceStatusExecuterService.shutdown();
                serviceStatusExecuterService = null;
            }
        }

    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean publishTelemetryEvent(TelemetryEvent.Builder<?> telemetryEventBuilder) {
        try {
            if (isEnabled()) {
                // offer never blocks; when the queue has no room it returns false at once.
                boolean addedToQueue = telemetryEventBuilderQueue.offer(telemetryEventBuilder);
                if (!addedToQueue) {
                    log.error("Queue full, dropping event: " + telemetryEventBuilder);
                }
                // True means only that the builder was queued; building and validation happen
                // later on the processor thread and are counted there.
                return addedToQueue;
            } else {
                log.debug("DSTelemetry is disabled or not initialized, cannot publish TelemetryEvent.");
            }
        } catch (Exception e) {
            log.error("Error publishing telemetry event.", e);
        }
        return false;
    }

    @Override
    public DSTelemetryServiceStatusTelemetryEvent getDSTelemetryServiceStatusTelemetryEvent()
            throws ValidationException, DSTelemetryException {
        // Built directly, without queueing, so the caller gets the current counters; throws
        // DSTelemetryException before initialize has run.
        return getDSTelemetryServiceStatusTelemetryEventBuilder().build();
    }

    public boolean publishDSTelemetryServiceStatusTelemetryEvent() throws DSTelemetryException {
        // Goes through the builder queue like any other event and returns false while disabled.
        return publishTelemetryEvent(getDSTelemetryServiceStatusTelemetryEventBuilder());
    }

    protected DSTelemetryServiceStatusTelemetryEvent.Builder getDSTelemetryServiceStatusTelemetryEventBuilder()
            throws DSTelemetryException {

        // The longValue calls snapshot every counter when the builder is created, so a queued
        // status event carries the counts from that moment, not from when it is published.
        if (telemetryEventBuilderProcessor != null && telemetryEventPublisher != null) {
                return new DSTelemetryServiceStatusTelemetryEvent.Builder().withCategory("DSTelemetry")
                        .withName("ServiceStatus")
                        .withProcessSuccessCount(telemetryEventBuilderProcessor.getProcessSuccessCount().longValue())
                        .withProcessFailedCount(telemetryEventBuilderProcessor.getProcessFailedCount().longValue())
                        .withPublishSuccessEventCount(
                                telemetryEventPublisher.getPublishedSuccessEventCount().longValue())
                        .withPublishFailedEventCount(telemetryEventPublisher.getPublishedFailedEventCount().longValue())
                        .withPublishSuccessRunCount(telemetryEventPublisher.getPublishSuccessRunCount().longValue())
                        .withPublishFailedRunCount(telemetryEventPublisher.getPublishFailedRunCount().longValue())
                        .withPublishStreamCount(telemetryEventPublisher.getPublishStreamCount().longValue());
        } else {
            throw new DSTelemetryException("DSTelemetry not initialized.");
        }
    }

    protected BlockingQueue<TelemetryEvent.Builder<?>> getTelemetryEventBuilderQueue() {
        return telemetryEventBuilderQueue;
    }

    protected void setTelemetryEventBuilderQueue(BlockingQueue<TelemetryEvent.Builder<?>> telemetryEventBuilderQueue) {
        this.telemetryEventBuilderQueue = telemetryEventBuilderQueue;
    }

    protected TelemetryEventBuilderProcessor getTelemetryEventBuilderProcessor() {
        return telemetryEventBuilderProcessor;
    }

    protected BlockingQueue<TelemetryEvent> getTelemetryEventPublishQueue() {
        return telemetryEventPublishQueue;
    }

    protected TelemetryEventPublisher getTelemetryEventPublisher() {
        return telemetryEventPublisher;
    }

    protected DSTelemetryConfiguration getDSTelemetryConfiguration() {
        return dsTelemetryConfiguration;
    }

}
