/*
 * Builds the Netty pipeline for each new agent connection. The channel is tagged with a random
 * heartbeat id and its creation time, may get a sampled traffic tracer, then gets a TLS stage,
 * HTTP client stages and finally the ACTChannelHandler, which receives the collaborators held
 * here. The TLS stage depends on the configured client-hello delay: a non-zero delay makes the
 * channel act as TLS server behind polarity-switch and trusted-authorities handlers, and zero
 * makes it a TLS client. Instances come only from the nested Builder, since the constructor is
 * private. Handler order matters, because Netty passes inbound events through handlers in the
 * order they were added.
 */
package com.pelsavio.ds.comms.nio;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.SettableFuture;
import com.pelsavio.ds.comms.metrics.AgentCommsFacadeMetricsRegistry;
import com.pelsavio.ds.certs.CertificateAuthority;
import com.pelsavio.ds.comms.AgentIdentity;
import com.pelsavio.ds.comms.AgentVersion;
import com.pelsavio.ds.comms.DsmCommsFeatureFlags;
import com.pelsavio.ds.comms.GenericCommsCache;
import com.pelsavio.ds.comms.IAgentAuthenticatedListener;
import com.pelsavio.ds.comms.IAgentCommsTransport;
import com.pelsavio.ds.comms.IAgentMetricsConsumer;
import com.pelsavio.ds.comms.ITenantIdCallback;
import com.pelsavio.ds.comms.SSLConfiguration;
import com.pelsavio.ds.comms.config.IConfigProvider;
import com.pelsavio.ds.comms.http.HttpPostRequestDeflater;
import com.pelsavio.ds.comms.ssl.X509CredentialCache;
import com.pelsavio.ds.comms.trace.ITraceCollector;
import com.pelsavio.ds.comms.trace.TraceChannelHandler;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.security.GeneralSecurityException;
import java.security.Principal;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netty calls initChannel once per registered channel, so one instance and its final fields are
 * shared by every connection it sets up.
 */
public class AgentCommsFacadeChannelInitializer extends ChannelInitializer<Channel> {

	private static final Logger logger = LoggerFactory.getLogger(AgentCommsFacadeChannelInitializer.class);

	private final X509CredentialCache x509CredentialCache;
	private final SSLConfiguration sslConfiguration;
	private final int readTimeoutMs;
	private final int writeTimeoutMs;
	private final IAgentAuthenticatedListener<IAgentCommsTransport> agentAuthListener;
	private final AgentCommsFacadeMetricsRegistry metricsRegistry;
	private final GenericCommsCache<AgentIdentity, Boolean> agentMetricsFeatureFlag;
	private final IAgentMetricsConsumer consumer;
	private final CertificateAuthority certificateAuthority;
	private final AgentVersion minimumAgentVersionForCACert;
	private final ITenantIdCallback tenantIdCallback;
	private final IConfigProvider configProvider;
	private final ITraceCollector traceCollector;

	/**
	 * Shared by all instances and used only for trace sampling. java.util.Random is safe for
	 * concurrent use from several event-loop threads.
	 */
	private final static Random random = new Random();

	/**
	 * Called only from Builder.build(), which passes arguments in this same order, with
	 * writeTimeoutMs after the consumer. The optional collaborators arrive as null when the
	 * builder never set them.
	 */
	private AgentCommsFacadeChannelInitializer(X509CredentialCache x509CredentialCache,
			SSLConfiguration sslConfiguration, int readTimeoutMs,
			IAgentAuthenticatedListener<IAgentCommsTransport> agentAuthListener,
			AgentCommsFacadeMetricsRegistry metricsRegistry, GenericCommsCache<AgentIdentity, Boolean> featureFlag,
			IAgentMetricsConsumer consumer, int writeTimeoutMs,
			CertificateAuthority certificateAuthority, AgentVersion minimumAgentVersionForCACert,
			ITenantIdCallback tenantIdCallback, IConfigProvider configProvider, ITraceCollector traceCollector) {
		this.x509CredentialCache = x509CredentialCache;
		this.sslConfiguration = sslConfiguration;
		this.readTimeoutMs = readTimeoutMs;
		this.agentAuthListener = agentAuthListener;
		this.metricsRegistry = metricsRegistry;
		this.agentMetricsFeatureFlag = featureFlag;
		this.consumer = consumer;
		this.writeTimeoutMs = writeTimeoutMs;
		this.certificateAuthority = certificateAuthority;
		this.minimumAgentVersionForCACert = minimumAgentVersionForCACert;
		this.tenantIdCallback = tenantIdCallback;
		this.configProvider = configProvider;
		this.traceCollector = traceCollector;
	}

