/*
 * Resolves app control ruleset IDs to display names, first from the current ruleset table and then
 * from the audit history, and records along the way which ID belongs to the global ruleset.
 */
package com.pelsavio.ds.appcontrol.util;

import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.util.NameProvider;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;

public class AppControlNameProvider extends NameProvider<Long> {

	/**
	 * Set only when getNameFromCache loads a ruleset of the global type and never cleared, so it
	 * holds the last such ID seen.
	 */
	private Long globalRulesetId = null;

	public AppControlNameProvider(TNSession session) {
		super(session);
	}

	@Override
	protected String getNameFromCache(Long id) throws SQLException {
		try {
			AppControlRuleset ruleSet = AppControlRulesetPeer.retrieveByPK(id, getSession());
			if (ruleSet.getType().equals(AppControlRuleset.RULESET_TYPE_GLOBAL_HASH)) {
				globalRulesetId = id;
			}
			return ruleSet.getName();
		} catch (ObjectNotFoundSQLException ex) {
			log.debug("Could not find ruleset " + id);
			return null;
		}
	}

	@Override
	protected String getNameFromAudit(Long id) throws SQLException {
		AppControlRuleset o = SystemEventPeer.getPersistentObjectFromHistory(AppControlRuleset.class, id, new Date(), getSession());
		return o != null ? o.getName() : null;
	}

	protected String getUnknown(Locale locale) {
		return Resource.getString(AppControlPluginConstants.NAMESPACE, locale, "all.unknownAppControlRule");
	}

	/**
	 * Calls getName only for its side effect; the answer rests on globalRulesetId, so it is false
	 * unless a lookup has reached getNameFromCache and found this ID to be of the global type.
	 */
	public boolean isGlobalRuleset(Long rulesetID, Locale locale) {
		getName(rulesetID, locale);
		return globalRulesetId != null && globalRulesetId.equals(rulesetID);
	}

}
