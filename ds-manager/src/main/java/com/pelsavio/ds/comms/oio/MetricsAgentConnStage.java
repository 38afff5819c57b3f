package com.pelsavio.ds.comms.oio;

import com.google.common.base.Preconditions;
import com.netflix.spectator.api.Id;
import com.netflix.spectator.api.Registry;
import com.netflix.spectator.api.Tag;
import com.pelsavio.ds.comms.AgentIdentity;
import com.pelsavio.ds.comms.CacheLoaderException;
import com.pelsavio.ds.comms.GenericCommsCache;
import com.pelsavio.ds.comms.IAgentMetricsConsumer;
import com.pelsavio.ds.comms.UnactivatedAgentException;
import com.pelsavio.ds.comms.UnsupportedAgentException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.DefaultBHttpClientConnection;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link IAgentConnStage} implementation to fetch metrics from the agent and
 * send it to the {@link IAgentMetricsConsumer}
 * 
 * <p>
 * This implementation checks whether a particular agent has been enabled for
 * fetching metrics (via a feature flag).
 * 
 * <p>
 * If feature flag is enabled, then it will ask the agent to send metrics. When
 * metrics are received, it is then sent to the consumer
 */
class MetricsAgentConnStage implements IAgentConnStage {
	protected static final long EVICTION_TIME = 10;
	protected static final TimeUnit EVICTION_UNIT = TimeUnit.MINUTES;
	protected static final long EVICTION_SIZE = 10000;
	private static final int DEFAULT_BUFFER_SIZE = 8192;
	private static final Logger logger = LoggerFactory.getLogger(MetricsAgentConnStage.class);
	private static final String OP_NAME = "GetAgentMetrics";
	private static final String HTTP_HEADER_PLATFORM = "Platform";
	private final IAgentMetricsConsumer agentMetricsConsumer;
	private final GenericCommsCache<AgentIdentity, Boolean> cache;
	private final int agentMetricsSocketTimeoutMs;
	private final Registry metricsRegistry;
	private final Id timerMetric;
	private final Id totalMetric;
	private final Id successMetric;
	private final Id unsupportedMetric;
	private final Id unsupportedUniqueMetric;
	private final Id sizeMetric;
	private final Id unactivatedMetric;
	private final Id cacheLoadMetric;
	private final Id networkMetric;
	private final Id cacheRetrievalMetric;
	private volatile boolean isAgentMetricsSupported = true;

	/**
	 * @param agentMetricsFeatureFlagCache The cache holding the feature flag per
	 *                                     agent
	 * @param agentMetricsConsumer         The implementation for retrieving the
	 *                                     metrics
	 * @param agentMetricsSocketTimeoutMs  The socket timeout
	 * @param metricsRegistry              The registry for this stage's own metrics
	 */
	protected MetricsAgentConnStage(GenericCommsCache<AgentIdentity, Boolean> agentMetricsFeatureFlagCache,
			IAgentMetricsConsumer agentMetricsConsumer, int agentMetricsSocketTimeoutMs, Registry metricsRegistry) {
		Preconditions.checkArgument(agentMetricsFeatureFlagCache != null, "Feature flag cache cannot be null");
		Preconditions.checkArgument(agentMetricsConsumer != null, "Agent metrics consumer cannot be null");
		Preconditions.checkArgument(metricsRegistry != null, "Metrics registry cannot be null");
		this.cache = agentMetricsFeatureFlagCache;
		this.agentMetricsConsumer = agentMetricsConsumer;
		this.agentMetricsSocketTimeoutMs = agentMetricsSocketTimeoutMs;
		this.metricsRegistry = metricsRegistry;
		timerMetric = metricsRegistry.createId("dscomms.connState.duration",
				Arrays.asList(Tag.of("name", MetricsAgentConnStage.class.getSimpleName())));
		totalMetric = metricsRegistry.createId("dscomms.connState.metrics.total");
		successMetric = metricsRegistry.createId("dscomms.connState.metrics.success");
		unsupportedMetric = metricsRegistry.createId("dscomms.connState.metrics.unSupported");
		unsupportedUniqueMetric = metricsRegistry.createId("dscomms.connState.metrics.unSupportedUnique");
		sizeMetric = metricsRegistry.createId("dscomms.connState.metrics.metricsSize");
		unactivatedMetric = metricsRegistry.createId("dscomms.connState.metrics.unActivated");
		cacheLoadMetric = metricsRegistry.createId("dscomms.connState.metrics.cache.exception");
		networkMetric = metricsRegistry.createId("dscomms.connState.metrics.network.exception");
		cacheRetrievalMetric = metricsRegistry.createId("dscomms.connState.metrics.cache.retrieval.exception");
	}