	@Override
	protected void initChannel(Channel agentChannel) throws Exception {
		// Counts every channel initialization, one per accepted connection.
		metricsRegistry.counter("dscomms.acceptthread.accept").increment();

		// A random UUID is 36 characters and its four hyphens are removed, so the id is 32 hex
		// characters.
		String heartbeatID = UUID.randomUUID().toString().replace("-", "");
		agentChannel.attr(AttributeKeys.HEARTBEAT_ID).set(heartbeatID);
		agentChannel.attr(AttributeKeys.CONNECTION_CREATED_AT).set(System.currentTimeMillis());

		// The flag value acts as a percentage. nextInt(100) yields 0 to 99, so a flag of 25 traces
		// the values 0 to 24, about a quarter of connections. The default of 0 never traces, and
		// 100 or more always traces. The flag is read even when traceCollector is null, because
		// the null check comes second.
		boolean isTrace = (random.nextInt(100) <
				FeatureFlagClient.instance().intVariation(DsmCommsFeatureFlags.STEAKSAUCE_TRAFFIC_TRACER_ENABLED.getKey(), 0, 0)
				&& traceCollector != null);
		if (isTrace) {
			TraceChannelHandler traceHandler = new TraceChannelHandler(traceCollector, metricsRegistry);
			// Added before the TLS stage, so the tracer sits nearest the socket and sees traffic
			// before it is decrypted.
			agentChannel.pipeline().addLast(traceHandler);
		}

		// Add in the pipeline the SSL handler. If is the server case, we need to also add a polarity switch handler
		// to determine which side initiates the TLS handshake
		addSslHandler(agentChannel, x509CredentialCache, sslConfiguration, metricsRegistry);

		// Upper bound for an aggregated HTTP message, configurable
		int maxHttpContentLength = configProvider.getConfigItemAsInt("maxHttpResponseLength", 262144000);
		// HttpClientCodec means this side writes HTTP requests and reads responses, even when it
		// acts as TLS server. Inbound data flows timeout, codec, decompressor, then aggregator, so
		// the aggregator's limit applies to decompressed content. The default limit of 262144000
		// bytes is 250 MiB.
		agentChannel.pipeline().addLast(
				new ReadTimeoutHandler(readTimeoutMs, TimeUnit.MILLISECONDS),
				new HttpClientCodec(),
				new HttpPostRequestDeflater(metricsRegistry),
				new HttpContentDecompressor(),
				new HttpObjectAggregator(maxHttpContentLength));

		// Added last, so it receives aggregated messages. It is registered by name so it can be
		// looked up in the pipeline. isTrace tells it whether this connection was sampled for
		// tracing.
		agentChannel.pipeline().addLast("actChannelHandler",
				new ACTChannelHandler(agentAuthListener, readTimeoutMs, sslConfiguration,
						metricsRegistry, agentMetricsFeatureFlag, consumer, writeTimeoutMs,
						certificateAuthority, minimumAgentVersionForCACert, tenantIdCallback, configProvider,
						isTrace));

		// Logs the whole pipeline description at trace level, which is useful for checking handler
		// order.
		logger.trace("Pipeline contains {}; channelId={}",
				agentChannel.pipeline(), agentChannel.id());
		logger.debug("Initialized channel pipeline, localAddresss={}, remoteAddress={}, config={}",
				agentChannel.localAddress(), agentChannel.remoteAddress(), agentChannel.config());
	}

