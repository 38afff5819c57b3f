/*
 * Sends telemetry events taken from a shared blocking queue to a remote ingest API in batches,
 * getting and renewing JWT bearer tokens as needed. Each run() drains the queue into a local queue
 * and builds a fresh PrismApi client, optionally through a proxy. It then passes fixed-size slices
 * to sendBatchEvents, which calls registerOrRefreshWithPrismIfRequired before every ingest
 * attempt. Tokens and their expiry times persist across runs in instance fields, while per-batch
 * figures (outcome, duration, retry counts) are reset for each batch and can be reported as a
 * batch telemetry event. Success and failure counters accumulate for the object's lifetime, and
 * repeated failures disable the telemetry singleton through handleFailedPublish.
 */
package com.pelsavio.ds.dstelemetry.prism;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.dstelemetry.DSTelemetryConfiguration;
import com.pelsavio.ds.dstelemetry.exception.DSTelemetryException;
import com.pelsavio.ds.dstelemetry.telemetryevents.DSTelemetryPublishBatchTelemetryEvent;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;
import com.pelsavio.ds.prism.ApiClient;
import com.pelsavio.ds.prism.ApiException;
import com.pelsavio.ds.prism.api.PrismApi;
import com.pelsavio.ds.prism.model.IngestRequest;
import com.pelsavio.ds.prism.model.IngestResponse;
import com.pelsavio.ds.prism.model.Product;
import com.pelsavio.ds.prism.model.Source;
import com.pelsavio.ds.prism.model.TokenRequest;
import com.pelsavio.ds.prism.model.TokenResponse;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;

import java.security.GeneralSecurityException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.ws.rs.ProcessingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.jboss.resteasy.client.jaxrs.BasicAuthentication;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.engines.ApacheHttpClient4Engine;

/**
 * DS-Telemetry Event Publisher.
 * <p/>
 * Publishes queued events (messages) to the DS-Prism service in batches.
 */
public class TelemetryEventPublisher implements Runnable {

    protected static final Log log = LogFactory.getLog(TelemetryEventPublisher.class);

    /**
     * Pretty printing only shapes the JSON text of the product that register and refresh encrypt;
     * one shared instance serves every call.
     */
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Shared parser used by getExpiryTime to read claims from token text; no signing key is set on
     * it.
     */
    private static final JwtParser jwtParser = Jwts.parser();

    /**
     * Filled elsewhere; run() only drains it, taking whatever is present at the moment it starts.
     */
    private BlockingQueue<TelemetryEvent> telemetryEventPublishQueue;

    /**
     * True only while run() executes; cleared in its finally block.
     */
    private boolean isRunning = false;

    /**
     * Checked before each batch in run(), so clearing it stops a run at the next batch boundary.
     */
    private boolean enabled = true;

    protected PrismApi api;
    private Product product;
    private Source source;
    protected DSTelemetryConfiguration dsTelemetryConfiguration;
    protected DSPrismConfiguration dsPrismConfiguration;

    /**
     * Lifetime counters, kept as AtomicLong and handed out by reference through the getters.
     */
    private AtomicLong publishSuccessEventCount;
    private AtomicLong publishFailedEventCount;
    private AtomicLong publishSuccessRunCount;
    private AtomicLong publishFailedRunCount;
    /**
     * Failures since the last successful ingest; compared with the configured limit in
     * handleFailedPublish.
     */
    private AtomicLong consecutivePublishFailed;
    /**
     * Running sum of the stream event counts reported by each successful ingest response.
     */
    private AtomicLong publishStreamCount;

    /**
     * Per-batch figures, recreated at the start of every sendBatchEvents call; the register and
     * refresh ones stay null unless that batch performed a register or refresh.
     */
    private AtomicBoolean batchSuccess;
    private AtomicLong batchDurationMilliseconds;
    private AtomicLong ingestRetries;
    private AtomicLong registerRetries;
    private AtomicLong refreshRetries;
    private AtomicLong registerDurationMilliseconds;
    private AtomicLong refreshDurationMilliseconds;

    /**
     * Bearer tokens from the last register or refresh; a null in any of these four fields forces a
     * new register. Expiry times are in the system default zone to match LocalDateTime.now().
     */
    private String prismAuthToken;
    private String prismRefreshToken;
    private LocalDateTime authExpiryTime;
    private LocalDateTime refreshExpiryTime;

