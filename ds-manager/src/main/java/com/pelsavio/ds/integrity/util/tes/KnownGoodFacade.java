package com.pelsavio.ds.integrity.util.tes;

import com.dranotix.manager.core.db.settings.Settings;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingHidden;
import com.pelsavio.ds.platform.objects.mt.MultiTenantCache;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.manager.core.events.JSONEvent;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Facade for the known-good AutoTag rules: one TES store (bloom filters over KnownGoodHash rows)
 * per rule and tenant, loaded from the database on first use.
 */
public class KnownGoodFacade {

	protected static final Log log = LogFactory.getLog(KnownGoodFacade.class);

	/**
	 * Memory for one rule's store when memoryPerTESRuleOverride is not set.
	 */
	public static final int DEFAULT_MB_PER_STORE = 1;

	private static MultiTenantCache<TenantKnownGoodCache> cache = new MultiTenantCache<TenantKnownGoodCache>("knownGoodFacade",
			knownGoodCache -> {return knownGoodCache.ruleToStoreMap.size();});

	private static TenantKnownGoodCache getTenantCache(TenantInfo tenantInfo) {
		TenantKnownGoodCache c = cache.get(tenantInfo);
		if (c == null) {
			c = new TenantKnownGoodCache();
			TenantKnownGoodCache otherCache = cache.putIfAbsent(tenantInfo, c);
			if (otherCache != null) {
				// current thread lost on race
				c = otherCache;
			}
		}
		return c;
	}

	/**
	 * The megabytes of filters a store may use: the memoryPerTESRuleOverride setting when it holds
	 * a positive number, else DEFAULT_MB_PER_STORE.
	 */
	static int getMBPerStore(TNSession session) {
		try {
			String override = Settings.loadSystemSetting(IntegritySettingHidden.memoryPerTESRuleOverride, session).getValueAsString();
			if (override != null && override.trim().length() > 0) {
				int mb = Integer.parseInt(override.trim());
				if (mb > 0) {
					return mb;
				}
			}
		} catch (Exception ex) {
			log.warn("Invalid value for the memory per TES rule setting; using " + DEFAULT_MB_PER_STORE + " MB", ex);
		}
		return DEFAULT_MB_PER_STORE;
	}

	/**
	 * The store of the given rule, loaded from the database the first time it is asked for.
	 */
	private static TESStore getStore(Integer autoTagRuleID, TNSession session) throws Exception {
		TenantKnownGoodCache knownGoodCache = getTenantCache(session.getTenantInfo());
		TESStore store = knownGoodCache.ruleToStoreMap.get(autoTagRuleID);
		if (store == null) {
			synchronized (knownGoodCache) {
				store = knownGoodCache.ruleToStoreMap.get(autoTagRuleID);
				if (store == null) {
					store = new TESStore(autoTagRuleID, getMBPerStore(session), session);
					knownGoodCache.ruleToStoreMap.put(autoTagRuleID, store);
				}
			}
		}
		return store;
	}

	/**
	 * Records the event's entity (its CMK) as known good for the rule.
	 */
	public static void add(Integer autoTagRuleID, JSONEvent event, TNSession session) throws SQLException {
		try {
			TESStore store = getStore(autoTagRuleID, session);
			synchronized (store) {
				store.add(event, session);
			}
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error("Could not add to the known good store of AutoTag Rule with ID " + autoTagRuleID, ex);
		}
	}

	/**
	 * Whether the event's entity (its CMK) was recorded as known good for the rule. A store that
	 * can't be loaded gives false.
	 */
	public static boolean contains(Integer autoTagRuleID, JSONEvent event, TNSession session) throws SQLException {
		try {
			TESStore store = getStore(autoTagRuleID, session);
			synchronized (store) {
				return store.contains(event, session);
			}
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error("Could not access the known good store of AutoTag Rule with ID " + autoTagRuleID, ex);
			return false;
		}
	}

	/**
	 * Drops the rule's store from memory; its stored filters and hashes stay in the database.
	 */
	public static void removeRule(Integer autoTagRuleID, TenantInfo tenantInfo) {
		getTenantCache(tenantInfo).ruleToStoreMap.remove(autoTagRuleID);
	}

	/**
	 * Holds the known-good stores of all AutoTagRules of one tenant.
	 */
	protected static class TenantKnownGoodCache implements Serializable {

		private static final long serialVersionUID = 1L;

		protected Map<Integer, TESStore> ruleToStoreMap = new ConcurrentHashMap<Integer, TESStore>();
	}
}
