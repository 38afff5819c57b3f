package com.pelsavio.ds.integrity.util.tes;

import com.netflix.servo.annotations.DataSourceType;
import com.netflix.servo.annotations.Monitor;
import com.netflix.servo.annotations.MonitorTags;
import com.netflix.servo.monitor.BasicTimer;
import com.netflix.servo.monitor.MonitorConfig;
import com.netflix.servo.monitor.Monitors;
import com.netflix.servo.tag.TagList;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObjectBatchInsertList;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.Stats;
import com.pelsavio.ds.integrity.db.BaselineEntity;
import com.pelsavio.ds.integrity.db.BaselineEntityPeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.manager.core.events.JSONEvent;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Caches, per auto-tag rule, which host each baseline cmk belongs to, so repeated checks and saves
 * avoid a database select. One instance may be shared across threads, so every access to the cache
 * is synchronized on it.
 */
public class TrustedBaselineStore implements Serializable
{
	/*
	 * We only want to have one StoreStats object per vm
	 */
	private static final StoreStats STATS_INSTANCE = new StoreStats();

	public static class StoreStats
	{
		@MonitorTags
		private final TagList tags;

		StoreStats()
		{
			this.tags = Stats.get().getTags();
		}

		@Monitor(name = "TrustedBaselineHostCacheHits", type = DataSourceType.COUNTER)
		public final AtomicLong cacheHostHits = new AtomicLong(0L);

		@Monitor(name = "TrustedBaselineHostCacheMisses", type = DataSourceType.COUNTER)
		public final AtomicLong cacheHostMisses = new AtomicLong(0L);

		@Monitor(name = "TrustedBaselineCacheHits", type = DataSourceType.COUNTER)
		public final AtomicLong cacheHits = new AtomicLong(0L);

		@Monitor(name = "TrustedBaselineCacheMisses", type = DataSourceType.COUNTER)
		public final AtomicLong cacheMisses = new AtomicLong(0L);

		@Monitor(name = "TrustedBaselineCachePuts", type = DataSourceType.COUNTER)
		public final AtomicLong cachePuts = new AtomicLong(0L);

		public final BasicTimer selectQueryTimer = new BasicTimer(MonitorConfig.builder("TrustedBaselineSelectQueryTimer").build(), TimeUnit.NANOSECONDS);
	}

	static
	{
		Monitors.registerObject(STATS_INSTANCE);
	}

	private static final long serialVersionUID = 1L;

	protected static final Log log = LogFactory.getLog(TESStore.class);

	private LRUMap cache;

	private Integer autoTagRuleID;

	/**
	 * The LRUMap keeps at most maxCacheEntries entries and evicts the least recently used one when
	 * full. Commons Collections rejects a size below 1.
	 */
	public TrustedBaselineStore(Integer autoTagRuleID, int maxCacheEntries)
	{
		this.autoTagRuleID = autoTagRuleID;
		this.cache = new LRUMap(maxCacheEntries);
	}