	@Override
	public void onEntry(SSLSocketProxy sslSocketProxy) throws AgentConnStageOnEntryException {
		AgentIdentity identity = sslSocketProxy.getIdentity();
		try {
			// ensure that there is an agent guid that we can use as a key
			if (identity == null || identity.getAgentGUID() == null) {
				throw new UnactivatedAgentException();
			}

			// check if an older agent has not already been marked as unsupported. we do
			// this to prevent overhead at checking the feature flag cache
			if (!this.isAgentMetricsSupported) {
				throw new UnsupportedAgentException(identity, OP_NAME);
			}

			long start = metricsRegistry.clock().monotonicTime();

			logger.trace("Evaluating feature flag, agent={}", identity);
			// check if metrics from agent is enabled for this agent/tenant
			if (!this.cache.get(identity)) {
				logger.trace("Feature is disabled, agent={}", identity);
				return;
			}
			logger.trace("Feature is enabled, requesting metrics ; agent={}", identity);
			// go request
			String metrics = getAgentMetrics(sslSocketProxy);
			metricsRegistry.counter(totalMetric).increment();

			// invoke the consumer using the metrics we got from the agent
			logger.trace("Got metrics from agent, invoking metrics consumer; agent={}", identity.getAgentGUID());
			this.agentMetricsConsumer.process(metrics);
			logger.trace("Invoked metrics consumer; agent={}", identity);

			metricsRegistry.counter(successMetric).increment();
			long end = metricsRegistry.clock().monotonicTime();
			// the monotonic clock reports nanoseconds
			metricsRegistry.timer(timerMetric).record((end - start), TimeUnit.NANOSECONDS);
		} catch (UnsupportedAgentException e) {
			if (this.isAgentMetricsSupported) {
				logger.trace("Will not request metrics again; agent={}", identity);
				this.isAgentMetricsSupported = false;
				metricsRegistry.counter(unsupportedUniqueMetric).increment();
			} else {
				logger.trace("Will not request metrics from agent; agent={}", identity);
			}
			metricsRegistry.counter(unsupportedMetric).increment();
			throw new AgentConnStageOnEntryException(e);
		} catch (UnactivatedAgentException e) {
			logger.trace("Agent is unactivated, will request metrics in the next heartbeat");
			metricsRegistry.counter(unactivatedMetric).increment();
			throw new AgentConnStageOnEntryException(e);
		} catch (CacheLoaderException e) {
			logger.debug("Failed to get agent metrics because could not read to cache; agent={}", identity);
			metricsRegistry.counter(cacheLoadMetric).increment();
			throw new AgentConnStageOnEntryException(e);
		} catch (HttpException | IOException e) {
			logger.debug("Failed to get agent metrics because of network error; agent={}", identity);
			metricsRegistry.counter(networkMetric).increment();
			throw new AgentConnStageOnEntryException(e);
		} catch (ExecutionException e) {
			logger.debug("Failed to get agent metrics because of failure in cache retrieval; agent={}", identity);
			metricsRegistry.counter(cacheRetrievalMetric).increment();
			throw new AgentConnStageOnEntryException(e);
		} finally {
			sslSocketProxy.close();
		}
	}

