package com.pelsavio.ds.integrity.util.tes;

import com.dranotix.manager.core.db.AutoTagRule;
import com.dranotix.manager.core.db.AutoTagRulePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObjectBatchInsertList;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.db.BaselineEntity;
import com.pelsavio.ds.integrity.db.Entity;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingHidden;
import com.pelsavio.ds.platform.objects.mt.MultiTenantCache;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.manager.core.events.JSONEvent;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Facade for handling Trusted Baseline AutoTag rules.
 */
public class TrustedBaselineFacade {
	
	protected static final Log log = LogFactory.getLog(TrustedBaselineFacade.class);
	
	/**
	 * The size reported for each tenant is the number of rule stores it holds.
	 */
	private static MultiTenantCache<TenantBaselineCache> cache = new MultiTenantCache<TenantBaselineCache>("trustedBaselineFacade", 
			baselineCache -> {return baselineCache.ruleToStoreMap.size();});

	/**
	 * Get the cache object for the given tenant.
	 * @param tenantInfo the tenant of the event's connector
	 * @return cache object for the tenant
	 */
	private static TenantBaselineCache getTenantBaselineCache(TenantInfo tenantInfo) {
		TenantBaselineCache c = cache.get(tenantInfo);
		if (c == null) {
			c = new TenantBaselineCache();
			// Same race handling as above: the thread that loses uses the cache already stored, so
			// all threads for a tenant share one object.
			TenantBaselineCache otherCache = cache.putIfAbsent(tenantInfo, c);
			if (otherCache != null) {
				// current thread lost on race
				c = otherCache;
			}
		}
		return c;
	}

	/**
	 * Initialize the given tenant baselined cache by loading and initializing all of its AutoTagRules.
	 * @param baselineCache the tenant's cache object
	 * @param session a tenant specific session that the tenant can use to initialize its AutoTagRules
	 * @throws SQLException
	 */
	private static void initialize(TenantBaselineCache baselineCache, TNSession session) throws SQLException {
		List<AutoTagRule> rules = AutoTagRulePeer.doSelect(new Criteria(new Where("CriteriaType",new Integer(4))), session);
		for (AutoTagRule r : rules) {
			try {
				// The setting is read inside the try, so a failure skips only that rule, and the
				// other rules still get stores.
				int maxCacheEntries = Settings.loadSystemSettingAsInt(IntegritySettingHidden.maxTrustedBaselineCacheEntries, session);
				baselineCache.ruleToStoreMap.putIfAbsent(r.getAutoTagRuleID(), new TrustedBaselineStore(r.getAutoTagRuleID(), maxCacheEntries));
			} catch (Exception ex) {
				log.error("Could not create TES Store for AutoTagRule " + r.getName(), ex);
			}
		}
		// Set even when some rules failed. Those rules are then created on demand in
		// getBaselineStore instead of rerunning initialize.
		baselineCache.initialized = true;
	}
	
	
	/**
	 * Does store for the given AutoTagID already have an entry for the given events object?
	 * @param autoTagRuleID The ID of the AutoTagRule in question.
	 * @param event The event to check.
	 * @param session The connection.
	 * @return True if the store contains an entry for the current events entity.
	 * @throws SQLException
	 */
	public static boolean containsEventForOtherHost(Integer autoTagRuleID, JSONEvent event,TNSession session) throws SQLException {
		try {
			TrustedBaselineStore store = getBaselineStore(autoTagRuleID, session);
			// Any failure, including SQLException, is logged and reported as not contained.
			return store.containsEventForOtherHost(event, session);
		} catch (Exception ex) {
			log.error("Could not access Trusted Baseline Store for AutoTag Rule with ID " + autoTagRuleID, ex);
			return false;
		}
	}
	
