package com.pelsavio.ds.comms.oio;

import com.google.common.base.Preconditions;
import com.pelsavio.ds.comms.IAgentCommsFacade;
import com.pelsavio.ds.comms.metrics.AgentCommsFacadeMetricsRegistry;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up socket listening, TLS authentication and message communications 
 * using old-school I/O (OIO)
 *
 * <p>
 * <ol>
 * <li> Binds a {@link ServerSocket} to the listen port and invokes {@link ServerSocket#accept()} in loop
 * <li> Submits a task (i.e. a {@link Runnable} to invoke connection handler) for each accepted socket to the worker threadpool
 * <p>
 * The connection handler does the following:
 * <li> Waits for TLS handshake to complete and initial agent identity to be discovered  
 * <li> Upon successful agent auth is able to get back an instance of {@link AgentIdentity}
 * <li> Invokes callbacks (most notably for sending message) with a proxy for {@link SSLSocket}
 * <p>
 * This setup is suitable for use with multiple instances, each listening on a different port.
 */
public class AgentCommsFacade implements IAgentCommsFacade {
	public static class Builder {
		private boolean isFips = false;
		/**
		 * 0 means unset; setListenPort rejects 0, so build() can tell whether it was called.
		 */
		private int listenPort = 0;
		private ExecutorService workerThreadPool;
		private IConnectionEstablishedListener connEstabListener;
		private AgentCommsFacadeMetricsRegistry metricsRegistry;

		public Builder() {
		}

		public Builder setListenPort(int listenPort) {
			Preconditions.checkArgument(listenPort > 0 && listenPort <= 65535, "Port to listen is invalid");
			this.listenPort = listenPort;
			return this;
		}

		public Builder setWorkerThreadPool(ExecutorService workerThreadPool) {
			Preconditions.checkArgument(workerThreadPool != null, "Worker thread pool is null");
			this.workerThreadPool = workerThreadPool;
			return this;
		}

		public Builder setConnEstabListener(IConnectionEstablishedListener connEstabListener) {
			Preconditions.checkArgument(connEstabListener != null,"Connection established listener is null");
			this.connEstabListener = connEstabListener;
			return this;
		}

		public Builder setMetricsRegistry(AgentCommsFacadeMetricsRegistry metricsRegistry) {
			Preconditions.checkArgument(metricsRegistry != null, "Metrics registry cannot be null");
			this.metricsRegistry = metricsRegistry;
			return this;
		}

		public AgentCommsFacade build() {
			if (listenPort == 0) {
				throw new IllegalStateException("Port to listen is not set");
			}
			if (workerThreadPool == null) {
				throw new IllegalStateException("Worker thread pool is not set");
			}
			if (connEstabListener == null) {
				throw new IllegalStateException("Connection Established Listener is not set");
			}
			if (metricsRegistry == null) {
				throw new IllegalStateException("Metrics registry is not set");
			}

			logger.trace("Initialized X509 credential cache; isFIPS={}", isFips);

			AcceptThread acceptThread =
					new AcceptThread(workerThreadPool, listenPort, connEstabListener, metricsRegistry);
			logger.trace("Initialized accept thread");

			AgentCommsFacade facade = new AgentCommsFacade(acceptThread, metricsRegistry);
			// Every built facade gets a hook, whether started or not. stop() on an unstarted
			// facade throws, and the hook catches and logs it.
			registerShutdownHook(facade);
			logger.trace("Registered shutdown hook to stop Facade");

			return facade;
		}


		private void registerShutdownHook(AgentCommsFacade facade) {
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					facade.stop();
				} catch (Exception e) {
					logger.error("Failed to stop Facade", e);
				}
			}));
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(AgentCommsFacade.class);

	private final AcceptThread acceptThread;

	private final AgentCommsFacadeMetricsRegistry metricsRegistry;

	@Override
	public void start() {
		// A Thread can be started only once, so a stopped facade cannot be started again.
		acceptThread.start();
		metricsRegistry.start();
	}
	
	@Override
	public void stop() {
		// Throws IllegalStateException if the accept thread has not yet bound its port.
		acceptThread.shutdown();
		metricsRegistry.shutdown();
	}

	@Override
	public boolean isAlive() {
		// False before start() and after the accept loop has ended.
		return this.acceptThread.isAlive();
	}

	@Override
	public int getPort() {
		return this.acceptThread.getPort();
	}

	protected AgentCommsFacade(AcceptThread acceptThread, AgentCommsFacadeMetricsRegistry metricsRegistry) {
		this.acceptThread = acceptThread;
		this.metricsRegistry = metricsRegistry;
	}

}