    /**
     * Connection timeout applied to every client built by getInitializedApiClient; protected so
     * subclasses can change it.
     */
    protected long prismConnectionTimeoutSeconds = 2;

    /**
     * Constructs the TelemetryEventPublisher for asynchronous DS-Telemetry processing.
     *
     * @param product                   Product object identifying the partner product
     * @param source                    Source object identifying the DS-Telemetry client connection
     * @param dsTelemetryConfiguration  object containing configuration
     * @param dsPrismConfiguration      Configuration required for connecting to DS-Prism
     * @param telemetryEventPublishQueue Listening queue for asynchronous subscription
     * @throws DSTelemetryException if there is an error creating the TelemetryEventPublisher
     */
    protected TelemetryEventPublisher(final Product product, final Source source, final DSTelemetryConfiguration dsTelemetryConfiguration, final DSPrismConfiguration dsPrismConfiguration, BlockingQueue<TelemetryEvent> telemetryEventPublishQueue) throws DSTelemetryException {
        // When connection validation is enabled and the test connection fails, this throws and no
        // publisher is created.
        initialize(product, source, dsTelemetryConfiguration, dsPrismConfiguration);
        this.telemetryEventPublishQueue = telemetryEventPublishQueue;
        publishSuccessEventCount = new AtomicLong(0);
        publishFailedEventCount = new AtomicLong(0);
        publishSuccessRunCount = new AtomicLong(0);
        publishFailedRunCount = new AtomicLong(0);
        consecutivePublishFailed = new AtomicLong(0);
        publishStreamCount = new AtomicLong(0);
    }

    /**
     * Stores the configuration and, when validation is enabled, tests the endpoint. Any exception
     * from that check, including proxy setup errors, is wrapped in DSTelemetryException.
     */
    private void initialize(final Product product, final Source source, final DSTelemetryConfiguration dsTelemetryConfiguration, final DSPrismConfiguration dsPrismConfiguration) throws DSTelemetryException {
        this.product = product;
        this.source = source;
        this.dsPrismConfiguration = dsPrismConfiguration;
        this.dsTelemetryConfiguration = dsTelemetryConfiguration;
        if(dsTelemetryConfiguration.getPrismConnectionValidation()) {
            try {
                validatePrismEndPoint();
            } catch (Exception e) {
                throw new DSTelemetryException("Invalid Prism Endpoint", e);
            }
        }
    }

    /**
     * Replaces the configuration and clears both tokens and both expiry times, so the next token
     * check registers again under the new settings.
     */
    protected void reinitialize(final Product product, final Source source, final DSTelemetryConfiguration dsTelemetryConfiguration, final DSPrismConfiguration dsPrismConfiguration) throws DSTelemetryException {
        initialize(product,source,dsTelemetryConfiguration,dsPrismConfiguration);
        this.prismAuthToken = null;
        this.prismRefreshToken = null;
        this.authExpiryTime = null;
        this.refreshExpiryTime = null;
    }

    /**
     * Runs DS-Telemetry logic which sends the queued events to DS-Prism in batches.
     * This method should not be exposed to external callers.
     */
    @Override
    public void run() {
        isRunning = true;
        // This local queue holds the run's snapshot, so events added to the shared queue during
        // the run wait for the next run.
        BlockingQueue<TelemetryEvent> eventsToSend = new LinkedBlockingQueue<>();
        try {
            log.debug("Executing Events Publish job.");
            // A new client per run picks up the current endpoint and proxy settings; the field is
            // cleared again in finally.
            api = new PrismApi();
            api.setApiClient(getInitializedApiClient());

            telemetryEventPublishQueue.drainTo(eventsToSend);
            // Each pass takes at most getPublishBatchSize events. For example, 250 queued events
            // with a size of 100 give batches of 100, 100 and 50.
            while (!eventsToSend.isEmpty() && !Thread.currentThread().isInterrupted() && enabled) {
                List<Object> batchedEventsToSend = new ArrayList<>();
                eventsToSend.drainTo(batchedEventsToSend, dsTelemetryConfiguration.getPublishBatchSize());
                sendBatchEvents(batchedEventsToSend);
                // The batch event reads the fields sendBatchEvents has just set, so it must come
                // after the send and before the next batch; if it fails, the failure is only
                // logged.
                if(dsTelemetryConfiguration.getPublishBatchTelemetryEvent()) {
                    try {
                        publishBatchTelemetryEvent();
                    } catch (DSTelemetryException e) {
                        log.debug("Cannot publish BatchTelemetryEvent.", e);
                    }
                }
            }
            // Counts runs that finished without an exception, including runs where a batch used up
            // its retries, because sendBatchEvents handles that case itself.
            publishSuccessRunCount.incrementAndGet();

        } catch (Exception e) {
            log.error("Error publishing to DS-Telemetry. ", e);
            //If an error occurs do not update publishSuccessEventCount
            publishFailedEventCount.addAndGet(eventsToSend.size());
            publishFailedRunCount.incrementAndGet();
            // The whole failed run adds one to the consecutive failure streak.
            handleFailedPublish();
            return;
        } finally {
            // Runs on both the normal path and the error path, including after the return in the
            // catch block.
            isRunning = false;
            api = null;
        }
    }