	/**
	 * Adds an SSL/TLS handler with the appropriate x509 credentials to the pipeline of the provided agent channel.
	 */
	private static void addSslHandler(Channel agentChannel, X509CredentialCache x509CredentialCache,
									  SSLConfiguration sslConfiguration, AgentCommsFacadeMetricsRegistry metricsRegistry) throws GeneralSecurityException {
		// Assigned in exactly one of the two branches below and then added to the pipeline after
		// any handlers that the branch added.
		SslHandler sslHandler;
		// The client-hello delay alone picks the TLS role. Any non-zero value, negative ones
		// included, selects the server role.
		if (sslConfiguration.getClientHelloDelayMs() != 0) {
			logger.trace("Acting as TLS server with polarity switch handler in pipeline; channelId={}", agentChannel.id());
			agentChannel.pipeline().addLast(new TLSPolaritySwitchHandler(x509CredentialCache, sslConfiguration,
					metricsRegistry));
			// TrustedAuthoritiesHandler supplies the trusted CA principals used by the server SSL handler
			SettableFuture<List<Principal>> trustedPrincipalsPromise = SettableFuture.create();
			// The same promise object goes to this handler and to the server SSL handler built
			// next, which links the two.
			agentChannel.pipeline().addLast(new TrustedAuthoritiesHandler(trustedPrincipalsPromise, metricsRegistry));
			sslHandler = SSLHandlerFactory.buildServerSSLHandler(x509CredentialCache, trustedPrincipalsPromise,
					sslConfiguration);
		} else {
			logger.trace("Acting as a TLS client; channelId={}", agentChannel.id());
			// Only the client path is counted here. Server-path metrics are left to the handlers
			// that receive the registry.
			metricsRegistry.counter("dscomms.tls.client").increment();
			sslHandler = SSLHandlerFactory.buildClientSSLHandler(x509CredentialCache, sslConfiguration);
		}

		// Registered under the configured name, after the polarity-switch and trusted-authorities
		// handlers when they are present.
		agentChannel.pipeline().addLast(sslConfiguration.getSslHandlerName(), sslHandler);
	}

	/**
	 * Builder class for AgentCommsFacadeChannelInitializer.
	 */
	public static class Builder {
		private X509CredentialCache x509CredentialCache;

		private SSLConfiguration sslConfiguration;

		/**
		 * 600_000 ms is ten minutes. It is passed both to the pipeline's ReadTimeoutHandler and to
		 * ACTChannelHandler.
		 */
		private int readTimeoutMs = 600_000;

		/**
		 * Also ten minutes. Only ACTChannelHandler receives it, because the pipeline has no
		 * write-timeout handler.
		 */
		private int writeTimeoutMs = 600_000;

		private IAgentAuthenticatedListener<IAgentCommsTransport> agentAuthListener;

		private AgentCommsFacadeMetricsRegistry metricsRegistry;

		private GenericCommsCache<AgentIdentity, Boolean> agentMetricsFeatureFlag;

		private IAgentMetricsConsumer agentMetricsConsumer;

		private CertificateAuthority certificateAuthority;

		private AgentVersion minimumAgentVersionForCACert;

		private ITenantIdCallback tenantIdCallback;

		private IConfigProvider configProvider;

		/**
		 * Optional. Left null, it disables tracing, because initChannel requires a non-null
		 * collector.
		 */
		private ITraceCollector traceCollector;

