/*
 * Resolves a log inspection rule ID to the rule's full name for the shared name-lookup base class.
 * It offers two lookups, one from the persistent object cache and one from audit history as of the
 * current time. It also supplies a localized text for rules neither lookup can name.
 */
package com.pelsavio.ds.loginspection.util;

import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.util.NameProvider;
import com.dranotix.persistence1.PersistentObjectCache;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LogInspectionNameProvider extends NameProvider<Integer> {
	public LogInspectionNameProvider(TNSession session) {
		super(session);
	}

	@Override
	protected String getNameFromCache(Integer id) throws SQLException {
		// The cache lookup takes a list, so the single ID is wrapped in a one-element list.
		List<Integer> ids = new ArrayList<Integer>(1);
		ids.add(id);

		List<LogInspectionRule> rules = PersistentObjectCache.getObjects(LogInspectionRule.class, ids, getSession(),
				false);

		// Only the first returned rule is used, and an empty result gives null.
		if (rules.size() > 0)
			return (rules.get(0).getFullName());
		else
			return (null);
	}

	@Override
	protected String getNameFromAudit(Integer id) throws SQLException {
		// Reads the rule as recorded in system event history at the current moment; null when
		// history holds no such rule.
		LogInspectionRule o = SystemEventPeer.getPersistentObjectFromHistory(LogInspectionRule.class,
				id, new Date(), getSession());

		if (o != null)
			return (o.getFullName());
		else
			return (null);
	}

	protected String getUnknown(Locale locale) {
		return (Resource.getString(LogInspectionPluginConstants.NAMESPACE, locale, "all.unknownLogInspectionRule"));
	}
}
