/*
 * Resolves an integrity rule ID to a display name for monitoring output, as a NameProvider
 * subclass. It supplies three lookups to the base class: the persistent object cache, the system
 * event history as of now, and a localized text for an unknown rule. The cache and history lookups
 * return null when no rule is found.
 */
package com.pelsavio.ds.integrity.util;

import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.util.NameProvider;
import com.dranotix.persistence1.PersistentObjectCache;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class IntegrityMonitoringNameProvider extends NameProvider<Integer> {
    public IntegrityMonitoringNameProvider(TNSession session) {
        super(session);
    }

    @Override
    protected String getNameFromCache(Integer id) throws SQLException {
        // The cache API fetches by a list of IDs, so a one-element list is built; only the first
        // returned rule is used.
        List<Integer> ids = new ArrayList<Integer>(1);
        ids.add(id);

        List<IntegrityRule> rules = PersistentObjectCache.getObjects(IntegrityRule.class, ids, getSession(), false);
        if (rules.size() > 0) {
            return rules.get(0).getFullName();
        }

        return null;
    }

    @Override
    protected String getNameFromAudit(Integer id) throws SQLException {
        // Reads the rule as recorded in system event history at the current moment, giving a name
        // even when the cache lookup found none.
        IntegrityRule o = SystemEventPeer.getPersistentObjectFromHistory(IntegrityRule.class, id, new Date(), getSession());
        if ( o != null ) {
            return o.getFullName();
        }

        return null;
    }

    @Override
    protected String getUnknown(Locale locale) {
        return Resource.getString(IntegrityPluginConstants.NAMESPACE, locale, "all.integrityEvent.unknownIntegrityRule");
    }
}
