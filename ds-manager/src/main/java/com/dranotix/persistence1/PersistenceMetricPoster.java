/*
 * Records per-query counts and durations in Redis sorted sets, lists and counters, grouped into
 * one-minute and fifteen-minute time buckets. postMetric passes each post to a bounded thread
 * pool, whose job writes through withJedis. withJedis derives bucket names from the query's
 * original time and, on any failure, starts a one-minute hold-off during which new posts are
 * counted as dropped instead of queued. Queue overflow, hold-off and failed posts all add to
 * droppedCount, which the monitoring timer writes to Redis each minute once startMonitoring is
 * called.
 */
package com.dranotix.persistence1;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Posts metrics corresponding to executed queries to a redis server.
 * <p>
 * Aggregates query counts by query source (traceback) and query target (table)
 */
public class PersistenceMetricPoster
{
	private static final Log log = LogFactory.getLog(PersistenceMetricPoster.class);

	/**
	 * Bucket widths in milliseconds: 900000 for fifteen minutes and 60000 for one minute.
	 */
	private static final long FIFTEEN_MINUTE_BUCKET_SIZE = 1000L * 60L * 15L;
	private static final long ONE_MINUTE_BUCKET_SIZE = 1000L * 60L;
	private static final long HOLD_OFF_DURATION_MS = 1000L * 60L;
	private static final long MONITOR_DELAY_MS = 1000L;
	private static final long MONITOR_PERIOD_MS = 1000L * 60L;

	private static final int CORE_THREAD_POOL_SIZE = 10;
	private static final int MAX_THREAD_POOL_SIZE = 50;
	private static final int IDLE_TIMEOUT = 10;
	private static final TimeUnit IDLE_TIMEOUT_UNITS = TimeUnit.SECONDS;
	private static final int QUEUE_CAPACITY = 1000;

	private final Clock clock;
	private final long maxMetricsCount;
	private final JedisPool jedisPool;
	private final ThreadPoolExecutor threadPoolExecutorService;

	/**
	 * Posts are skipped until this instant; it starts at EPOCH, so there is no hold-off before the
	 * first failure.
	 */
	private final AtomicReference<Instant> holdOffUntil = new AtomicReference<Instant>(Instant.EPOCH);
	/**
	 * Largest queue delay and post duration seen so far, written by pool threads; each new maximum
	 * is logged at info level.
	 */
	private volatile long longestPostDelay;
	private volatile long longestPostDuration;
	private AtomicLong droppedCount = new AtomicLong(0);

	private final Timer monitoringTimer;

	public PersistenceMetricPoster(String metricsServer, int metricsPort, long max)
	{
		this(metricsServer, metricsPort, max, Clock.systemUTC());
	}

	public PersistenceMetricPoster(String metricsServer, int metricsPort, long max, Clock clock)
	{
		this.maxMetricsCount = max;
		this.clock = clock;
		this.jedisPool = new JedisPool(metricsServer, metricsPort);
		// Ten core threads, up to fifty; ThreadPoolExecutor starts threads beyond the core only
		// when the 1000-slot queue is full, and once that is saturated the handler counts the job
		// as dropped instead of throwing.
		this.threadPoolExecutorService = new ThreadPoolExecutor(CORE_THREAD_POOL_SIZE, MAX_THREAD_POOL_SIZE, IDLE_TIMEOUT, IDLE_TIMEOUT_UNITS,
				new ArrayBlockingQueue<>(QUEUE_CAPACITY), runnable -> {
					Thread t = new Thread(runnable, "PersistenceMetricPosterThread");
					t.setDaemon(true);
					return t;
				},
				(runnable, executor) -> {
					log.debug("Could not execute metrics post job: queue overflowed");
					droppedCount.incrementAndGet();
				});
		// Core threads also exit after ten idle seconds, so an idle poster holds no threads;
		// daemon threads do not keep the JVM alive.
		this.threadPoolExecutorService.allowCoreThreadTimeOut(true);
		this.monitoringTimer = new Timer("PersistenceMetricPosterMonitor", true);
	}

