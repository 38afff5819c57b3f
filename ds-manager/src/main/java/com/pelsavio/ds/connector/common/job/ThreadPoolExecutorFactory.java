package com.pelsavio.ds.connector.common.job;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This is a factory that could be used to create thread pool executors with named daemon threads.
 *
 */
public class ThreadPoolExecutorFactory implements IThreadPoolExecutorFactory {
	
	private String serviceID;
	private String threadPrefix;
	private int maxThreadCount;
	private long maxThreadIdleTimeoutSecond;

	/**
	 * Initialize the factory
	 * @param serviceID
	 * @param threadPrefix
	 * @param maxThreadCount
	 * @param maxThreadIdleTimeoutSecond
	 * 			Maximum time that inactive thread will alive before being terminated.
	 */
	public ThreadPoolExecutorFactory(String serviceID, String threadPrefix, int maxThreadCount, long maxThreadIdleTimeoutSecond) {
		this.serviceID = serviceID;
		this.threadPrefix = threadPrefix;
		this.maxThreadCount = maxThreadCount;
		this.maxThreadIdleTimeoutSecond = maxThreadIdleTimeoutSecond;
	}

	@Override
	public ThreadPoolExecutor createThreadPoolExecutor() {
		String threadName = threadPrefix + "-" + serviceID;
		ThreadFactoryBuilder tFBuilder = new ThreadFactoryBuilder();
		// Threads are daemons named prefix-serviceID-N, for example
		// ConnectorJobConsumerWorker-svc-0, ConnectorJobConsumerWorker-svc-1.
		ThreadFactory tFactory = tFBuilder.setNameFormat(threadName + "-%d").setDaemon(true).build();
		// Core equals max because the queue is unbounded: extra threads beyond core would never
		// start, and submit is not rejected while the pool is running.
		ThreadPoolExecutor executorService = new ThreadPoolExecutor(
				maxThreadCount, 
				maxThreadCount, 
				maxThreadIdleTimeoutSecond, 
				TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), 
				tFactory);
		// Lets every idle thread exit after the timeout, since core equals max. The idle timeout
		// must be positive, or ThreadPoolExecutor throws IllegalArgumentException.
		executorService.allowCoreThreadTimeOut(true);
		return executorService;
	}

}