	/**
	 * Returns true when the event's cmk is already baselined for some host other than the event's
	 * host. Returns false when the event has no usable cmk or no baseline exists for it.
	 */
	public boolean containsEventForOtherHost(JSONEvent event, TNSession session) throws SQLException
	{
		// grab the cmk
		byte[] cmk = null;

		if (event.containsProperty("Cmk") && event.containsProperty("Change"))
		{
			// The second argument is true only when the event's Change property equals 3.
			cmk = TESUtilities.getIsEntityCmk(event.getPropertyAsByteArray("Cmk"), 3 == event.getPropertyAsInteger("Change").intValue());
		}

		if (cmk == null)
		{
			return false;
		}

		HashHolder hashHolder = new HashHolder(cmk);

		// result
		boolean containsEventFromOtherHost = false;

		Integer eventHostId = event.getHostID();
		Integer foundHostId = null;

		// make sure the cache doesnt get updated while we are iterating over it in another thread
		synchronized (this.cache)
		{
			foundHostId = (Integer) this.cache.get(hashHolder);
		}

		if (foundHostId == null)
		{

			/*
			 * CACHE MISS
			 */

			STATS_INSTANCE.cacheHostMisses.getAndIncrement();

			String hexCmk = Hex.encodeHexString(cmk);

			long start = System.nanoTime();
			Criteria criteria = new Criteria();
			// check to see if the cmk currently exists and get the host id
			criteria.where("Cmk", hexCmk);
			// Baselines are scoped to this store's auto-tag rule. The same cmk under another rule
			// does not count.
			criteria.where(Where.Connector.AND, new Where("AutoTagRuleID", this.autoTagRuleID));
			List<BaselineEntity> baselineEntities = BaselineEntityPeer.doSelect(criteria, session);
			STATS_INSTANCE.selectQueryTimer.record(System.nanoTime() - start, TimeUnit.NANOSECONDS);
			if (baselineEntities.isEmpty())
			{
				// no baseline entity exists for this cmk
			}
			else
			{
				// there were results; the cmk belongs to another host unless
				// one of the baseline entities is associated to the event's host
				containsEventFromOtherHost = true;

				for (BaselineEntity entity : baselineEntities)
				{
					Integer entityHostId = entity.getHostID();

					// Each matching row overwrites the cached host. If the event's host is among
					// the rows, the break leaves that host cached. Otherwise the last row's host
					// stays cached.
					synchronized (this.cache)
					{
						// cache the host of the found baseline entity
						this.cache.put(hashHolder, entityHostId);

						STATS_INSTANCE.cachePuts.getAndIncrement();
					}

					if (eventHostId.equals(entityHostId))
					{
						// found the baseline entity for the host that created the event
						containsEventFromOtherHost = false;
						break;
					}
				}
			}
		}
		else
		{

			/*
			 * CACHE HIT
			 */

			STATS_INSTANCE.cacheHostHits.getAndIncrement();

			// Is the foundHostId something that is contrary to what the event[hostid] is??
			if (!foundHostId.equals(eventHostId))
				containsEventFromOtherHost = true;
		}

		return containsEventFromOtherHost;
	}

	/**
	 * Queues a baseline row for this cmk and host unless the cmk is already cached or already
	 * stored. Rows are added to baselineEntities and inserted in batches, not here.
	 */
	public void save(Integer hostID, byte[] isCmk, PersistentObjectBatchInsertList<BaselineEntity> baselineEntities, TNSession session) throws SQLException
	{
		HashHolder hashHolder = new HashHolder(isCmk);

		// make sure the cache doesnt get updated while we are iterating over it in another thread
		synchronized (this.cache)
		{
			if (this.cache.containsKey(hashHolder))
			{

				/*
				 * CACHE HIT
				 */

				STATS_INSTANCE.cacheHits.getAndIncrement();

				// already known; avoid i/o
				return;
			}
			else
			{

				/*
				 * CACHE MISS
				 */

				// drop this dude in the cache.
				this.cache.put(hashHolder, hostID);

				STATS_INSTANCE.cachePuts.getAndIncrement();
				STATS_INSTANCE.cacheMisses.getAndIncrement();
			}
		}

		String hexCmk = Hex.encodeHexString(isCmk);

		// check to see if the cmk currently exists
		Criteria criteria = new Criteria(new Where(new Where("AutoTagRuleID", this.autoTagRuleID), Where.Connector.AND, new Where("Cmk", hexCmk)));
		List<BaselineEntity> foundBaselineEntities;
		try
		{
			long start = System.nanoTime();
			foundBaselineEntities = BaselineEntityPeer.doSelect(criteria, session);
			STATS_INSTANCE.selectQueryTimer.record(System.nanoTime() - start, TimeUnit.NANOSECONDS);
			if (foundBaselineEntities.isEmpty())
			{
				// the query did not find the entity based on the cmk.. let's create a new one for it..
				BaselineEntity baselineEntity = new BaselineEntity();
				baselineEntity.setAutoTagRuleID(this.autoTagRuleID);
				baselineEntity.setCmk(hexCmk);
				baselineEntity.setHostID(hostID);

				// collect and insert all at once...
				baselineEntities.addWithThrow(baselineEntity, session);
			}
		}
		catch (SQLException e)
		{
			synchronized (this.cache)
			{
				this.cache.remove(hashHolder);
			}
			throw e;
		}
		if (!foundBaselineEntities.isEmpty())
		{
			// there were results; put them in our cache
			for (BaselineEntity entity : foundBaselineEntities)
			{
				Integer entityHostId = entity.getHostID();

				// make sure the cache doesnt get updated while we are iterating over it in another thread
				synchronized (this.cache)
				{
					// cache the host of the found baseline entity
					this.cache.put(hashHolder, entityHostId);

					STATS_INSTANCE.cachePuts.getAndIncrement();
				}
			}
		}
	}
}