		public Builder setX509CredentialCache(X509CredentialCache x509CredentialCache) {
			// Each of these setters rejects null with IllegalArgumentException and returns the
			// builder for chaining.
			Preconditions.checkArgument(x509CredentialCache != null);
			this.x509CredentialCache = x509CredentialCache;
			return this;
		}
		public Builder setSSLConfiguration(SSLConfiguration sslConfiguration) {
			Preconditions.checkArgument(sslConfiguration != null);
			this.sslConfiguration = sslConfiguration;
			return this;
		}
		public Builder setReadTimeoutMs(int readTimeoutMs) {
			// Zero is accepted here, while the write timeout below must be strictly positive.
			Preconditions.checkArgument(readTimeoutMs >= 0);
			this.readTimeoutMs = readTimeoutMs;
			return this;
		}
		public Builder setWriteTimeoutMs(int writeTimeoutMs) {
			Preconditions.checkArgument(writeTimeoutMs > 0);
			this.writeTimeoutMs = writeTimeoutMs;
			return this;
		}
		public Builder setAgentAuthListener(IAgentAuthenticatedListener<IAgentCommsTransport> agentAuthListener) {
			Preconditions.checkArgument(agentAuthListener != null);
			this.agentAuthListener = agentAuthListener;
			return this;
		}
		public Builder setMetricsRegistry(AgentCommsFacadeMetricsRegistry metricsRegistry) {
			Preconditions.checkArgument(metricsRegistry != null);
			this.metricsRegistry = metricsRegistry;
			return this;
		}
		public Builder setAgentMetricsFeatureFlag(GenericCommsCache<AgentIdentity,Boolean> agentMetricsFeatureFlag) {
			Preconditions.checkArgument(agentMetricsFeatureFlag != null);
			this.agentMetricsFeatureFlag = agentMetricsFeatureFlag;
			return this;
		}
		public Builder setAgentMetricsConsumer(IAgentMetricsConsumer agentMetricsConsumer) {
			Preconditions.checkArgument(agentMetricsConsumer != null);
			this.agentMetricsConsumer = agentMetricsConsumer;
			return this;
		}
		public Builder setCertificateAuthority(CertificateAuthority certificateAuthority) {
			Preconditions.checkArgument(certificateAuthority != null);
			this.certificateAuthority = certificateAuthority;
			return this;
		}
		public Builder setMinimumAgentVersionForCACert(AgentVersion minimumAgentVersionForCACert) {
			Preconditions.checkArgument(minimumAgentVersionForCACert != null);
			this.minimumAgentVersionForCACert = minimumAgentVersionForCACert;
			return this;
		}
		public Builder setTenantIdCallback(ITenantIdCallback tenantIdCallback) {
			Preconditions.checkArgument(tenantIdCallback != null);
			this.tenantIdCallback = tenantIdCallback;
			return this;
		}
		public Builder setConfigProvider(IConfigProvider configProvider) {
			Preconditions.checkArgument(configProvider != null);
			this.configProvider = configProvider;
			return this;
		}
		public Builder setTraceCollector(ITraceCollector traceCollector) {
			// Unlike the other setters, this one accepts null, which turns tracing off.
			this.traceCollector = traceCollector;
			return this;
		}


		/**
		 * Only five collaborators are checked. The feature-flag cache, metrics consumer,
		 * certificate authority, minimum agent version and tenant callback may still be null here
		 * if never set. Each call returns a new instance, so the builder can be reused.
		 */
		public AgentCommsFacadeChannelInitializer build() {
			Preconditions.checkArgument(x509CredentialCache != null, "Must set X509CredentialCache");
			Preconditions.checkArgument(sslConfiguration != null, "Must set SSLConfiguration");
			Preconditions.checkArgument(metricsRegistry != null, "Must set metrics registry");
			Preconditions.checkArgument(agentAuthListener != null, "Must set Agent auth listener");
			// The config provider is required because initChannel reads the HTTP content limit
			// from it for every connection.
			Preconditions.checkArgument(configProvider != null, "Must set config provider");

			return new AgentCommsFacadeChannelInitializer(x509CredentialCache, sslConfiguration,
					readTimeoutMs, agentAuthListener, metricsRegistry, agentMetricsFeatureFlag,
					agentMetricsConsumer, writeTimeoutMs, certificateAuthority, minimumAgentVersionForCACert,
					tenantIdCallback, configProvider, traceCollector);
		}
	}
}