	/**
	 * Executes the metric request
	 * 
	 * @param socketProxy The socket for now metrics requests
	 * @return The metrics information as a JSON string
	 * @throws HttpException               Whenever the HTTP protocol fails or the
	 *                                     agent returns an unexpected response code
	 * @throws UnsupportedAgentException   Whenever the agent returns a 404
	 *                                     response code
	 * @throws UnactivatedAgentException   Whenever the agent is not activated
	 * @throws IOException                 Whenever a network error occurs
	 */
	private String getAgentMetrics(SSLSocketProxy socketProxy)
			throws HttpException, UnsupportedAgentException, UnactivatedAgentException, IOException {
		socketProxy.setSoTimeout(this.agentMetricsSocketTimeoutMs);

		// create HTTP basic connection
		DefaultBHttpClientConnection httpConn = new DefaultBHttpClientConnection(DEFAULT_BUFFER_SIZE);
		httpConn.bind(socketProxy);

		// send GET /Metrics
		BasicHttpEntity emptyEntity = new BasicHttpEntity();
		emptyEntity.setContentLength(0);
		BasicHttpEntityEnclosingRequest req = new BasicHttpEntityEnclosingRequest("GET", "/Metrics");
		req.setEntity(emptyEntity);
		httpConn.sendRequestHeader(req);
		httpConn.flush();
		logger.trace("Sent {}; agent={}", req, socketProxy.getIdentity());

		// read 200 response
		HttpResponse resp = httpConn.receiveResponseHeader();
		if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
			throw new UnsupportedAgentException(socketProxy.getIdentity(), OP_NAME);
		} else if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
			throw new UnactivatedAgentException();
		} else if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new HttpException("Agent returned error code=" + resp.getStatusLine().getStatusCode());
		}
		long contentLength = getContentLength(resp);
		if (contentLength != -1) {
			metricsRegistry.gauge(sizeMetric).set(contentLength);
		}
		// read entire 200 response to the end
		httpConn.receiveResponseEntity(resp);
		logger.trace("Recv {}, reading entity", resp.getStatusLine());

		// read response entity
		HttpEntity entity = resp.getEntity();
		String metrics = EntityUtils.toString(entity, StandardCharsets.UTF_8);

		String agentGUID = socketProxy.getIdentity().getAgentGUID().toString();
		String tenantGUID = socketProxy.getIdentity().getTenantGUID().toString();
		String agentVersion = null;
		String agentPlatform = null;

		if (resp.containsHeader("User-Agent")) {
			Header header = resp.getFirstHeader("User-Agent");
			if (header != null && header.getElements() != null && header.getElements().length > 0) {
				HeaderElement headerElem = header.getElements()[0];
				agentVersion = headerElem.getName();
			}
		}

		if (resp.containsHeader(HTTP_HEADER_PLATFORM)) {
			Header header = resp.getFirstHeader(HTTP_HEADER_PLATFORM);
			if (header != null && header.getElements() != null && header.getElements().length > 0) {
				HeaderElement headerElem = header.getElements()[0];
				agentPlatform = headerElem.getName();
			}
		}

		StringBuilder rootJson = new StringBuilder();
		rootJson.append("{\"agentGUID\": \"").append(agentGUID);
		rootJson.append("\", \"tenantGUID\": \"").append(tenantGUID);
		rootJson.append("\", \"agentVersion\": \"").append(escapeJsonString(agentVersion));
		rootJson.append("\", \"platform\": \"").append(escapeJsonString(agentPlatform));
		rootJson.append("\", \"metrics\": ").append(metrics);
		rootJson.append("}");

		return rootJson.toString();
	}

	private static String escapeJsonString(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private long getContentLength(HttpResponse resp) {
		if (resp.containsHeader("Content-Length")) {
			Header header = resp.getFirstHeader("Content-Length");
			if (header != null && header.getElements() != null && header.getElements().length > 0) {
				HeaderElement headerElem = header.getElements()[0];
				String s = headerElem.getName();
				try {
					return Long.parseLong(s);
				} catch (NumberFormatException e) {
					return -1;
				}
			}
		}
		return -1;
	}
}