	/**
	 * Retrieve the tenant's baseline cache by the given AutoTagRule ID number.
	 * Initialize the tenant's cache if it is not already initialized.
	 * @param autoTagRuleID the ID of the requested AutoTagRule
	 * @param session a connection for the tenant receiving the event from the connector
	 * @return the baseline entity store for the given AutoTagRule
	 * @throws SQLException
	 */
	private static TrustedBaselineStore getBaselineStore(Integer autoTagRuleID, TNSession session) throws SQLException {
		TenantBaselineCache baselineCache = getTenantBaselineCache(session.getTenantInfo());

		if (!baselineCache.initialized) {
			initialize(baselineCache, session);
		}
		TrustedBaselineStore store = baselineCache.ruleToStoreMap.get(autoTagRuleID);
		// Covers rules added after initialization and rules whose store failed to build during it.
		// The rule's existence is not checked here.
		if (store == null) { // create new TrustedBaselineStore for the given AutoTagRule
			int maxCacheEntries = Settings.loadSystemSettingAsInt(IntegritySettingHidden.maxTrustedBaselineCacheEntries, session);
			store = new TrustedBaselineStore(autoTagRuleID, maxCacheEntries);
			TrustedBaselineStore otherStore = baselineCache.ruleToStoreMap.putIfAbsent(autoTagRuleID, store);
			if (otherStore != null) {
				// current thread lost on race
				store = otherStore;
			}
		} // else the store exists already
		return store;
	}
	
	/**
	 * Remove a rule from the cache.
	 * @param autoTagRuleID
	 */
	public static void removeRule(Integer autoTagRuleID, TenantInfo tenantInfo) {
		TenantBaselineCache baselineCache = getTenantBaselineCache(tenantInfo);
		if (!baselineCache.initialized) {
			// not initialized <=> the rule is not in the cache
			return;
		}
		// Only the in-memory store is dropped; nothing in the database changes.
		baselineCache.ruleToStoreMap.remove(autoTagRuleID);
	}
			
	/**
	 * Saves an Entity snapshot to the per-rule Trusted Baseline Store for the given AutoTag Rule identifier.
	 * @param autoTagRuleID the ID of the baseline AutoTagRule. 
	 * @param hostID The Integrity source ID for the collection.
	 * @param dsmEntity The Entity for which endpoints baselines/snapshot is generated.
	 * @throws SQLException
	 */
	public static void save(Integer autoTagRuleID, Integer hostID, Entity dsmEntity, PersistentObjectBatchInsertList<BaselineEntity> baselineEntities,  TNSession session) throws SQLException {
		TrustedBaselineStore store = getBaselineStore(autoTagRuleID, session);
		// Stores the entity's current CMK.
		store.save(hostID, dsmEntity.getCmk(), baselineEntities, session);
	}
	
	/**
	 * Saves the entity of a deletion event to the per-rule Trusted Baseline Store for
	 * the given AutoTag Rule identifier.
	 * 
	 * @param event An Integrity Event with a deletion ChangeType.
	 * @param session a connection for the tenant receiving the event from the connector
	 */
	public static void saveBaselineOnDeletionEvent(Integer autoTagRuleID, Integer hostID, JSONEvent event, PersistentObjectBatchInsertList<BaselineEntity> baselineEntities,  TNSession session) throws SQLException {
		// Only events whose Change is 3 are handled; all others are ignored.
		if (event.getPropertyAsInteger("Change")==3) {

			TrustedBaselineStore store = getBaselineStore(autoTagRuleID, session);
				// The CMK is derived in deletion form: SHA-1 of the was CMK plus "DELETED". It is
				// null when Cmk is missing or not 40 bytes long.
				byte[] cmk = TESUtilities.getIsEntityCmk(event.getPropertyAsByteArray("Cmk"),true);
				if(cmk == null){
					log.warn("Could not get IS CMK from deletion event " +
							event.getPropertyAsLong("IntegrityEventID") + ", cannot update trusted baseline store; baseline auto-tagging based on this event will not be possible.");
					return;
				}
				store.save(hostID, cmk, baselineEntities, session);
			
		}
	}
	

	/**
	 * Holds the Trusted Baseline caches for all AutoTagRules for one tenant.  
	 */
	protected static class TenantBaselineCache implements Serializable {

		private static final long serialVersionUID = 1L;
		
		/**
		 * Map from AutoTagRule ID number to the corresponding baseline store.
		 */
		protected Map<Integer, TrustedBaselineStore> ruleToStoreMap = new ConcurrentHashMap<Integer, TrustedBaselineStore>();
		
		/**
		 * Whether the map is initialized with its AutoTagRules, since there is the possibility of there being 0 AutoTagRules.
		 */
		protected volatile boolean initialized;

	}
}