    /**
     * Sends one batch with up to getMaxNumberOfRetries()+1 attempts, each preceded by a token
     * check, so a register or refresh failure counts as one failed ingest attempt. The outcome
     * goes into the per-batch fields and lifetime counters. When attempts run out it calls
     * handleFailedPublish and returns instead of throwing.
     */
    protected void sendBatchEvents(List<Object> batchedEventsToSend) throws InterruptedException {
        //reset batch specific telemetry data
        long batchDurationNanosecondsStart = System.nanoTime();
        batchSuccess = new AtomicBoolean(false);
        batchDurationMilliseconds = new AtomicLong(0);
        ingestRetries = new AtomicLong(0);
        // Nulled so that a batch which made no register or refresh call reports those figures as
        // null.
        registerDurationMilliseconds = null;
        refreshDurationMilliseconds = null;
        registerRetries = null;
        refreshRetries = null;

        //send events with retry
        int retries = 0;
        // With a maximum of 2 there are three attempts, with waits of 2 s and 4 s between them.
        while (retries <= dsTelemetryConfiguration.getMaxNumberOfRetries()) {
            long start = 0;
            try {
                // Runs before every attempt, so an attempt after a long backoff can still pick up
                // a renewed token.
                registerOrRefreshWithPrismIfRequired();

                // Set after the token step because refresh() puts the refresh token under the same
                // header name.
                api.getApiClient().addDefaultHeader("Authorization", "Bearer " + prismAuthToken);
                IngestRequest ingestRequest = new IngestRequest()
                        .product(product)
                        .source(source)
                        .data(batchedEventsToSend);
                start = System.nanoTime(); //capture time prism api call starts
                IngestResponse ingestResponse = api.ingest(dsPrismConfiguration.getApikey(), ingestRequest);
                log.debug("Successfully ingested data. Duration: " + TimeUnit.SECONDS.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS) + "s");

                //successful publish
                batchSuccess.set(true);
                // Records how many attempts failed before this one succeeded, e.g. 1 when the
                // second attempt worked.
                ingestRetries.set(retries);
                batchDurationMilliseconds.set(TimeUnit.MILLISECONDS.convert(System.nanoTime() - batchDurationNanosecondsStart, TimeUnit.NANOSECONDS));
                publishSuccessEventCount.addAndGet(batchedEventsToSend.size());
                publishStreamCount.addAndGet(ingestResponse.getStream().getStreamEventCount());

                //do any cleanup necessary
                if (consecutivePublishFailed.intValue() != 0) {
                    consecutivePublishFailed = new AtomicLong(0);
                }
                return;
            } catch (Exception e) {
                log.debug("Error during ingest. Duration: " + TimeUnit.SECONDS.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS) + "s", e);

                retries++;
                // After the last attempt fails, retries equals the maximum plus one, and that is
                // the value ingestRetries reports.
                if (retries > dsTelemetryConfiguration.getMaxNumberOfRetries()) {
                    log.error("Error publishing to DS-Telemetry. ", e);
                    publishFailedEventCount.addAndGet(batchedEventsToSend.size());
                    batchSuccess.set(false);
                    ingestRetries.set(retries);
                    batchDurationMilliseconds.set(TimeUnit.MILLISECONDS.convert(System.nanoTime() - batchDurationNanosecondsStart, TimeUnit.NANOSECONDS));
                    handleFailedPublish();
                    return;
                }
                // Backoff doubles with each attempt: 2 s after the first failure, 4 s after the
                // second, 8 s after the third.
                Thread.sleep((1L << retries) * 1000L); //wait before retrying
            }
        }
    }

    /** Used when publish of events has failed for various reasons. */
    protected void handleFailedPublish(){
        // Called once per failed batch and once per failed run, and both feed the same streak;
        // with a limit of 3, three failed batches in a row disable telemetry on the singleton.
        consecutivePublishFailed.incrementAndGet();
        if (consecutivePublishFailed.intValue() >= dsTelemetryConfiguration.getMaxNumberOfConsecutiveFailedPublished()) {
            log.error("Disabled DS-Telemetry after " + dsTelemetryConfiguration.getMaxNumberOfConsecutiveFailedPublished() + " failed attempts to publish data");
            DSTelemetry.getInstance().disable();
        }
    }

    /**
     * Returns the counter object currently held; a successful ingest resets the streak by
     * installing a new object.
     */
    protected AtomicLong getConsecutivePublishFailed(){
        return consecutivePublishFailed;
    }

    /**
     * Registers when any token or expiry is missing or the refresh token has expired. Otherwise it
     * refreshes once now falls within getSecondsBeforeExpiryToRefresh of the auth token's expiry:
     * with 60 and an expiry at T, from T minus 60 s onward. Otherwise it does nothing.
     */
    protected void registerOrRefreshWithPrismIfRequired() throws GeneralSecurityException, DSTelemetryException, InterruptedException {
        if(prismAuthToken == null
                || prismRefreshToken == null
                || authExpiryTime == null
                || refreshExpiryTime == null
                || LocalDateTime.now().isAfter(refreshExpiryTime)){
            register();
        } else if(LocalDateTime.now().isAfter(authExpiryTime.minusSeconds(dsTelemetryConfiguration.getSecondsBeforeExpiryToRefresh()))){
            refresh();
        }
    }

    /**
     * Builds the encrypted token request once and reuses it across attempts, so an encryption
     * error is thrown at once without a retry. It allows as many attempts as ingest but waits
     * less: 200 ms, 400 ms, 800 ms. When attempts run out it throws, and sendBatchEvents treats
     * that as one failed ingest attempt.
     */
    protected void register() throws GeneralSecurityException, DSTelemetryException, InterruptedException{
        long registerDurationNanosecondsStart = System.nanoTime();
        log.debug("Registering with DS-Prism.");
        String registrationJson = gson.toJson(product);

        TokenRequest request = DSTelemetryPrismUtilities.encrypt(registrationJson,dsPrismConfiguration.getPublicKey());

        int retries = 0;
        registerRetries = new AtomicLong();
        registerDurationMilliseconds = new AtomicLong(0);
        while (retries <= dsTelemetryConfiguration.getMaxNumberOfRetries()) {
            long start = 0;
            try {
                start = System.nanoTime(); //capture time prism api call starts
                // handleRegisterRefresh throws when tokens are missing, so an incomplete response
                // is retried like a network error.
                handleRegisterRefresh(api.register(dsPrismConfiguration.getApikey(),request));
                log.debug("Successfully registered with DS-Prism. Duration: " + TimeUnit.SECONDS.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS) + "s");
                // Counts the attempts that failed before this success.
                registerRetries.set(retries);
                registerDurationMilliseconds.set(TimeUnit.MILLISECONDS.convert(System.nanoTime()-registerDurationNanosecondsStart, TimeUnit.NANOSECONDS));
                return;
            } catch (Exception e) {
                log.debug("Error during register. Duration: " + TimeUnit.SECONDS.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS) + "s", e);
                retries++;
                if (retries > dsTelemetryConfiguration.getMaxNumberOfRetries()) {
                    registerRetries.set(retries);
                    registerDurationMilliseconds.set(TimeUnit.MILLISECONDS.convert(System.nanoTime()-registerDurationNanosecondsStart, TimeUnit.NANOSECONDS));
                    throw new DSTelemetryException("Unable to register with DS-Telemetry Service.", e);
                }
                Thread.sleep((1L << retries) * 100L); //wait before retrying
            }
        }
    }

    /** Refreshes the DS-Prism JWT tokens using the current refresh token. */
    protected void refresh() throws GeneralSecurityException, DSTelemetryException, InterruptedException{
        // Uses the same request body and backoff as register, but the call is authorised with the
        // refresh token.
        long refreshDurationNanosecondsStart = System.nanoTime();
        log.debug("Refreshing DS-Prism JWT Token.");
        String registrationJson = gson.toJson(product);
        TokenRequest request = DSTelemetryPrismUtilities.encrypt(registrationJson, dsPrismConfiguration.getPublicKey());

        int retries = 0;
        refreshRetries = new AtomicLong(0);
        refreshDurationMilliseconds = new AtomicLong(0);
        while(retries <= dsTelemetryConfiguration.getMaxNumberOfRetries()) {
            long start = 0;
            try {
                start = System.nanoTime(); //capture time prism api call starts
                // Set on each attempt; sendBatchEvents puts the auth token back in this header
                // before ingesting.
                api.getApiClient().addDefaultHeader("Authorization", "Bearer " + prismRefreshToken);
                handleRegisterRefresh(api.refresh(dsPrismConfiguration.getApikey(), request));
                log.debug("Successfully refreshed tokens. Duration: " + TimeUnit.SECONDS.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS) + "s");
                refreshRetries.set(retries);
                refreshDurationMilliseconds.set(TimeUnit.MILLISECONDS.convert(System.nanoTime()-refreshDurationNanosecondsStart, TimeUnit.NANOSECONDS));
                return;
            } catch (Exception e) {
                log.debug("Error during refresh. Duration: " + TimeUnit.SECONDS.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS) + "s", e);
                retries++;
                if (retries > dsTelemetryConfiguration.getMaxNumberOfRetries()) {
                    refreshRetries.set(retries);
                    refreshDurationMilliseconds.set(TimeUnit.MILLISECONDS.convert(System.nanoTime()-refreshDurationNanosecondsStart, TimeUnit.NANOSECONDS));
                    throw new DSTelemetryException("Unable to refresh authentication with DS-Telemetry Service.", e);
                }
                // Waits 200 ms, 400 ms, 800 ms and so on between attempts.
                Thread.sleep((1L << retries) * 100L); //wait before retrying
            }
        }
    }

    /**
     * Helper method to process a response from prism register/refresh.
     * Sets the prism jwt tokens if response is valid, throws DSTelemetryException if response is invalid.
     *
     * @param response  Response from prism register/refresh call
     * @throws DSTelemetryException if the response or its tokens are missing
     */
    protected void handleRegisterRefresh(TokenResponse response) throws DSTelemetryException {
        // Tokens are stored before the null check, so a response missing either token leaves a
        // null field, and the next token check then registers from scratch.
        if(response!=null){
            prismAuthToken = response.getAuthToken();
            prismRefreshToken = response.getRefreshToken();
            if(prismAuthToken!=null && prismRefreshToken!=null){
                // Each expiry comes from that token's own exp claim.
                authExpiryTime = getExpiryTime(prismAuthToken);
                refreshExpiryTime = getExpiryTime(prismRefreshToken);
                log.debug("Successfully obtained JWT token from DS-Prism.");
                return;
            }
        }
        throw new DSTelemetryException("Invalid Register or Refresh response.");
    }

    /**
     * Retrieves the JWT tokens expiry time. Extracts the base64 encoded body and gets the Expiry
     * from the payload without computing the signature.
     *
     * @param tokenString a JWT token returned from DS-Prism on a successful register or refresh
     * @return LocalDateTime corresponding to the token expiry time
     * @throws DSTelemetryException if the token string cannot be parsed
     */
    protected LocalDateTime getExpiryTime(String tokenString) throws DSTelemetryException {
        // A limit of -1 keeps trailing empty strings, so a token ending in a period still gives
        // three parts; without it, "a.b." would split into two.
        String[] parts = tokenString.split("\\.", -1);
        if (parts.length != 3) {
            throw new DSTelemetryException("JWT malformed. Expected three base64 encoded sections separated by periods.");
        }

        // Rebuilds the header and payload with an empty signature section, the unsigned form that
        // parseClaimsJwt accepts, so the token's signature is not checked here.
        Claims claims = jwtParser.parseClaimsJwt(parts[0] + '.' + parts[1] + '.').getBody();
        Date exp = claims.getExpiration();
        // Converted in the system default zone so it compares correctly with LocalDateTime.now()
        // in registerOrRefreshWithPrismIfRequired.
        return exp.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    }


    /**
     * Makes at most two testConnection attempts on a separate client. Only ApiException and
     * ProcessingException are retried; other exceptions, such as proxy setup errors from
     * getInitializedApiClient, propagate at once. The final failure is rethrown unchanged.
     */
    protected void validatePrismEndPoint() throws Exception {
        int retries = 0;
        int maxRetries = 1;
        while(retries <= maxRetries){
            long start = 0;
            try {
                PrismApi prismApi = new PrismApi();
                prismApi.setApiClient(getInitializedApiClient());
                start = System.nanoTime(); //capture time prism api call starts
                prismApi.testConnection(dsPrismConfiguration.getApikey());
                log.debug("Successful testConnection. Duration: " + TimeUnit.SECONDS.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS) + "s");
                return;
            } catch (ApiException | ProcessingException e) {
                log.debug("Error during testConnection. Duration: " + TimeUnit.SECONDS.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS) + "s", e);
                retries++;
                if(retries > maxRetries) {
                    log.error("Invalid endpoint and api key combination: " + e);
                    throw e; //send back exception if retries exhausted
                }
                // Pauses briefly before the second attempt.
                Thread.sleep((2L ^ retries) * 100L);
            }
        }
    }

    /**
     * Builds a fresh client from the current configuration. Proxy port strings go through
     * Integer.parseInt, so a non-numeric port throws NumberFormatException rather than
     * DSTelemetryException.
     */
    protected ApiClient getInitializedApiClient() throws DSTelemetryException {
        ApiClient apiClient = new ApiClient()
                .setBasePath(dsPrismConfiguration.getUrlEndpoint())
                .addDefaultHeader("Content-Type", "application/json");

        ResteasyClientBuilder resteasyClientBuilder = new ResteasyClientBuilder().establishConnectionTimeout(prismConnectionTimeoutSeconds, TimeUnit.SECONDS);
        //apply proxy settings, if configured, to the http client
        ProxyConfiguration proxy = dsTelemetryConfiguration.getProxy();
        // Without a proxy, the client connects directly and uses only the connection timeout.
        if (proxy == null) {
            log.debug("DS-Telemetry not using a proxy");
            apiClient.setHttpClient(resteasyClientBuilder.build());
            return apiClient;
        } else {
            // Address, port and protocol must all be non-empty before a proxy is used.
            if(proxy.getIpAddress()==null || proxy.getIpAddress().isEmpty() || proxy.getPort()==null || proxy.getPort().isEmpty() || proxy.getProtocol()==null || proxy.getProtocol().isEmpty()) {
                throw new DSTelemetryException("Proxy must have a valid IP address, port and protocol. Proxy: " + proxy.toString());
            }
            resteasyClientBuilder.defaultProxy(proxy.getIpAddress(), Integer.parseInt(proxy.getPort()), proxy.getProtocol());
            // Credentials are all or nothing: both null means an open proxy, both non-empty means
            // an authenticated proxy, and any other mix, including empty strings, is rejected.
            if(proxy.getUsername()==null && proxy.getPassword()==null ) {
                log.debug("DS-Telemetry using an unauthenticated proxy " + proxy.toString());
                apiClient.setHttpClient(resteasyClientBuilder.build());
                return apiClient;
            } else if(proxy.getUsername()!=null && !proxy.getUsername().isEmpty() && proxy.getPassword()!=null && !proxy.getPassword().isEmpty()) {
                //authenticated proxy
                Credentials credentials = new UsernamePasswordCredentials(proxy.getUsername(), proxy.getPassword());
                CredentialsProvider credProvider = new BasicCredentialsProvider();
                // Credentials are scoped to the proxy host and port, so they are offered only to
                // the proxy.
                credProvider.setCredentials(new AuthScope(proxy.getIpAddress(), Integer.parseInt(proxy.getPort())), credentials);

                // ProxyAuthenticationStrategy lets the Apache client answer the proxy's
                // authentication challenge with those credentials.
                HttpClient httpClient = HttpClientBuilder
                        .create()
                        .setProxy(new HttpHost(proxy.getIpAddress(), Integer.parseInt(proxy.getPort())))
                        .setDefaultCredentialsProvider(credProvider)
                        .setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy())
                        .build();
                // Wrapping the Apache client in an engine makes the Resteasy client send its
                // requests through the proxy-aware client.
                ApacheHttpClient4Engine engine = new ApacheHttpClient4Engine(httpClient);

                ResteasyClient resteasyClient = resteasyClientBuilder.httpEngine(engine).build();
                resteasyClient.target(dsPrismConfiguration.getUrlEndpoint()).register(new BasicAuthentication(proxy.getUsername(), proxy.getPassword()));
                apiClient.setHttpClient(resteasyClient);
                log.debug("DS-Telemetry is using an authenticated proxy " + proxy.toString());
                return apiClient;
            } else {
                throw new DSTelemetryException("Missing credentials. DS-Telemetry cannot use authenticated proxy: " + proxy.toString());
            }
        }
    }


    /**
     * Reads the current per-batch fields, so it is only meaningful after sendBatchEvents. Register
     * and refresh values are null for a batch that made no such call.
     */
    protected DSTelemetryPublishBatchTelemetryEvent.Builder getPublishBatchTelemetryEventBuilder() throws DSTelemetryException {
        return new DSTelemetryPublishBatchTelemetryEvent.Builder()
                .withCategory("DSTelemetry")
                .withName("DSTelemetryPublishBatch")
                .withBatchSuccess(getBatchSuccess())
                .withBatchDurationMilliseconds(getBatchDurationMilliseconds())
                .withIngestRetries(getIngestRetries())
                .withRegisterRetries(getRegisterRetries())
                .withRefreshRetries(getRefreshRetries())
                .withRegisterDurationMilliseconds(getRegisterDurationMilliseconds())
                .withRefreshDurationMilliseconds(getRefreshDurationMilliseconds());
    }

    /**
     * Publishes through the telemetry singleton and returns its result unchanged.
     */
    protected boolean publishBatchTelemetryEvent() throws DSTelemetryException{
        return DSTelemetry.getInstance().publishTelemetryEvent(getPublishBatchTelemetryEventBuilder());

    }

    protected Product getProduct() {
        return product;
    }

    protected Source getSource() {
        return source;
    }

    protected DSPrismConfiguration getDsPrismConfiguration() {
        return dsPrismConfiguration;
    }

    protected DSTelemetryConfiguration getDSTelemetryConfiguration() {
        return dsTelemetryConfiguration;
    }



    protected boolean isEnabled() {
        return enabled;
    }

    /**
     * A running run() sees the change at its next batch boundary.
     */
    protected void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected boolean isRunning() {
        return isRunning;
    }

    /**
     * These return the live counters rather than snapshots, so callers see later updates.
     */
    protected AtomicLong getPublishedSuccessEventCount() {
        return publishSuccessEventCount;
    }

    protected AtomicLong getPublishedFailedEventCount() {
        return publishFailedEventCount;
    }

    protected AtomicLong getPublishSuccessRunCount() {
        return publishSuccessRunCount;
    }

    protected AtomicLong getPublishFailedRunCount() {
        return publishFailedRunCount;
    }

    protected AtomicLong getPublishStreamCount() {
        return publishStreamCount;
    }

    /**
     * These per-batch getters read fields that are first created by sendBatchEvents.
     */
    protected Boolean getBatchSuccess() {
        return batchSuccess.get();
    }

    protected Long getBatchDurationMilliseconds() {
        return batchDurationMilliseconds.longValue();
    }

    protected Long getIngestRetries() {
        return ingestRetries.longValue();
    }

    /**
     * Null when the current batch made no register call.
     */
    protected Long getRegisterRetries() {
        return registerRetries==null?null:registerRetries.longValue();
    }

    /**
     * Null when the current batch made no refresh call.
     */
    protected Long getRefreshRetries() {
        return refreshRetries==null?null:refreshRetries.longValue();
    }
    /**
     * Null when the current batch made no register call.
     */
    protected Long getRegisterDurationMilliseconds() {
        return registerDurationMilliseconds==null?null:registerDurationMilliseconds.longValue();
    }

    /**
     * Null when the current batch made no refresh call.
     */
    protected Long getRefreshDurationMilliseconds() {
        return refreshDurationMilliseconds==null?null:refreshDurationMilliseconds.longValue();
    }
}