	/**
	 * Record that a query was executed
	 *
	 * @param traceback data corresponding to the query
	 * @param queryDuration duration of the query
	 */
	public void postMetric(QueryTracebackData traceback, long queryDuration)
	{
		// A post with no traceback or no key is ignored and not counted as dropped.
		if (traceback != null && traceback.getKey() != null)
		{
			// Captured on the caller's thread, so buckets reflect when the query was recorded and
			// postDelay measures how long the job waited in the queue.
			final Instant originalTime = clock.instant();
			// During a hold-off, up to one minute after the last failure, posts are counted as
			// dropped without being queued.
			if (originalTime.isAfter(holdOffUntil.get()))
			{
				threadPoolExecutorService.execute(() -> {
					final Instant start = clock.instant();
					final long postDelay = Duration.between(originalTime, start).toMillis();
					if (postDelay > longestPostDelay)
					{
						longestPostDelay = postDelay;
						log.info("Longest metrics delay to date took " + postDelay + " milliseconds");
					}
					boolean postSuccess = withJedis(originalTime, (pipeline, oneMinuteBucketName, fifteenMinuteBucketName) -> {
						pipeline.zincrby("database-table-duration:1min:" + oneMinuteBucketName, queryDuration, traceback.getTableName());
						pipeline.zincrby("database-table-duration:15min:" + fifteenMinuteBucketName, queryDuration, traceback.getTableName());
						pipeline.zincrby("database-table-counts:1min:" + oneMinuteBucketName, 1, traceback.getTableName());
						pipeline.zincrby("database-table-counts:15min:" + fifteenMinuteBucketName, 1, traceback.getTableName());
						pipeline.zincrby("database-query-counts:1min:" + oneMinuteBucketName, 1, traceback.getKey());
						pipeline.zincrby("database-query-counts:15min:" + fifteenMinuteBucketName, 1, traceback.getKey());
						pipeline.zincrby("database-query-duration:1min:" + oneMinuteBucketName, queryDuration, traceback.getKey());
						pipeline.zincrby("database-query-duration:15min:" + fifteenMinuteBucketName, queryDuration, traceback.getKey());

						// LPUSH adds at the head and LTRIM keeps indexes 0 through maxMetricsCount
						// inclusive, so a max of 99 keeps the 100 most recent durations.
						final String durationKey = "database-query-duration:recent:" + traceback.getKey();
						pipeline.lpush(durationKey, String.valueOf(queryDuration));
						pipeline.ltrim(durationKey, 0, maxMetricsCount);

						if (traceback.getTraceback() != null)
						{
							// Each post with the same key overwrites this value, so only the
							// latest traceback text is kept.
							pipeline.set("database-query-traceback:" + traceback.getKey(), traceback.getTraceback());
						}

						pipeline.incr("database-metrics-posted:1min:" + oneMinuteBucketName);
						pipeline.incr("database-metrics-posted:15min:" + fifteenMinuteBucketName);
					});
					final long postDuration = Duration.between(start, clock.instant()).toMillis();
					if (postDuration > longestPostDuration)
					{
						longestPostDuration = postDuration;
						log.info("Longest metrics post to date took " + postDuration + " milliseconds");
					}
					if (!postSuccess)
					{
						droppedCount.incrementAndGet();
					}
				});
			}
			else
			{
				droppedCount.incrementAndGet();
			}
		}
	}

	/**
	 * Report when posts have been dropped
	 * <p>
	 * Instrumented metrics post locations:
	 * <ul>
	 * <li>queue has exceeded capacity</li>
	 * <li>connection to backend has frozen or failed</li>
	 * </ul>
	 */
	public void startMonitoring()
	{
		// The first run comes after one second, then every sixty seconds; after stopMonitoring the
		// Timer is cancelled, and scheduling on it again throws IllegalStateException.
		this.monitoringTimer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				// getAndSet(0) takes this period's drops in one step, so concurrent increments
				// count toward the next period; on failure they are added back and sent with a
				// later run.
				final long droppedThisPeriod = droppedCount.getAndSet(0);
				boolean success = withJedis(clock.instant(), (pipeline, oneMinuteBucketName, fifteenMinuteBucketName) -> {
					pipeline.incrBy("database-metrics-dropped:1min:" + oneMinuteBucketName, droppedThisPeriod);
					pipeline.incrBy("database-metrics-dropped:15min:" + fifteenMinuteBucketName, droppedThisPeriod);
				});
				if (!success)
				{
					droppedCount.addAndGet(droppedThisPeriod);
				}
			}
		}, MONITOR_DELAY_MS, MONITOR_PERIOD_MS);
	}

	public void stopMonitoring()
	{
		this.monitoringTimer.cancel();
	}

	private boolean withJedis(Instant at, JedisMetricsTask task)
	{
		final long millis = at.toEpochMilli();
		// Bucket names are the window start in epoch milliseconds; for millis 1000000 the
		// one-minute bucket is 960000 and the fifteen-minute bucket is 900000.
		final String oneMinuteBucketName = String.valueOf(millis - (millis % ONE_MINUTE_BUCKET_SIZE));
		final String fifteenMinuteBucketName = String.valueOf(millis - (millis % FIFTEEN_MINUTE_BUCKET_SIZE));
		// The pipeline closes before the connection goes back to the pool, and exceptions from the
		// task or from closing reach the catch below.
		try (Jedis jedis = jedisPool.getResource();
				Pipeline pipeline = jedis.pipelined())
		{
			task.run(pipeline, oneMinuteBucketName, fifteenMinuteBucketName);
		} catch (IOException | JedisException exception)
		{
			log.warn("Failed sending metrics to server", exception);
			// Any failure, including one from the monitoring task, starts a one-minute hold-off
			// for new posts.
			holdOffUntil.set(clock.instant().plus(HOLD_OFF_DURATION_MS, ChronoUnit.MILLIS));
			return false;
		}
		return true;
	}

	private interface JedisMetricsTask
	{
		void run(Pipeline pipeline, String oneMinuteBucketName, String fifteenMinuteBucketName);
	}

}
